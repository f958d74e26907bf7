package com.ibm.team.jfs.rdf.internal.jenatdb.compact;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.tdb.base.file.Location;
import com.ibm.team.jfs.rdf.internal.jenatdb.nls.Messages;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

public class CompactCommand extends LocalRepositoryCommand {

	/**
	 * Non-zero return codes name the check that stopped the command before any compaction ran.
	 */
	private static final int RC_SERVER_IS_RUNNING = 1;
	private static final int RC_DATABASE_DOES_NOT_EXIST = 2;
	private static final int RC_FAILED_TO_LOGIN = 3;
	private static final int RC_COMPONENT_VERSION_MISMATCH = 4;
	private static final int RC_SRCDIR_REQUIRED = 5;

	public static final String TEMPDIR_ARGUMENT = "tempdir";
	public static final String SRCDIR_ARGUMENT = "srcdir";
	
	
	/**
	 * Closes the reopened dataset and reports success. Failures TDBCompacter handles end the
	 * process with System.exit, so this method only returns 0 or throws.
	 */
	private int compact(Location src, Location tmp) {

		// do the compact
		Dataset dataset = TDBCompacter.compact(src, tmp );
		
		dataset.close();
		return 0;
	}

	@Override
	protected int execute() throws Exception {
		// Declared outside the try so the finally block logs out only after a successful login.
		// Returns before login skip the logout.
		boolean loginSuccessful = false;

		try {
			// this tells the base class not to start the server on a version
			// mismatch error
			setDoNotStartServerOnVersionMismatchError();

			// must startup the team service registry first
			TeamServiceRegistry.INSTANCE.start(new String[] {});

			// the JFS server MUST NOT be running
			if (isServerRunning()) {
				return RC_SERVER_IS_RUNNING;
			}

			// the JFS database must exist
			if (!databaseExists()) {
				logDatabaseDoesNotExistMessage();
				return RC_DATABASE_DOES_NOT_EXIST;
			}

			// try to login
			loginSuccessful = login();
			if (!loginSuccessful) {
				return RC_FAILED_TO_LOGIN;
			}

			// in order to run a local command, the installed component
			// history MUST match exactly the components being used by this
			// tool
			if (!validateInstalledComponents()) {
				return RC_COMPONENT_VERSION_MISMATCH;
			}

			// Checked only after login, so a missing srcdir still logs in and out before returning
			// 5.
			String srcdir = getParameter(SRCDIR_ARGUMENT);
			if (srcdir == null) {
				logSrcdirRequired();
				return RC_SRCDIR_REQUIRED;
			}
			
            Location srcLocation = new Location(srcdir);
            
            String tmpdir = getParameter(TEMPDIR_ARGUMENT);
            // without tempdir, the "tmp" subdirectory of the source, as TDBCompacter does
            Location tempLocation = tmpdir == null ? srcLocation.getSubLocation("tmp") : new Location(tmpdir);
            
            logCompactingMessage(srcLocation.getDirectoryPath());
            
            return compact(srcLocation, tempLocation);

		} finally {
			// ensure we logout from the server
			if (loginSuccessful) {
				// logout
				logout();
			}
		}
	}

	private void logCompactingMessage(String location) {
		String pattern = Messages.getServerString("CompactCommand.CompactingTriplestore");
		String message = NLS.bind(pattern, location, new Object[]{});
		logInfo(message);
	}

	private void logSrcdirRequired() {
		String pattern = Messages.getServerString("CompactCommand.SrcdirRequired");
		logInfo(pattern);
	}

}

/* Stand-in for the host server's class of the same name (see README). */
package com.ibm.team.repotools.commands.local;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A command of the host's command-line tool that works on the server's files while the server is
 * stopped. The tool hands it the name=value arguments and calls execute(). Here the server is
 * the stand-in server on 127.0.0.1 at the "port" argument (default the sample home's 9080), and
 * its database is the index directory that the "srcdir" argument names.
 */
public abstract class LocalRepositoryCommand {

    private static final String DEFAULT_PORT = "9080";

    private final Map<String, String> parameters = new HashMap<String, String>();
    private final Log log = LogFactory.getLog(getClass());

    /** Host side: takes the name=value arguments. */
    public void setArguments(String[] args) {
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
            }
        }
    }

    protected abstract int execute() throws Exception;

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setDoNotStartServerOnVersionMismatchError() {
        // the stand-in never starts a server
    }

    /** True while something accepts connections on the server's port. */
    public boolean isServerRunning() {
        String port = parameters.getOrDefault("port", DEFAULT_PORT);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(port)), 1000);
            log.error("A server is running on port " + port + "; stop it first");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean databaseExists() {
        String srcdir = getParameter("srcdir");
        return srcdir == null || new File(srcdir).isDirectory();
    }

    public void logDatabaseDoesNotExistMessage() {
        log.error("The index directory " + getParameter("srcdir") + " does not exist");
    }

    /** The stand-in has no repository to log in to. */
    public boolean login() {
        return true;
    }

    public boolean validateInstalledComponents() {
        return true;
    }

    public void logInfo(String message) {
        log.info(message);
    }

    public void logout() {
    }
}

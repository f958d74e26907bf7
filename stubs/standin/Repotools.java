/*
 * Stand-in for the host server's command-line tool (see README): it runs one local command,
 * "-compact", with name=value arguments, and exits with the command's result.
 */
package standin;

import com.ibm.team.jfs.rdf.internal.jenatdb.compact.CompactCommand;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Supplier;

public class Repotools {

    private static final Map<String, Supplier<LocalRepositoryCommand>> COMMANDS = Map.of("-compact", CompactCommand::new);

    public static void main(String[] args) {
        Supplier<LocalRepositoryCommand> command = args.length == 0 ? null : COMMANDS.get(args[0]);
        if (command == null) {
            System.err.println("Usage: standin.Repotools -compact srcdir=<index dir> tempdir=<dir> [port=<server port>]");
            System.exit(2);
        }
        LocalRepositoryCommand local = command.get();
        local.setArguments(Arrays.copyOfRange(args, 1, args.length));
        System.exit((Integer) Server.invoke(local, LocalRepositoryCommand.class, "execute"));
    }
}

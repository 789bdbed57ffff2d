// Stand-in for the SQL command-line host's extension interface: the host finds each extension
// through java.util.ServiceLoader and registers the command listener it names.
package oracle.dbtools.extension;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;

public interface SQLCLService {
    Class<? extends CommandListener> getCommandListener();
}

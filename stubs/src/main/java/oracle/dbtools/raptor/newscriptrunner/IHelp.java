// Stand-in for the SQL command-line host's IHelp: a command that offers help text.
package oracle.dbtools.raptor.newscriptrunner;

public interface IHelp {
    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}

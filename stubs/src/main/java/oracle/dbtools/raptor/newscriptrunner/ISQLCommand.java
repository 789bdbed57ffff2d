// Stand-in for the SQL command-line host's ISQLCommand: one typed command line.
package oracle.dbtools.raptor.newscriptrunner;

public interface ISQLCommand {
    /** The text as typed. */
    String getSql();

    /** The text lowered, with all whitespace removed. */
    String getLoweredTrimmedNoWhitespaceSQL();
}

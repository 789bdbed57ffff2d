// Stand-in for the SQL command-line host's SqlRecognizer: reads one DDL statement and finds the
// name of the object it creates and the names of the objects it refers to (after REFERENCES, FROM,
// JOIN, UNDER, ON in an index or trigger or a statement that names no object, FOR in a synonym),
// without their schema. Strings and comments are skipped.
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlRecognizer {
    private static final String ID = "(?:\"[^\"]+\"|[A-Za-z][\\w$#]*)";
    private static final String NAME = "(?:" + ID + "\\s*\\.\\s*)?(" + ID + ")";
    private static final Pattern CREATE = Pattern.compile("\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:(?:NO\\s+)?FORCE\\s+"
        + "|(?:NON)?EDITIONABLE\\s+|EDITIONING\\s+|UNIQUE\\s+|BITMAP\\s+|PUBLIC\\s+|SHARED\\s+|GLOBAL\\s+TEMPORARY\\s+)*"
        + "(MATERIALIZED\\s+VIEW(?!\\s+LOG)|DATABASE\\s+LINK|(?:PACKAGE|TYPE)(?:\\s+BODY)?|TABLE|VIEW|INDEX|SEQUENCE"
        + "|SYNONYM|PROCEDURE|FUNCTION|TRIGGER|CLUSTER|DIMENSION)\\s+" + NAME, Pattern.CASE_INSENSITIVE);
    private static final Pattern REFERENCE = Pattern.compile("\\b(REFERENCES|ON|FROM|JOIN|UNDER|FOR)\\s+" + NAME,
        Pattern.CASE_INSENSITIVE);
    private static final Set<String> KEYWORDS = Set.of("DELETE", "NULL", "SCHEMA", "DATABASE", "DUAL");
    private final List<String> names = new ArrayList<String>();
    private final List<String> references = new ArrayList<String>();

    public SqlRecognizer(String sql) {
        if (sql == null) {
            throw new IllegalArgumentException("No statement to recognize");
        }
        String text = sql.replaceAll("'(?:[^']|'')*'", "''").replaceAll("--[^\n]*|/\\*(?s:.*?)\\*/", " ");
        Matcher create = CREATE.matcher(text);
        String kind = "";
        if (create.lookingAt()) {
            names.add(create.group(2));
            kind = create.group(1).toUpperCase();
        }
        Set<String> found = new LinkedHashSet<String>();
        Matcher ref = REFERENCE.matcher(text);
        while (ref.find()) {
            String name = ref.group(2);
            String word = ref.group(1).toUpperCase();
            boolean object = word.equals("FOR") ? kind.equals("SYNONYM") : !word.equals("ON") || kind.matches("|INDEX|TRIGGER");
            if (object && !KEYWORDS.contains(name.toUpperCase()) && !names.contains(name)) {
                found.add(name);
            }
        }
        references.addAll(found);
    }

    /** The name of the created object, or none when the statement creates no named object. */
    public List<String> getObjectNames() {
        return names;
    }

    /** The objects the statement refers to, each once, in order of appearance. */
    public List<String> getReferencedTypes() {
        return references;
    }
}

// Stand-in for the SQL command-line host's SqlRecognizer (object names and referenced types of a
// DDL statement). Only its shape so far: the schema generator that uses it is a later issue.
package oracle.dbtools.app;

import java.util.List;

public class SqlRecognizer {

    public SqlRecognizer(String sql) {
        throw new UnsupportedOperationException("SqlRecognizer is not written yet");
    }

    public List<String> getObjectNames() {
        throw new UnsupportedOperationException("SqlRecognizer is not written yet");
    }

    public List<String> getReferencedTypes() {
        throw new UnsupportedOperationException("SqlRecognizer is not written yet");
    }
}

// Stand-in for the SQL command-line host's query type that QueryXMLSupport hands out.
package oracle.dbtools.raptor.query;

public class Query {
    private final String sql;

    public Query(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}

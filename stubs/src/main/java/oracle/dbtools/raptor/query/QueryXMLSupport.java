// Stand-in for the SQL command-line host's QueryXMLSupport (named queries read from an XML
// resource). Only its shape so far: the generator jobs that use it are a later issue.
package oracle.dbtools.raptor.query;

import java.sql.Connection;

import oracle.dbtools.common.utils.MetaResource;

public class QueryXMLSupport {

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        throw new UnsupportedOperationException("QueryXMLSupport is not written yet");
    }

    public Query getQuery(String id, Connection conn) {
        throw new UnsupportedOperationException("QueryXMLSupport is not written yet");
    }
}

// Stand-in for the SQL command-line host's QueryXMLSupport: the named queries of an XML resource,
// <queries><query id="ID"><![CDATA[SQL]]></query>...</queries>.
package oracle.dbtools.raptor.query;

import java.io.InputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.dbtools.common.utils.MetaResource;

public class QueryXMLSupport {
    private final Map<String, Query> queries = new HashMap<String, Query>();

    public static QueryXMLSupport getQueryXMLSupport(MetaResource resource) {
        try (InputStream in = resource.openStream()) {
            if (in == null) {
                throw new IllegalStateException("No query file " + resource);
            }
            NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("query");
            QueryXMLSupport support = new QueryXMLSupport();
            for (int i = 0; i < list.getLength(); i++) {
                Element query = (Element) list.item(i);
                support.queries.put(query.getAttribute("id"), new Query(query.getTextContent().trim()));
            }
            return support;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the query file " + resource + ": " + e.getMessage(), e);
        }
    }

    /**
     * The query of that id, or null when the file has none. The file holds one query per id for
     * every database, so the connection does not choose among versions here.
     */
    public Query getQuery(String id, Connection conn) {
        return queries.get(id);
    }
}

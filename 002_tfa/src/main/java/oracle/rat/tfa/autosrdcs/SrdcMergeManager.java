package oracle.rat.tfa.autosrdcs;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import oracle.rat.tfa.util.TFACLogger;

/** Merges SRDC definitions into one. */
public class SrdcMergeManager {
    /**
     * One definition, <srdc name="autosrdc">, holding every element of the sources once, in the
     * order first seen. Null when there is nothing to merge or a source is not XML.
     */
    public static SrdcCollection merge(List<SrdcCollection> sources) {
        Set<String> parts = new LinkedHashSet<String>();
        try {
            for (SrdcCollection src : sources) {
                NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(src.toString()))).getDocumentElement().getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node n = nl.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        parts.add("  <" + n.getNodeName() + ">" + n.getTextContent().trim() + "</" + n.getNodeName() + ">");
                    }
                }
            }
        } catch (Exception e) {
            TFACLogger.logger.error("SrdcMergeManager : Cannot merge SRDC definitions : " + e.getMessage());
            return null;
        }
        if (parts.isEmpty()) {
            return null;
        }
        return new SrdcCollection("<srdc name=\"autosrdc\">\n" + String.join("\n", parts) + "\n</srdc>\n");
    }
}

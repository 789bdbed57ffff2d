package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The strings the scanners search log files for, read on first use from
 * resourcesDir/search_strings.xml: <searchstring kind="InstanceStartup|InstanceShutdown|Generic">
 * text</searchstring>. Each entry is a String[] {kind, text}.
 */
public class AllSearchStrings {
    private static final AllSearchStrings instance = new AllSearchStrings();
    private Vector<String[]> searchStrings = null;

    public static AllSearchStrings getInstance() {
        return instance;
    }

    /** Empty when the file cannot be read. */
    public synchronized Vector getSearchStrings() {
        if (searchStrings == null) {
            searchStrings = new Vector<String[]>();
            String file = Properties.resourcesDir + File.separator + "search_strings.xml";
            try {
                NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file))
                        .getElementsByTagName("searchstring");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    searchStrings.add(new String[] { e.getAttribute("kind"), e.getTextContent().trim() });
                }
            } catch (Exception e) {
                TFACLogger.scanlogger.error("AllSearchStrings : Cannot read " + file + " : " + e.getMessage());
            }
        }
        return searchStrings;
    }
}

/*
 * Builds a map from event name to AutoSRDCType once, on the first getInstance call, from the
 * autosrdc elements of an XML file in the resources directory. Each element gives the SRDC name,
 * its definition file and a comma-separated parameter list. A read or parse failure is logged and
 * leaves the map with whatever entries were added before it, and the read is not retried.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Event names that start an SRDC collection, each to its AutoSRDCType, read on first use from
 * resourcesDir/autosrdc_mappings.xml: <autosrdc event="..." srdc="..." file="srdc_....xml"
 * parameters="database,event_time"/> per event. Empty when the file cannot be read.
 */
public class AutoSRDCMappings {
    private static AutoSRDCMappings instance = null;
    private final HashMap<String, AutoSRDCType> autoSrdcs = new HashMap<String, AutoSRDCType>();

    private AutoSRDCMappings() {
        String file = Properties.resourcesDir + File.separator + "autosrdc_mappings.xml";
        try {
            NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file))
                    .getElementsByTagName("autosrdc");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                // A repeated event name replaces the earlier entry; parameters split on commas
                // with the spaces around them dropped, so "database , event_time" gives [database,
                // event_time].
                autoSrdcs.put(e.getAttribute("event"), new AutoSRDCType(e.getAttribute("srdc"), e.getAttribute("file"),
                        Arrays.asList(e.getAttribute("parameters").split("\\s*,\\s*"))));
            }
        } catch (Exception e) {
            TFACLogger.logger.error("AutoSRDCMappings : Cannot read " + file + " : " + e.getMessage());
        }
    }

    public static synchronized AutoSRDCMappings getInstance() {
        if (instance == null) {
            instance = new AutoSRDCMappings();
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, AutoSRDCType> getAutoSrdcs() {
        return autoSrdcs;
    }
}

package oracle.rat.tfa.autosrdcs;

/** An SRDC collection definition: the XML text of an srdc_*.xml file. */
public class SrdcCollection {
    private final String xml;

    public SrdcCollection(String xml) {
        this.xml = xml;
    }

    public String toString() {
        return xml;
    }
}

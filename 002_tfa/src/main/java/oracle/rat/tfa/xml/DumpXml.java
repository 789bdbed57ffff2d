package oracle.rat.tfa.xml;

/** Writes the scan results as XML (the on-demand scan job builds it). */
public class DumpXml {
    public static void DumpAllXml() {
        throw new UnsupportedOperationException("Writing scan results is not built yet");
    }
}

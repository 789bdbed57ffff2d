/*
 * Streams every result from ScanResult.getResults() into one XML document, with each result
 * writing its own element through the shared writer. Newlines and two-space indents are written as
 * character data so the file reads one result per line. Any failure is logged and swallowed, so
 * callers get no exception, and a failure partway through can leave a partial file behind.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import oracle.rat.tfa.entity.ScanResult;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Writes the scan results as XML to DATA_DIR/odscan_results.xml: <odscan> with one element per
 * result, named after its kind (InstanceStartup, InstanceShutdown, Generic).
 */
public class DumpXml {
    public static void DumpAllXml() {
        String file = Properties.dataDir + File.separator + "odscan_results.xml";
        try (OutputStream out = new FileOutputStream(file)) {
            XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
            w.writeStartDocument("UTF-8", "1.0");
            w.writeCharacters("\n");
            w.writeStartElement("odscan");
            for (ScanResult r : ScanResult.getResults()) {
                w.writeCharacters("\n  ");
                r.write(w);
            }
            w.writeCharacters("\n");
            w.writeEndElement();
            w.writeEndDocument();
            // Closing the XML writer does not close the underlying stream; the try-with-resources
            // block closes that.
            w.close();
            TFACLogger.scanlogger.info("DumpXml : Scan results written to " + file);
        } catch (Exception e) {
            TFACLogger.scanlogger.error("DumpXml : Cannot write " + file + " : " + e.getMessage());
        }
    }
}

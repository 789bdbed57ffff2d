package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.PrimaryKey;

import oracle.rat.tfa.singletons.DbManager;

/**
 * A line of a scanned file that a search string matched: the file, its instance, the time of the
 * line (the last date seen at or before it) and the line. Kept by file, line number and search
 * string, so a second scan of a file replaces its results. The kind of the search string makes it
 * an InstanceStartup, an InstanceShutdown or a Generic result. Results are held in the order
 * found until written to the repository (dumpToOracle of each kind) and as XML (DumpXml).
 */
public abstract class ScanResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final List<ScanResult> found = new ArrayList<ScanResult>();
    @PrimaryKey
    private String key;
    private String fileName;
    private String instance;
    private Date timestamp;
    private String searchString;
    private String line;
    private transient boolean stored = false;

    public static void add(String kind, FileEntity file, long lineNumber, Date timestamp, String searchString, String line) {
        ScanResult r = "InstanceStartup".equals(kind) ? new InstanceStartup()
                : "InstanceShutdown".equals(kind) ? new InstanceShutdown() : new Generic();
        r.key = file.getFileName() + ":" + lineNumber + ":" + searchString;
        r.fileName = file.getFileName();
        r.instance = file.getInstance();
        r.timestamp = timestamp;
        r.searchString = searchString;
        r.line = line;
        synchronized (found) {
            found.add(r);
        }
    }

    /** All results found so far, in the order found. */
    public static List<ScanResult> getResults() {
        synchronized (found) {
            return new ArrayList<ScanResult>(found);
        }
    }

    /** Writes the results of one kind not yet written to the repository. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void dump(Class<? extends ScanResult> kind) {
        PrimaryIndex idx = DbManager.getInstance().getAllEntities(kind);
        for (ScanResult r : getResults()) {
            if (r.getClass() == kind && !r.stored) {
                idx.put(r);
                r.stored = true;
            }
        }
    }

    public void write(XMLStreamWriter w) throws XMLStreamException {
        w.writeStartElement(getClass().getSimpleName());
        w.writeAttribute("file", fileName);
        w.writeAttribute("instance", instance == null ? "" : instance);
        w.writeAttribute("time", timestamp == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(timestamp));
        w.writeAttribute("searchstring", searchString);
        w.writeCharacters(line);
        w.writeEndElement();
    }
}

/*
 * Each instance is a thread over one FileEntity. run reads the file line by line, carries forward
 * the most recent parsed date, and reports each search-string hit through ScanResult.add.
 * interruptODScan sets a flag that is checked before each line, so a scan stops between lines and
 * then skips storing file stats. Date patterns load once from XML into a static list shared by
 * every instance.
 */
package oracle.rat.tfa.analysis;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.ScanResult;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Scans one file, as an on-demand ("OD") scan: each line that holds a search string (String[]
 * {kind, text} of AllSearchStrings) becomes a ScanResult, timed by the last date seen at or before
 * it. A date is the start of a line that matches a <datepattern regex="..." format="..."/> of
 * Properties.datePatternsXml (format of SimpleDateFormat). A scan read to the end stores the file,
 * with its size, lines and time, in the repository.
 */
public class DriverClassMT extends Thread {
    /**
     * Each entry is {compiled Pattern, format String}. The list is built lazily by getDatePatterns
     * and never becomes null again, so a failed XML read is not retried and keeps the entries read
     * before the failure.
     */
    private static List<Object[]> datePatterns = null;
    private final FileEntity file;
    /**
     * Each element must be a String[] of {kind, text}; any other element fails the cast in run,
     * which is caught and logged and ends the scan.
     */
    private final Vector searchStrings;
    private final String mode;
    /**
     * Volatile so that a flag set by another thread is seen by the scanning loop.
     */
    private volatile boolean interrupted = false;

    public DriverClassMT(FileEntity file, Vector searchStrings, MatchDates dates, String mode) {
        this.file = file;
        this.searchStrings = searchStrings;
        this.mode = mode;
    }

    public void interruptODScan() {
        interrupted = true;
    }

    public void run() {
        long lines = 0;
        Date time = null;
        // ISO-8859-1 maps every byte to a character, so log files in other encodings do not raise
        // malformed-input errors.
        try (BufferedReader in = Files.newBufferedReader(Paths.get(file.getFileName()), StandardCharsets.ISO_8859_1)) {
            String line;
            while (!interrupted && (line = in.readLine()) != null) {
                // Counting starts at 1, so the value is both the line number given to
                // ScanResult.add and the total stored at the end.
                lines++;
                Date d = matchDate(line);
                time = d != null ? d : time;
                for (Object o : searchStrings) {
                    String[] s = (String[]) o;
                    // Each matching search string adds its own result, so one line can yield
                    // several.
                    if (line.contains(s[1])) {
                        ScanResult.add(s[0], file, lines, time, s[1], line);
                    }
                }
            }
            // Size and modification time are read after the scan finishes, so they describe the
            // file as it was at the end of the read.
            if (!interrupted) {
                File f = new File(file.getFileName());
                file.setFileStats(f.length(), lines, new Date(f.lastModified()));
                new FileEntityDA().pIdx.put(file);
            }
            TFACLogger.scanlogger.info(mode + " SCAN: " + file.getFileName() + " : " + lines + " lines"
                    + (interrupted ? ", interrupted" : ""));
        } catch (Exception e) {
            TFACLogger.scanlogger.error(mode + " SCAN: Cannot scan " + file.getFileName() + " : " + e);
        }
    }

    private static Date matchDate(String line) {
        for (Object[] p : getDatePatterns()) {
            Matcher m = ((Pattern) p[0]).matcher(line);
            // lookingAt anchors the match at the start of the line only. Just the matched prefix
            // is parsed, and the first pattern whose text parses wins.
            if (m.lookingAt()) {
                try {
                    // A new formatter is made per call because SimpleDateFormat is not thread-safe
                    // and several scan threads may run at once.
                    return new SimpleDateFormat((String) p[1], Locale.ENGLISH).parse(m.group());
                } catch (Exception e) {
                    // not a date after all
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent scans build the shared list only once.
     */
    private static synchronized List<Object[]> getDatePatterns() {
        if (datePatterns == null) {
            datePatterns = new ArrayList<Object[]>();
            try {
                NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(Properties.datePatternsXml)).getElementsByTagName("datepattern");
                for (int i = 0; i < nl.getLength(); i++) {
                    Element e = (Element) nl.item(i);
                    datePatterns.add(new Object[] { Pattern.compile(e.getAttribute("regex")), e.getAttribute("format") });
                }
            } catch (Exception e) {
                TFACLogger.scanlogger.error("Cannot read date patterns " + Properties.datePatternsXml + " : " + e.getMessage());
            }
        }
        return datePatterns;
    }
}

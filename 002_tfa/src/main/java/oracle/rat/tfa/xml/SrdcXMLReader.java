package oracle.rat.tfa.xml;

import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.util.TFACLogger;

/** Reads SRDC definition files. */
public class SrdcXMLReader {
    private static final SrdcXMLReader instance = new SrdcXMLReader();

    public static SrdcXMLReader getInstance() {
        return instance;
    }

    /** The definition in the file, or null when it cannot be read. */
    public SrdcCollection processXML(String file) {
        try {
            return new SrdcCollection(new String(Files.readAllBytes(Paths.get(file))));
        } catch (Exception e) {
            TFACLogger.logger.error("SrdcXMLReader : Cannot read " + file + " : " + e.getMessage());
            return null;
        }
    }
}

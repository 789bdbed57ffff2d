package oracle.rat.tfa.xml;

import java.util.Vector;

import oracle.rat.tfa.entity.FileEntity;

/** Reads the list of files to scan (the on-demand scan job builds it). */
public class ScanFileListXMLReader {
    public static boolean processXML(Vector<FileEntity> files) {
        throw new UnsupportedOperationException("Reading the scan file list is not built yet");
    }
}

package oracle.rat.tfa.xml;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Reads the list of files to scan, resourcesDir/scan_file_list.xml: <scanfilelist all="true"/>
 * means every file of the repository (put in Global.scanFileList), otherwise the <file name="..."
 * database="..." instance="..."/> elements are the files. A file whose name ends in an extension
 * of Properties.extensionsFile is left out, as is a listed file that does not exist. The type and
 * component of a listed file come from the first <filetype name="..." component="..."
 * pattern="regex"/> of Properties.fileTypesXml that matches its name; none leaves them null.
 */
public class ScanFileListXMLReader {
    /** True when every file of the repository is to be scanned; false when files holds the list. */
    public static boolean processXML(Vector<FileEntity> files) {
        String list = Properties.resourcesDir + File.separator + "scan_file_list.xml";
        try {
            List<String> ignored = Files.readAllLines(Paths.get(Properties.extensionsFile));
            ignored.removeIf(x -> x.trim().isEmpty());
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(list)).getDocumentElement();
            if ("true".equals(root.getAttribute("all"))) {
                EntityCursor<FileEntity> cursor = new FileEntityDA().pIdx.entities();
                for (FileEntity f : cursor) {
                    if (!isIgnored(f.getFileName(), ignored)) {
                        Global.scanFileList.add(f);
                    }
                }
                cursor.close();
                return true;
            }
            NodeList types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(Properties.fileTypesXml))
                    .getElementsByTagName("filetype");
            NodeList nl = root.getElementsByTagName("file");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String name = e.getAttribute("name");
                if (isIgnored(name, ignored) || !new File(name).isFile()) {
                    TFACLogger.scanlogger.info("SCAN: Not scanning " + name + " (ignored extension or no such file)");
                    continue;
                }
                Element type = null;
                for (int t = 0; t < types.getLength() && type == null; t++) {
                    if (new File(name).getName().matches(((Element) types.item(t)).getAttribute("pattern"))) {
                        type = (Element) types.item(t);
                    }
                }
                files.add(new FileEntity(name, new Host().getHostname().trim(), e.getAttribute("database"),
                        e.getAttribute("instance"), type == null ? null : type.getAttribute("component"),
                        type == null ? null : type.getAttribute("name")));
            }
        } catch (Exception e) {
            TFACLogger.scanlogger.error("ScanFileListXMLReader : Cannot read the scan file list " + list + " : " + e);
        }
        return false;
    }

    private static boolean isIgnored(String name, List<String> extensions) {
        for (String ext : extensions) {
            if (name.endsWith(ext.trim())) {
                return true;
            }
        }
        return false;
    }
}

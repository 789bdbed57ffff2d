package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * A file of the inventory, kept in the repository by file name: where it belongs (host,
 * database, instance, component), its type, size, lines and modification time. The on-demand
 * scan makes one for each file of its list and stores it once the file is scanned.
 */
@Entity
public class FileEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    @PrimaryKey
    private String fileName;
    private String hostname;
    private String database;
    private String instance;
    private String component;
    private String alsoCollectFor;
    private String type;
    private long fileSize;
    private long numberOfLines;
    private Date lastModified;
    public boolean isTrimFile = false;

    public FileEntity(String fileName, String hostname, String database, String instance, String component, String type) {
        this.fileName = fileName;
        this.hostname = hostname;
        this.database = database;
        this.instance = instance;
        this.component = component;
        this.type = type;
    }

    /** What a scan of the file found: its size, lines and modification time. */
    public void setFileStats(long fileSize, long numberOfLines, Date lastModified) {
        this.fileSize = fileSize;
        this.numberOfLines = numberOfLines;
        this.lastModified = lastModified;
    }

    public String getFileName() { return fileName; }
    public String getHostname() { return hostname; }
    public String getDatabase() { return database; }
    public String getInstance() { return instance; }
    public String getComponent() { return component; }
    public String getAlsoCollectFor() { return alsoCollectFor; }
    public String getType() { return type; }
    public long getFileSize() { return fileSize; }
    public long getNumberOfLines() { return numberOfLines; }
    public Date getLastModified() { return lastModified; }
}

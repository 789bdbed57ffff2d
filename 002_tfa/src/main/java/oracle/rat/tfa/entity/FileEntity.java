package oracle.rat.tfa.entity;

import java.io.Serializable;
import java.util.Date;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * A file of the inventory, kept in the repository by file name: where it belongs (host,
 * database, instance, component), its type, size, lines and modification time. The inventory
 * job fills it.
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

/*
 * Gives the String-keyed primary index of FileEntity records, fetched from the shared repository
 * each time an accessor is created.
 */
package oracle.rat.tfa.db.DataAccessor;

import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

/** Inventoried files by file name. */
public class FileEntityDA {
    public PrimaryIndex<String, FileEntity> pIdx = DbManager.getInstance().getAllEntities(FileEntity.class);
}

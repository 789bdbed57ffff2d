package oracle.rat.tfa.handlers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.lucene.index.CorruptIndexException;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Handles the cluster's resource events: each becomes a record of the event index, in the form
 * of the CHA records (source CRSEVT, component CRS), with the operation (MODIFY, ADD, DELETE or
 * CRS_SERVER_POOL_STATE_CHANGE) and the event's data, names in lower case.
 */
public class CrsResource {
    public static void eventHandler(String type, Map properties, Map data, String operation) {
        StringBuilder rec = new StringBuilder("{\"data_type\": \"event\",\"hostname\": \""
                + new Host().getHostname().trim() + "\",\"timestamp\": "
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + ",\"event_id\": \"CRSEVT\",\"name\": \"" + type + "\",\"operation\": \"" + operation
                + "\",\"source\": \"CRSEVT\",\"source_path\": \"\",\"source_type\": \"CRSEVT\",\"component\": \"CRS\"");
        for (Object key : data.keySet()) {
            rec.append(",\"" + key.toString().toLowerCase() + "\": \"" + String.valueOf(data.get(key)).replace("\"", "\\\"") + "\"");
        }
        rec.append(",\"alertlevel\": 1}");
        if (IndexGlobals.dataIndexer == null) {
            TFACLogger.scanlogger.error("CrsResource : No event index open, not indexed : " + rec);
            return;
        }
        try {
            TFACLogger.scanlogger.debug("Indexing the record - " + rec);
            IndexGlobals.dataIndexer.indexRecord(rec.toString());
            IndexGlobals.dataIndexer.commit();
        } catch (CorruptIndexException e) {
            Global.fixIndexCorruption = true;
            IndexGlobals.dataIndexer = null;
            TFACLogger.scanlogger.error("CorruptIndexException: Failed to add document to the index");
        }
    }
}

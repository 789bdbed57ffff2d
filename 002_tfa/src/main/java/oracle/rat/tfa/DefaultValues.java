/*
 * Holds the built-in default for each configuration key, as a static map from key name to value
 * that is filled once when the class is loaded. Every value is stored as text, so numbers and
 * booleans must be parsed by whoever reads them. After the fixed entries, one entry per logger
 * name from TFACLogger is added with level INFO, so a logger name equal to an earlier key ends up
 * with INFO.
 */
package oracle.rat.tfa;

import java.util.HashMap;
import java.util.Map;

import oracle.rat.tfa.util.TFACLogger;

public final class DefaultValues {

  /**
   * The map is public, mutable and shared by the whole JVM: a put anywhere changes the default for
   * every later reader, and get on an absent key returns null.
   */
  public static final Map<String, String> configPropertiesDefaults =
    new HashMap<String, String>();

  static {
    // Put order matters only for repeated keys, because the later put wins.
    // fileCountInventorySwitch is put twice with the same value, so it ends as a single entry of
    // 5000.
    configPropertiesDefaults.put("maxlogsize", "50");
    configPropertiesDefaults.put("maxLogCount", "10");
    configPropertiesDefaults.put("fileCountInventorySwitch", "5000");
    configPropertiesDefaults.put("inventoryThreadPoolSizeOffline", "10");
    configPropertiesDefaults.put("inventoryThreadPoolSize", "1");
    configPropertiesDefaults.put("rtscan", "true");
    configPropertiesDefaults.put("diskUsageMon", "false");
    configPropertiesDefaults.put("odscan", "true");
    configPropertiesDefaults.put("trimfiles", "true");
    configPropertiesDefaults.put("trimsize", "500000");
    configPropertiesDefaults.put("autodiagcollect", "true");
    configPropertiesDefaults.put("minTimeForAutoDiagCollection", "300");
    configPropertiesDefaults.put("collectAllDirsByFile", "true");
    configPropertiesDefaults.put("inventorytraceLevel", "1");
    configPropertiesDefaults.put("collectiontraceLevel", "1");
    configPropertiesDefaults.put("scantraceLevel", "1");
    configPropertiesDefaults.put("othertraceLevel", "1");
    configPropertiesDefaults.put("isatraceLevel", "1");
    configPropertiesDefaults.put("handlertraceLevel", "1");
    configPropertiesDefaults.put("traceLevel", "1");
    configPropertiesDefaults.put("fileCountInventorySwitch", "5000");
    configPropertiesDefaults.put("internalSearchString", "true");
    configPropertiesDefaults.put("maxCoreFileSize", "50");
    configPropertiesDefaults.put("maxCoreCollectionSize", "500");
    configPropertiesDefaults.put("maxFileCollectionSize", "5120");
    configPropertiesDefaults.put("autoPurge", "true");
    configPropertiesDefaults.put("minFileAgeToPurge", "12");
    configPropertiesDefaults.put("maxFileAgeToPurge", "1440");
    configPropertiesDefaults.put("publicIp","false");
    configPropertiesDefaults.put("purgeFrequency", "4");
    configPropertiesDefaults.put("minPossibleSpaceForPurge", "1024");
    configPropertiesDefaults.put("minSpaceForRTScan", "500");

    configPropertiesDefaults.put("diskUsageMonInterval", "60");

    configPropertiesDefaults.put("ThreadDumpInterval", "60");
    configPropertiesDefaults.put("ThreadDumpFrequency", "3");

    configPropertiesDefaults.put("language", "en");
    configPropertiesDefaults.put("encoding", "UTF-8");
    configPropertiesDefaults.put("country", "US");

    configPropertiesDefaults.put("granulartracing", "false");
    // Kept as the literal text with its 0x prefix, so a reader must handle the prefix before
    // parsing the number.
    configPropertiesDefaults.put("debugmask", "0x000000");
    configPropertiesDefaults.put("debugips", "false");
    configPropertiesDefaults.put("tfaIpsPoolSize", "5");
    configPropertiesDefaults.put("ignoreEventsInADE", "true");

    configPropertiesDefaults.put("2025_BI_INSTANCE_HOME", "/u01/APPLTOP/instance/BIInstance");
    configPropertiesDefaults.put("2025_INSTANCE_HOME", "/u01/APPLTOP/instance");
    configPropertiesDefaults.put("2025_BI_DOMAIN_NAME", "BIDomain");

    configPropertiesDefaults.put("FUSION_APPS_HOME", "/u01/APPLTOP/fusionapps");

    configPropertiesDefaults.put("1479_INSTANCE_HOME", "/u01/APPLTOP/instance");
    configPropertiesDefaults.put("1479_BI_DOMAIN_NAME", "BIDomain");

    // A comma-separated list with no spaces that splits into four protocol names. They use the
    // same spelling that SSLServerSocket reports, and exact string matching depends on that
    // spelling: TLSv1.1, not TLS1.1.
    configPropertiesDefaults.put("restrictedProtocols", "SSLv3,SSLv2Hello,TLSv1,TLSv1.1");

    configPropertiesDefaults.put("skipScanThreshold", "100");
    configPropertiesDefaults.put("collectTrm", "false");
    configPropertiesDefaults.put("collectionPeriod", "1");

    configPropertiesDefaults.put("diagStartWait", "60");
    configPropertiesDefaults.put("redact", "none");
    configPropertiesDefaults.put("chanotification", "true");
    configPropertiesDefaults.put("chaautocollect", "true");

    configPropertiesDefaults.put("tfaDbUtlPurgeThreadDelay", "60");
    configPropertiesDefaults.put("tfaDbUtlPurgeAge", "604800");
    configPropertiesDefaults.put("tfaDbUtlPurgeMode", "profile");
    
    configPropertiesDefaults.put("indexRecoveryMode", "recreate");

    // The monitoring entries come in pairs: a metric key, and the same key with .samples appended.
    // For example, cpu.sys is 50 with cpu.sys.samples 30, while cpu.usr is 98 with 2. The backup
    // status keys pair instead with .backup.samples, such as cdb.backupstatus with
    // cdb.backup.samples.
    configPropertiesDefaults.put("disk.threshold", "90");
    configPropertiesDefaults.put("disk.samples", "2");
    configPropertiesDefaults.put("mem.util", "80");
    configPropertiesDefaults.put("mem.util.samples", "4");
    configPropertiesDefaults.put("mem.free", "20480");
    configPropertiesDefaults.put("mem.free.samples", "2");
    configPropertiesDefaults.put("mem.swaptotal", "24");
    configPropertiesDefaults.put("mem.swaptotal.samples", "2");
    configPropertiesDefaults.put("mem.swapfree", "5120");
    configPropertiesDefaults.put("mem.swapfree.samples", "2");
    configPropertiesDefaults.put("mem.swaputl", "10");
    configPropertiesDefaults.put("mem.swaputl.samples", "2");
    configPropertiesDefaults.put("cpu.usr", "98");
    configPropertiesDefaults.put("cpu.usr.samples", "2");
    configPropertiesDefaults.put("cpu.sys", "50");
    configPropertiesDefaults.put("cpu.sys.samples", "30");
    configPropertiesDefaults.put("cpu.io", "20");
    configPropertiesDefaults.put("cpu.io.samples", "30");
    configPropertiesDefaults.put("cpu.idle", "20");
    configPropertiesDefaults.put("cpu.idle.samples", "2");
    configPropertiesDefaults.put("cpu.util", "80");
    configPropertiesDefaults.put("cpu.util.samples", "2");
    configPropertiesDefaults.put("cdb.backupstatus", "1");
    configPropertiesDefaults.put("cdb.backup.samples", "1");
    configPropertiesDefaults.put("cdb.backupmissing", "1");
    configPropertiesDefaults.put("cdb.backupmissing.samples", "120");
    configPropertiesDefaults.put("arc.backupstatus", "1");
    configPropertiesDefaults.put("arc.backup.samples", "1");
    configPropertiesDefaults.put("arc.backupmissing", "1");
    configPropertiesDefaults.put("arc.backupmissing.samples", "20");
    configPropertiesDefaults.put("telemetry", "false");
    configPropertiesDefaults.put("analyze", "false");
    configPropertiesDefaults.put("discovery", "true");
    configPropertiesDefaults.put("inventory", "true");
    configPropertiesDefaults.put("collection.isa", "true");
    configPropertiesDefaults.put("clustereventmonitor", "true");
    configPropertiesDefaults.put("indexInventory", "false");
    configPropertiesDefaults.put("AlertLogLevel", "ALL");
    configPropertiesDefaults.put("UserLogLevel", "ALL");
    configPropertiesDefaults.put("BaseLogPath", "ERROR");
    
    configPropertiesDefaults.put("firstDiscovery", "0");
    
    configPropertiesDefaults.put("unreachablenodeSleepTime", "300");
    configPropertiesDefaults.put("unreachablenodeTimeOut", "3600");
    
    configPropertiesDefaults.put("floodcontrol", "true");
    configPropertiesDefaults.put("fc.limit", "3");
    configPropertiesDefaults.put("fc.limitTime", "60");
    configPropertiesDefaults.put("fc.pauseTime", "120");
    configPropertiesDefaults.put("ipsAlertlogTrimsizeMB", "20");

    // This runs during static initialization, so TFACLogger's logger map must already be usable
    // whenever DefaultValues is first loaded. The map's values, not its keys, become the
    // configuration keys here.
    for (String key : TFACLogger.getLoggerMap().values()) {
      configPropertiesDefaults.put(key, "INFO");
    }
  }
}

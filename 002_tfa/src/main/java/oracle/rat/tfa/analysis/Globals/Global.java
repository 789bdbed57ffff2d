/*
 * Process-wide static state for the TFA process: tracing levels, references to worker threads and
 * their running flags, tunable limits and thresholds, DbUtl lookup tables and typed key-value
 * properties, mostly reached through accessors that do no range checks. The main flow handles
 * critical events. addToCriticalEvents drops stale or already-processed events, makes sure a
 * collection ID exists, lazily creates the priority queue and starts a TrimZipHandler, then queues
 * and stores the event. For events with no AutoSRDC mapping it then obtains the merged collection
 * from the master node over an SSL socket. On the master, getMergedCollection answers, keeping the
 * first node and ID until resetMergedCollectionVariables clears them.
 */
package oracle.rat.tfa.analysis.Globals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.AddNodesThread;
import oracle.rat.tfa.DiskUsageMonitor;
import oracle.rat.tfa.ManageLogsAutoPurge;
import oracle.rat.tfa.PeriodicChecker;
import oracle.rat.tfa.RepositoryChecker;
import oracle.rat.tfa.SecureTFA;
import oracle.rat.tfa.TFADbUtlIncidentTypeList;
import oracle.rat.tfa.TFADbUtlPurgeThread;
import oracle.rat.tfa.TFADbUtlResourceList;
import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.TFADbUtlScoreThread;
import oracle.rat.tfa.TFADbUtlThread;
import oracle.rat.tfa.TFADbUtlTimeList;
import oracle.rat.tfa.TFAInventoryDirectoryMonitor;
import oracle.rat.tfa.TFAInventoryManager;
import oracle.rat.tfa.TFAMasterNodePollingThread;
import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.TFAScanningMainRT;
import oracle.rat.tfa.TrimZipHandler;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.LuceneDocument;
import oracle.rat.tfa.index.TFAIndexerThread;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.Graph;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Every field and method here is static. Field initializers and the two static blocks run once, in
 * textual order, when the class is first used. Methods marked synchronized share the lock on
 * Global.class, so while one of them runs, callers of any other synchronized Global method wait.
 */
public class Global
{
    public static boolean granularTracing = false;
    /**
     * Holds the combined debug bits as a long. debugMaskHash below gives one hex bit string per
     * thread name, so the masks of several threads can be OR-ed together into this value after
     * being parsed from their string form.
     */
    public static long debugMask = 0;
    /**
     * A boxed Boolean that starts true. setTracingOn and setTracingOff are the writers in this
     * class, but the field is public and can also be assigned directly.
     */
    public static Boolean tracingOn = true;
    /**
     * Per-area trace levels, all starting at 0, each with its own getter and setter below.
     * traceLevel is the general level beside the six area-specific ones, and none of the setters
     * bound the value.
     */
    public static int inventorytraceLevel = 0;
    public static int collectiontraceLevel = 0;
    public static int scantraceLevel = 0;
    public static int isatraceLevel = 0;
    public static int handlertraceLevel = 0;
    public static int othertraceLevel = 0;
    public static int traceLevel = 0;
    public static int lastCstateTxn = 0;
    /**
     * Starts true and is read and written through getSaveRestartPoint and setSaveRestartPoint.
     * Like the other boxed flags it can also be set to null, which the getter returns unchanged.
     */
    public static Boolean saveRestartPoint = true;
    public static Boolean printAllEntities = false;
    /**
     * Running flags start false for the RT scanner, the disk usage monitor and the log auto purge.
     * They start true for the DbUtl runner, the inventory manager, the directory monitor and the
     * DbUtl thread, so those four read as running before their thread fields are set.
     */
    public static Boolean rtScanRunning = false;
    public static Boolean tfaDbUtlRunnerThreadRunning = true;
    public static Boolean tfaInventoryManagerRunning = true;
    public static Boolean tfaInventoryDirectoryMonitorRunning = true;
    public static Boolean tfaDbUtlThreadRunning = true;
    public static Boolean diskUsageMonRunning = false;
    public static Boolean manageLogsAutoPurgeRunning = false;
    public static boolean forceStopRTScanner = false;
    public static TFAScanningMainRT rtScanThread = null;
    /**
     * These four start null rather than false. Their is-getters therefore return null until a
     * setter runs, and a caller unboxing the result to boolean before then gets a
     * NullPointerException.
     */
    public static Boolean allowZips = null;
    public static Boolean fireZipsInRT = null;
    public static Boolean fireZipsInOD = null;
    public static Boolean internalSearchString = null;
    /**
     * Both CHA flags start true and are boxed, so setChaNotification and setChaAutoCollect can
     * also store null.
     */
    public static Boolean chaNotification = true;
    public static Boolean chaAutoCollect = true;
    /**
     * References to long-lived worker threads, null until their setters run. trimzipHandlerThread
     * is also set by addToCriticalEvents, which starts a new TrimZipHandler whenever this
     * reference is null.
     */
    public static TrimZipHandler trimzipHandlerThread = null;
    public static PeriodicChecker periodicCheckerThread = null;
    public static RepositoryChecker repositoryCheckerThread = null;
    public static AddNodesThread addNodesThread = null;
    public static DiskUsageMonitor diskUsageMonitorThread = null;
    public static ManageLogsAutoPurge manageLogsAutoPurgeThread = null;
    public static TFAInventoryManager inventoryManagerThread = null;
    public static TFAInventoryDirectoryMonitor tfaInventoryDirectoryMonitor = null;
    public static TFADbUtlRunnerThread tfaDbUtlRunnerThread = null;
    public static Map<String, Map<String, Object>> collectThreads = new HashMap<String, Map<String, Object>>();
    public static SecureTFA secureTFAThread = null;
    public static boolean inventoryAborted = false;
    public static Thread inventoryThread = null;
    public static Thread pollingThread = null;
    /**
     * Private switches reachable only through their accessors. rtScanOn and odScanOn have no
     * initializer and start false; trimsize, fileCountInventorySwitch and
     * threadPoolSizeForInventory start at 0 until set.
     */
    private static boolean rtScanOn;
    private static boolean diskUsageMonOn = false;
    private static boolean manageLogsAutoPurgeOn = false;
    private static boolean odScanOn;
    private static boolean trimmingOn = false;
    private static long trimsize;
    private static long fileCountInventorySwitch;
    private static int threadPoolSizeForInventory;
    /**
     * Created by the first accepted addToCriticalEvents call. With no comparator the
     * PriorityBlockingQueue orders events by EventMapEntity's natural ordering, and
     * getCriticalEvents treats a null queue as empty.
     */
    public static PriorityBlockingQueue<EventMapEntity> criticalEvents = null;
    /**
     * The empty string means no collection ID yet. getCriticalEventsID fills it from
     * Utilities.getCollectionLogId on first use, and setting it back to the empty string makes the
     * next get create a fresh one.
     */
    public static String criticalEventsID = "";
    public static Boolean offlineMode = false;
    public static String offlineTfaHome = "";
    /**
     * The socket port of this process, returned by getSocketPort. registerForMergedCollection also
     * uses this same number as the master node's port when it connects.
     */
    public static int port;
    public static boolean setupdates = false;
    /**
     * datePatterns and portMapping stay null until their setters run, so their getters return null
     * before then.
     */
    private static Vector<DateFormatType> datePatterns = null;
    private static long minTimeForAutoDiagCollection = 0;
    private static Map<String,Integer> portMapping = null;
    public static Set<String> directoriesWithNoMappings = new HashSet<String>();
    public static Set<FileEntity> scanFileList = new HashSet<FileEntity>();
    public static boolean invalidateBDB=false;
    public static boolean maskingOn=false;
    public static boolean collectAllDirsByFile = true;
    private static boolean secureAdd = false;
    /**
     * Both start at 0 until setMaxLogSize and setMaxLogCount are called. The three collection
     * sizes below also start at 0.
     */
    public static long maxLogSize;
    public static int maxLogCount;
    public static Map<String,Thread> activeThreads = new HashMap<String,Thread>();
    /**
     * maxFileCollectionSize is kept in bytes although its setter takes megabytes. The two core
     * sizes are stored exactly as given.
     */
    private static int maxCoreFileSize;
    private static int maxCoreCollectionSize;
    private static long maxFileCollectionSize;
    /**
     * Purge defaults, changed only through the setters below or by direct assignment: auto purge
     * on, frequency 4, file ages 12 and 1440, and a space floor of 1024. Units are not fixed by
     * this class.
     */
    public static boolean autoPurge = true;
    public static int purgeFrequency = 4;
    public static int minFileAgeToPurge = 12;
    public static int maxFileAgeToPurge = 1440;
    public static int minPossibleSpaceForPurge = 1024;
    public static int minSpaceForRTScan = 500;
    public static int diskUsageMonInterval = 60;
    public static int manageLogsAutoPurgeInterval = 60;
    public static String manageLogsAutoPurgePolicyAge = "30d";
    /**
     * tfaIpsPoolSize starts at 5; language, encoding and country below have no initializer and
     * start null.
     */
    public static int tfaIpsPoolSize = 5;
    private static String language;
    private static String encoding;
    private static String country;
    public static boolean debugIps = false;
    /**
     * AlertLogLevel and UserLogLevel start as "ALL" and BaseLogPath as "ERROR". Each setter
     * replaces the string without checking it.
     */
    private static String AlertLogLevel = "ALL";
    private static String UserLogLevel = "ALL";
    private static String BaseLogPath = "ERROR";
    /**
     * A raw Hashtable, so it accepts any key and value type without compile-time checks, and,
     * unlike HashMap, it rejects null keys and values.
     */
    public static Hashtable profileProperties = new Hashtable();
    public static int firstDiscovery = 0;
    private static boolean ignoreEventsInADE = false;
    public static List<String> restrictedProtocols = new ArrayList<String>();
    public static List<String> availableProtocols = new ArrayList<String>();
    public static List<String> chaAbnormalEvents = new ArrayList<String>();
    public static String protocol = null;
    public static String notificationAddress = null;
    public static Map<String, String> userAddresses = new HashMap<>();
    /**
     * Hostname of the current master, null until assigned or refreshed by
     * TFAMasterNodePollingThread.updateMaster. registerForMergedCollection compares it with
     * myhostname to decide whether to contact the master or answer locally.
     */
    public static String master_node = null;
    /**
     * Starts at 100 and is changed only by setSkipScanThreshold or by assignment inside this
     * class, since the field is private.
     */
    private static long skipScanThreshold = 100L;
    public static boolean collectTrm = false;
    /**
     * A concurrent map holding one blocking queue of strings per key, unlike most maps here, which
     * are plain HashMaps.
     */
    public static ConcurrentHashMap<String, LinkedBlockingQueue<String>> remoteColMessages = new ConcurrentHashMap<>();
    /**
     * dbUtlRuntimeDone and dbUtlProfileDone have synchronized accessors further down, but being
     * public they can also be read without the class lock.
     */
    public static boolean dbUtlRuntimeDone = false;
    public static boolean dbUtlProfileDone = false;
    public static int tfaDbUtlTelemetryFirstCall = 0;
    public static boolean dbUtlAsmDiskgroupSetup = false;
    public static String dbUtlOracleOwnerAsm = "";
    public static String dbUtlOracleSidAsm = "";
    /**
     * Java regex fragments. RNSEP matches one or more word characters or dots, as in "db1.node2";
     * CHRSEP matches one or more word characters; INTSEP matches one or more digits.
     */
    public final static String RNSEP = "[\\w\\.]+";
    public final static String CHRSEP = "\\w+";
    public final static String INTSEP = "\\d+";
    /**
     * Every part is optional, so DBLSEP matches "3.14", "42", ".5" and "7." and also the empty
     * string. FLDSEP is a literal comma, SPCSEP is optional whitespace, and MIDSEP is a comma with
     * optional whitespace on either side, such as " , ".
     */
    public final static String DBLSEP = "\\d*\\.?\\d*";
    public final static String FLDSEP = ",";
    public final static String SPCSEP = "\\s*";
    public final static String MIDSEP = "\\s*,\\s*";
    public static String mimicResDelDataType = "";
    public static HashMap<String, String> mimicResDelDataHash = new HashMap<String, String>();
    public static List<String[]> cronList = new ArrayList<String[]>();
    public static List<String> tfaDbUtlScoreDataTypesList = new ArrayList<String>();
    public static List<String> tfaDbUtlDataTypesList = new ArrayList<String>();
    public static List<String> tfaDbUtlCrsDataTypesList = new ArrayList<String>();
    public static Graph<String> blackoutHierarchy = new Graph<String>();
    /**
     * Starts as "simple". setTfaDbUtlPurgeMode stores any string, so readers must cope with values
     * other than this default.
     */
    public static String tfaDbUtlPurgeMode = "simple";
    public static int tfaDbUtlPurgeAge = 3600;
    /**
     * Private, so it changes only through setTfaDbUtlPurgeThreadDelay; it starts at 60.
     */
    private static int tfaDbUtlPurgeThreadDelay = 60;
    /**
     * Starts at 720. The first static block below lowers it to 10 for ATP environments, and
     * setTfaDbUtlCrsProfileDelay can replace either value later.
     */
    public static int tfaDbUtlCrsProfileDelay = 720;
    /**
     * The cycle starts at 0, and both ran flags start false. The ran flags have synchronized
     * getters and setters further down.
     */
    public static int tfaDbUtlCrsProfileCycle = 0;
    public static boolean tfaDbUtlCrsProfileRan = false;
    public static boolean tfaDbUtlCrsRuntimeRan = false;
    /**
     * Starts as "recreate". setIndexRecoveryMode stores any string without checking it.
     */
    public static String indexRecoveryMode = "recreate";
    public static HashMap<String, Integer> rtScannerFileHash = new HashMap<String, Integer>();
    public static HashMap<String, Integer> rtScannerFileCrashCountHash = new HashMap<String, Integer>();
    /**
     * The read position starts at 0 and the current file at null, so a reader begins with no file
     * selected.
     */
    public static long sysErrorFileReadPosition = 0;
    public static String currentSYSErrorFile = null;
    /**
     * Each resource check has a threshold and a sample count, read through the accessors near the
     * end of the class. crsTimeThreshold and dgUsedPctThreshold have getters but no setters, so,
     * being private, they keep 3 and 90.
     */
    private static int crsTimeThreshold = 3;
    private static int dgUsedPctThreshold = 90;
    private static int diskThreshold = 90;
    private static int diskSamples = 1;
    private static int memoryUtlThreshold = 80;
    private static int memoryUtlSamples = 4;
    private static int memFreeThreshold = 20480;
    private static int memFreeSamples = 2;
    private static int memSwapTtlThreshold = 24;
    private static int memSwapTtlSamples = 2;
    private static int memSwapFreeThreshold = 5120;
    private static int memSwapFreeSamples = 2;
    private static int memSwapUtlThreshold = 2;
    private static int memSwapUtlSamples = 2;
    private static int cpuUsrThreshold = 98;
    private static int cpuUsrSamples = 2;
    private static int cpuSysThreshold = 50;
    private static int cpuSysSamples = 30;
    private static int cpuIoThreshold = 20;
    private static int cpuIoSamples = 30;
    private static int cpuIdleThreshold = 20;
    private static int cpuIdleSamples = 2;
    private static int cpuUtlThreshold = 80;
    private static int cpuUtlSamples = 2;
    /**
     * Backup status and sample defaults are 1. The missing-backup sample counts differ: 120 for
     * cdb and 20 for arc.
     */
    private static int cdbBackupStatus = 1;
    private static int cdbBackupSamples = 1;
    private static int cdbBackupMissing = 1;
    private static int cdbBackupMissingSamples = 120;
    private static int arcBackupStatus = 1;
    private static int arcBackupSamples = 1;
    private static int arcBackupMissing = 1;
    private static int arcBackupMissingSamples = 20;
    public static HashMap<String, Integer> thresholdCounters = new HashMap<String, Integer>();  // {key: number_of_consecutive_threshold_breaches}
    public static List<String> dbUtlProfileOrderList = new ArrayList<String>();
    public static List<String> dbUtlResourcesList = new ArrayList<String>();
    public static TFADbUtlPurgeThread tfaDbUtlPurgeThread = null;
    public static TFADbUtlScoreThread tfaDbUtlScoreThread = null;
    /**
     * The score and DbUtl thread strings start empty rather than null, so string calls on them are
     * safe before a setter runs.
     */
    public static String tfaDbUtlScoreThreadResType = "";
    public static String tfaDbUtlScoreThreadKeyName = "";
    public static String tfaDbUtlScoreThreadKeyValue = "";
    public static TFADbUtlThread tfaDbUtlThread = null;
    public static String tfaDbUtlThreadCat = "";
    public static String tfaDbUtlThreadCmd = "";
    public static List<Map<String, Object>> autoSrdcMetadata = new ArrayList<Map<String, Object>>();
    public static HashMap<String, Set<SrdcEvent>> srdcBucket = new HashMap<String, Set<SrdcEvent>>();
    public static Map<String, String> debugMaskHash = new HashMap<String, String>();  //{key=thread_name, val=mask}

    /**
     * Runs during class initialisation, after the fields above and before those below. It reads
     * Properties.envType and simEnvType as they are at that moment, so later changes to them do
     * not alter the delay.
     */
    static
    {
        // ATP environments use a shorter CRS profile delay
        if (Properties.envType != null && Properties.envType.equals("ATP")
                || Properties.simEnvType != null && Properties.simEnvType.equals("atp")) {
            // && binds tighter than ||, so either a real env type of exactly "ATP" or a simulated
            // one of exactly lowercase "atp" selects 10 instead of 720. The comparison is
            // case-sensitive, so an envType of "atp" does not match.
            tfaDbUtlCrsProfileDelay = 10;
        }
        // Each name gets a hex string with a single bit set, doubling from 0x10 for
        // TFADbUtlPurgeThread up to 0x800000, so no two entries share a bit. The values are
        // strings and must be parsed before they can be combined with the long debugMask.
        debugMaskHash.put("TFADbUtlPurgeThread", "0x0000010");
        debugMaskHash.put("TFADbUtlHelper", "0x0000020");
        debugMaskHash.put("TFADbUtlIndexer", "0x0000040");
        debugMaskHash.put("TFADbUtlRunnerThread", "0x0000080");
        debugMaskHash.put("TFADbUtlScoreThread", "0x0000100");
        debugMaskHash.put("TFADbUtlScoreViewer", "0x0000200");
        debugMaskHash.put("TFADbUtlThread", "0x0000400");
        debugMaskHash.put("TFAIndexer", "0x0000800");
        debugMaskHash.put("TFAIndexManager", "0x0001000");
        debugMaskHash.put("TFAIndexSearcher", "0x0002000");
        debugMaskHash.put("TFAIndexPurgeThread", "0x0004000");
        debugMaskHash.put("TFAIndexUtils", "0x0008000");
        debugMaskHash.put("TelemetryHandler", "0x0010000");
        debugMaskHash.put("ActionHandler", "0x0020000");
        // The PlaceHolder names hold the remaining six bits in the same doubling sequence.
        debugMaskHash.put("PlaceHolder0002", "0x0040000");
        debugMaskHash.put("PlaceHolder0003", "0x0080000");
        debugMaskHash.put("PlaceHolder0004", "0x0100000");
        debugMaskHash.put("PlaceHolder0005", "0x0200000");
        debugMaskHash.put("PlaceHolder0006", "0x0400000");
        debugMaskHash.put("PlaceHolder0007", "0x0800000");
    }

    public static Map<String, TFADbUtlResourceList<String, Integer>> dbUtlResTimeCatHash = new HashMap<String, TFADbUtlResourceList<String, Integer>>();  //{key=thread_name, val=list_of_resource}
    /**
     * These three start null, unlike the maps around them, so any reader must check them for null
     * before use.
     */
    public static HashMap<String, HashMap<String, String>> dbUtlCrsProfileHash = null;  //{key=thread_name, val={key=res_type, val=cmd_output}}
    public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsProfileList = null;  //  {key=thread_name, val=[{key=res_type, val=cmd_output}, {key=res_type, val=cmd_output}]}
    public static HashMap<String, List<HashMap<String, String>>> dbUtlCrsRuntimeList = null;  //  {key=thread_name, val={key=res_type, val=cmd_output]}}
    public static HashMap<String, String> dbUtlDbCacheHash = new HashMap<String, String>();  //{key=cache_key, val=cached_value}  - cached_value is a json string
    public static HashMap<String, String> dbUtlProfTimeCatHash = new HashMap<String, String>();  //{key=dataType, val=category}
    public static HashMap<String, String> dbUtlProfPurgeTimeCatHash = new HashMap<String, String>();  //{key=category, val=purge_cmd}
    public static HashMap<String, String> dbUtlDataTypeQryHash = new HashMap<String, String>();  //{key=dataType, val=query}
    public static HashMap<String, HashMap<String, String>> dbUtlProfMembersHash = new HashMap<String, HashMap<String, String>>();  //{key=dataType, val={(mem1=val1), (mem2=val2)}}
    public static HashMap<String, HashMap<String, String>> dbUtlProfAllMembersHash = new HashMap<String, HashMap<String, String>>();  //{key=dataType, val={(mem1=val1), (mem2=val2)}}
    public static HashMap<String, String> dbUtlCrsResourceHash = new HashMap<String, String>();
    public static HashMap<String, String> dbUtlHandlerHash = new HashMap<String, String>();
    public static HashMap<String, List<String>> dbUtlCacheKeys = new HashMap<String, List<String>>();     //{key=dataType, val=[key1, key2]}
    public static HashMap<String, List<String>> dbUtlDataTypeDependencies = new HashMap<String, List<String>>();     //{key=member, val=[data_type1, data_type2]}
    public static HashMap<String, List<String>> dbUtlCrsDataTypeDependencies = new HashMap<String, List<String>>();     //{key=member, val=[data_type1, data_type2]}
    public static Map<String, TFADbUtlIncidentTypeList<String, Integer>> dbUtlIncidentTypeList = new HashMap<String, TFADbUtlIncidentTypeList<String, Integer>>();  //{key=thread_name, val=list_of_resource}
    public static Map<String, TFADbUtlTimeList<Double, String, Integer>> dbUtlSchedList = new HashMap<String, TFADbUtlTimeList<Double, String, Integer>>();  //{key=thread_name, val=list_of_resource}
    public static Map<String, List<String>> dbUtlProfilesList = new HashMap<String, List<String>>();  //{key=resource, val=[profile_data_type1, profile_data_type2]}
    /**
     * Filled in the second static block with child-to-parent score names.
     */
    public static HashMap<String, String> dbUtlScoreHash = new HashMap<String, String>();
    public static HashMap<String, HashMap<String, String>> dbUtlAttribsMapHash = new HashMap<String, HashMap<String, String>>();
    /**
     * Computed once during class initialisation and trimmed. It is the identity compared with
     * master_node and prefixed to every message sent to the master, and nothing in this class
     * recomputes it.
     */
    public static String myhostname = new Host().getHostname().trim();
    /**
     * Both counters start at 0 and are plain public longs.
     */
    public static long DBfileCount = 0;
    public static long DBfileSize = 0;
    public static HashMap<String, Thread> alertLogThreadMap = new HashMap<String, Thread>();
    public static Map<String, String> atpccAdminIpMap = new HashMap<String, String>(); //{key=node, val=pingable_admin_ip}
    /**
     * A boxed flag starting false, beside the map of node names to admin IPs above.
     */
    public static Boolean atpccUseAdminIp = false;

    /**
     * Must stay below the declarations of thresholdCounters and dbUtlScoreHash, because a static
     * block that uses a static field declared later does not compile.
     */
    static
    {
        // Score roll-up: {key=child_score, val=parent_score}
        dbUtlScoreHash.put("server_disk_currscore", "hardware_currscore");
        // Following parents from any key reaches "done". For example, server_disk_currscore goes
        // to hardware_currscore, then availability_currscore, then done. Every instance-level
        // score and both hardware leaves are two steps below availability_currscore.
        dbUtlScoreHash.put("server_network_currscore", "hardware_currscore");
        dbUtlScoreHash.put("hardware_currscore", "availability_currscore");
        dbUtlScoreHash.put("asm_instance_currscore", "asm_currscore");
        dbUtlScoreHash.put("asm_currscore", "availability_currscore");
        dbUtlScoreHash.put("mgmtdb_instance_currscore", "mgmt_database_currscore");
        dbUtlScoreHash.put("mgmt_database_currscore", "availability_currscore");
        dbUtlScoreHash.put("db_instance_currscore", "database_currscore");
        dbUtlScoreHash.put("database_currscore", "availability_currscore");
        dbUtlScoreHash.put("availability_currscore", "done");
        // Eleven counters are seeded with 0, so a get on any of these keys returns a number rather
        // than null, and incrementing needs no null check. Keys outside this set have no entry.
        thresholdCounters.put("disk", 0);
        thresholdCounters.put("memutl", 0);
        thresholdCounters.put("memfree", 0);
        thresholdCounters.put("memswaptotal", 0);
        thresholdCounters.put("memswapfree", 0);
        thresholdCounters.put("memswaputl", 0);
        thresholdCounters.put("cpuusr", 0);
        thresholdCounters.put("cpusys", 0);
        thresholdCounters.put("cpuio", 0);
        thresholdCounters.put("cpuidle", 0);
        thresholdCounters.put("cpuutil", 0);
    }

    /**
     * Rows of {level, "open" or "close", score name} that walk the tree of dbUtlScoreHash in
     * nested order. Each parent opens, its children open and close inside it, then the parent
     * closes. For example, hardware_currscore opens at level 1, server_disk_currscore and
     * server_network_currscore open and close at level 2, and hardware_currscore then closes at
     * level 1.
     */
    public static String[][] dbUtlScoreLevels = {{"0", "open", "availability_currscore"}, {"1", "open", "hardware_currscore"}, {"2", "open", "server_disk_currscore"},
                {"2", "close", "server_disk_currscore"}, {"2", "open", "server_network_currscore"}, {"2", "close", "server_network_currscore"}, {"1", "close", "hardware_currscore"},
                {"1", "open", "asm_currscore"}, {"2", "open", "asm_instance_currscore"}, {"2", "close", "asm_instance_currscore"}, {"1", "close", "asm_currscore"},
                {"1", "open", "mgmt_database_currscore"}, {"2", "open", "mgmtdb_instance_currscore"}, {"2", "close", "mgmtdb_instance_currscore"}, {"1", "close", "mgmt_database_currscore"},
                {"1", "open", "database_currscore"}, {"2", "open", "db_instance_currscore"}, {"2", "close", "db_instance_currscore"}, {"1", "close", "database_currscore"},
                {"1", "close", "availability_currscore"}};
    /**
     * Column indexes into each dbUtlScoreLevels row: 0 for the level digit, 1 for the open or
     * close mode, and 2 for the score name.
     */
    public static int dbUtlScoreLevelsLevel = 0;
    public static int dbUtlScoreLevelsMode = 1;
    public static int dbUtlScoreLevelsCurrScore = 2;
    public static String blackoutTimeout = "24h";  //how long to pause collections due to blackout
    /**
     * Starts at 30; redact starts as "none" and the logstash, web and object storage settings
     * below start as empty strings.
     */
    public static int rediscoveryInterval = 30;
    public static HashMap<String, Date> blackout = new HashMap<String, Date>(); //{key=resource, val=blackout_end_time}
    public static String redact = "none";
    public static String logstashHost = "";
    public static String logstashPort = "";
    public static String tfawebType = "";
    public static String tfawebUrl = "";
    public static String ossUrl = "";
    public static String ossType = "";
    public static String ossUser = "";
    public static String ossSecUpload = "";
    public static String ossProxy = "";
    public static String walletLocation = "";
    public static boolean analyze = false;
    public static boolean indexInventory = false;
    /**
     * Starts at 720; indexInventory and dumpInventoryData below start false.
     */
    public static int inventoryPurgeThreadInterval = 720;
    public static boolean dumpInventoryData = false;
    public static HashMap<String, String> notification_plugins = new HashMap<String, String>();
    public static HashMap<String, TFAPluginNotification> notification_plugins_thread_hash = new HashMap<String, TFAPluginNotification>();
    public static boolean fixIndexCorruption = false;
    /**
     * Holds one blocking queue of LuceneDocument per key. queue_indexer_thread_hash holds
     * TFAIndexerThread objects by key in a separate map.
     */
    public static HashMap<String, LinkedBlockingQueue<LuceneDocument>> indexDocumentsQueue = new HashMap<String, LinkedBlockingQueue<LuceneDocument>>();
    /**
     * Four index folder names, ordered as a base name and its "_t" variant, then the metadata name
     * and its "_t" variant.
     */
    public static String[] indexFolderType = {"index","index_t","index_metadata","index_metadata_t"};
    public static HashMap<String, TFAIndexerThread> queue_indexer_thread_hash = new HashMap<String, TFAIndexerThread>();

    //Key-Value pairs
    public static Map<String, String> kvStr = new HashMap<String, String>();
    /**
     * Each setProperty call stores a name in exactly one of these four maps, chosen by the type it
     * is given. A reader must therefore use the map that matches the type used when storing.
     */
    public static Map<String, Integer> kvInt = new HashMap<String, Integer>();
    public static Map<String, Long> kvLong = new HashMap<String, Long>();
    public static  Map<String, Boolean> kvBool = new HashMap<String, Boolean>();

    //merged Collections
    public static String MCInitiatingNode = null; 
    /**
     * Both fields are null when no merged collection is active. getMergedCollection sets them only
     * when either one is null, the client path of registerForMergedCollection overwrites them with
     * the master's reply, and resetMergedCollectionVariables clears them.
     */
    public static String MCCollectionID = null;
    
    //Events For MC on this particular node
    public static Map<String, List<EventMapEntity>> localEventsForMC = new HashMap<String, List<EventMapEntity>>();
    /**
     * Starts true and is not read or written by any method in this class.
     */
    public static boolean MCComponentsNotCollected = true;

    //Methods
    public static synchronized String getMergedCollection (String initiatingNode, String collectionId)
    {
        // The first caller wins. With both fields null, a call with ("node1", "c1") stores them
        // and returns "node1:c1". A later call with ("node2", "c2") still returns "node1:c1" until
        // a reset. If only one field is null, both are overwritten.
        if(null == MCInitiatingNode || null == MCCollectionID)
        {
            TFACLogger.logger.info("Setting merged collection variables to "+initiatingNode+":"+collectionId);
            MCInitiatingNode = initiatingNode;
            MCCollectionID = collectionId;
        }
        // Returns the same node:id form that registerForMergedCollection splits on ":" when it
        // parses the master's reply.
        return MCInitiatingNode + ":" + MCCollectionID;
    }
                                                  
    /**
     * Type names match exactly and case-sensitively. "INTEGER" and "LONG" parse with valueOf and
     * throw NumberFormatException on text such as "12a". "BOOLEAN" gives true only for "true" in
     * any case, and false otherwise. Any other type, including "integer", stores the raw string in
     * kvStr, and a null type throws NullPointerException.
     */
    public static void setProperty (String name, String strValue, String type)
    {
        if (type.equals("INTEGER"))
            kvInt.put(name, Integer.valueOf(strValue));
        else if (type.equals("LONG"))
            kvLong.put(name, Long.valueOf(strValue));
        else if (type.equals("BOOLEAN"))
            kvBool.put(name, Boolean.parseBoolean(strValue));
        else
            kvStr.put(name, strValue);
    }
    
   /**
   * Sets Debug Level
   * Debug Options : Tracing On/Off
   */
   public static void setTracingOn() {
       tracingOn = true;
   }
   
   public static void setTracingOff() {
       tracingOn = false;
   }
   
   /**
   * Sets Debug Level
   * Debug Options : granularTracing On/Off
   */
   public static void setGranularTracing(boolean x) {
       granularTracing = x;
   }
   
   public static boolean isGranularTracing() {
       return granularTracing;
   }
   
   /**
   * Sets Debug Level
   * Debug Options : debugMask
   */
   public static void setDebugMask(long x) {
       // Replaces the whole mask instead of OR-ing in bits, so a caller enabling one more area
       // must pass the combined value.
       debugMask = x;
   }
   
   public static long getDebugMask() {
       return debugMask;
   }

   /**
   * Sets Debug Level
   * Debug Options : TraceLevels
   */
   public static void setInventorytraceLevel(int x) {
       // The trace-level setters below store any int unchanged, including negative values, and
       // their getters return it as stored.
       inventorytraceLevel = x;
   }
   
   public static int getInventorytraceLevel() {
       return inventorytraceLevel;
   }
   
   public static void setCollectiontraceLevel(int x) {
       collectiontraceLevel = x;
   }
   
   public static int getCollectiontraceLevel() {
       return collectiontraceLevel;
   }
   
   public static void setScantraceLevel(int x) {
       scantraceLevel = x;
   }
   
   public static int getScantraceLevel() {
       return scantraceLevel;
   }
   
   public static void setIsatraceLevel(int x) {
       isatraceLevel = x;
   }
   
   public static int getIsatraceLevel() {
       return isatraceLevel;
   }
   
   public static void setHandlertraceLevel(int x) {
       handlertraceLevel = x;
   }
   
   public static int getHandlertraceLevel() {
       return handlertraceLevel;
   }
   
   public static void setOthertraceLevel(int x) {
       othertraceLevel = x;
   }
   
   public static int getOthertraceLevel() {
       return othertraceLevel;
   }
   
   public static void setTraceLevel(int x) {
       traceLevel = x;
   }
   
   public static int getTraceLevel() {
       return traceLevel;
   }
   
   /**
   * Sets if the rtScan is running
   * 
   * @param rtScan
   */
   public static void setRtScanRunning(Boolean rtScan) {
       rtScanRunning = rtScan;
   }

   /**
    * Synchronized on the class lock, while setRtScanRunning is not. A read can therefore wait
    * behind a long synchronized call such as addToCriticalEvents.
    */
   public static synchronized Boolean isRtScanRunning() {
       return rtScanRunning;
   }
   
   /**
   * Sets if the disk usage monitor is running
   * 
   * @param diskUsageMonitor
   */
   public static void setDiskUsageMonRunning(Boolean diskUsageMonitor) {
       diskUsageMonRunning = diskUsageMonitor;
   }

   public static Boolean isDiskUsageMonRunning() {
       return diskUsageMonRunning;
   }
   
   /**
   * Sets if the ManageLogsAutoPurge thread is running
   * 
   * @param manageLogsAutoPurge
   */
   public static void setManageLogsAutoPurgeRunning(Boolean manageLogsAutoPurge) {
       manageLogsAutoPurgeRunning = manageLogsAutoPurge;
   }

   public static Boolean isManageLogsAutoPurgeRunning() {
       return manageLogsAutoPurgeRunning;
   }
   
   /**
   * Checks if TFADbUtl Thread is running
   */
   public static Boolean isTFADbUtlThreadRunning() {
       return tfaDbUtlThreadRunning;
   }
   
   /**
   * Sets TFADbUtlThread running flag
   * 
   * @param tfaDbUtlThread
   */
   public static void setTFADbUtlThreadRunning(Boolean tfaDbUtlThread) {
       tfaDbUtlThreadRunning = tfaDbUtlThread;
   }
   
   /**
    * Keeps the scanner reference as given. Passing null clears it, and getRtScanThread then
    * returns null.
    */
   public static void setRtScanThread(TFAScanningMainRT rtScN) {
       rtScanThread = rtScN;
   }
   
   public static TFAScanningMainRT getRtScanThread() {
       return rtScanThread;
   }
   
   /**
   * Check if zip files are to be considered for collection/trimming/search etc.
   * 
   * @param isOn
   */
   public static void setAllowZips(Boolean isOn) {
       allowZips = isOn;
   }
   
   public static Boolean isAllowZips() {
       return allowZips;
   }
   
   /**
   * Check if zip files are to be considered for collection/trimming/search in RT Scan
   * 
   * @param isOn
   */
   public static void setFireZipsInRT(Boolean isOn) {
       fireZipsInRT = isOn;
   }
   
   public static Boolean isFireZipsInRT() {
       return fireZipsInRT;
   }
   
   /**
   * Check if zip files are to be considered for collection/trimming/search in On Demand Scan
   * 
   * @param isOn
   */
   public static void setFireZipsInOD(Boolean isOn) {
       fireZipsInOD = isOn;
   }
   
   public static Boolean isFireZipsInOD() {
       return fireZipsInOD;
   }
   
   /**
   * Check if search string is to be used internally to find critical events
   * 
   * @param isOn
   */
   public static void setInternalSearchString(Boolean isOn) {
       internalSearchString = isOn;
   }
   
   public static Boolean isInternalSearchString() {
       return internalSearchString;
   }
   
   /**
   * Set boolean for whether to create file names based on ALL files in a directory 
   * or only those found in FileList for the inventory
   *
   * @param isOn
   */
   public static void setCollectAllDirsByFile(boolean isOn) {
       // Starts true, unlike most other flags here.
       collectAllDirsByFile = isOn;
   }
   
   public static boolean isCollectAllDirsByFile() {
       return collectAllDirsByFile;
   }
   
   /**
   * Set Maximum trace log file size for TFA Trace files.
   * 
   * @param maxLogSize
   */
   public static void setMaxLogSize(long maxLogSize) {
       // The Global. prefix is needed because the parameter shadows the static field of the same
       // name. The same pattern recurs in the setters below.
       Global.maxLogSize = maxLogSize;
   }
   
   public static long getMaxLogSize() {
       return maxLogSize;
   }
   
   /**
   * Set Number of Max Trace Log Files to be retained.
   * 
   * @param maxLogCount
   */
   public static void setMaxLogCount(int maxLogCount) {
       Global.maxLogCount = maxLogCount;
   }
   
   public static int getMaxLogCount() {
       return maxLogCount;
   }
   
   /**
    * Set size of a core file that triggers collection of all core files
    * @param maxCoreFileSize in MB
    */
    public static void setMaxCoreFileSize(int maxCoreFileSize) {
        // Stored exactly as given, with no conversion from megabytes, unlike
        // setMaxFileCollectionSize.
        Global.maxCoreFileSize = maxCoreFileSize;
    }
    
    public static int getMaxCoreFileSize() {
        return maxCoreFileSize;
    }
    
   /**
    * Set total collection size for cores
    * @param maxCoreCollectionSize
    */
    public static void setMaxCoreCollectionSize(int maxCoreCollectionSize) {
        Global.maxCoreCollectionSize = maxCoreCollectionSize;
    }
    
    public static int getMaxCoreCollectionSize() {
        return maxCoreCollectionSize;
    }
    
    
   /**
    * Set per file collection size for files
    * @param maxFileCollectionSize in MB
    */
    public static void setMaxFileCollectionSize(int maxFileCollectionSize) {
        // Multiplying by 1024L widens to long before the multiplication happens. So 4096 MB gives
        // 4294967296 instead of overflowing an int, and 10 gives 10485760.
        Global.maxFileCollectionSize = maxFileCollectionSize*1024L*1024L;
    }
    
    public static long getMaxFileCollectionSize() {
        // Returns bytes, not the megabyte figure that was passed to the setter.
        return maxFileCollectionSize;
    }
    
    
   /**
    * Set AutoPurge flag
    * @param autoPurge
    */
    public static void setAutoPurge(boolean autoPurge) {
        Global.autoPurge = autoPurge;
    }
    
    public static boolean isAutoPurge() {
        return autoPurge;
    }

   /**
    * Set purge frequency
    */
    public static void setPurgeFrequency(int purgeFrequency) {
        Global.purgeFrequency = purgeFrequency;
    }
    
    public static int getPurgeFrequency() {
        return purgeFrequency;
    }
    
   /**
    * Set minFileAgeToPurge
    */
    public static void setMinFileAgeToPurge(int minFileAgeToPurge) {
        Global.minFileAgeToPurge = minFileAgeToPurge;
    }
    
    public static int getMinFileAgeToPurge() {
        return minFileAgeToPurge;
    }
    
   /**
    * Set maxFileAgeToPurge
    */
    public static void setMaxFileAgeToPurge(int maxFileAgeToPurge) {
        Global.maxFileAgeToPurge = maxFileAgeToPurge;
    }
    
    public static int getMaxFileAgeToPurge() {
        return maxFileAgeToPurge;
    }
    
   /**
    * Set minPossibleSpaceForPurge
    */
    public static void setMinPossibleSpaceForPurge(int minPossibleSpaceForPurge) {
        // The matching getter sits further down, next to getBaseLogPath.
        Global.minPossibleSpaceForPurge = minPossibleSpaceForPurge;
    }
    
   /**
    * Set language property
    */
    public static void setLanguage(String language) {
        Global.language = language;
    }
    
    public static String getLanguage() {
        return language;
    }
    
   /**
    * Set encoding property
    */
    public static void setEncoding(String encoding) {
        Global.encoding = encoding;
    }
    
    public static String getEncoding() {
        return encoding;
    }

   /**
    * Set country property
    */
    public static void setCountry(String country) {
        Global.country = country;
    }

    public static String getCountry() {
        return country;
    }
    
    /**
    * Set DebugIPs for debugging
    */
     public static void setDebugIps(boolean debugIps) {
         Global.debugIps = debugIps;
     }
     
     public static boolean isDebugIps() {
         return debugIps;
     }
    
   /**
    * Set tfaIpsPoolSize
    */
    public static void setTfaIpsPoolSize(int tfaIpsPoolSize) {
        Global.tfaIpsPoolSize = tfaIpsPoolSize;
    }

    public static int getTfaIpsPoolSize() {
        return tfaIpsPoolSize;
    }
    
   /**
    * Set Alert Log Level for TFA Logs
    */
    public static void setAlertLogLevel(String AlertLogLevel) {
        Global.AlertLogLevel = AlertLogLevel;
    }
    
    public static String getAlertLogLevel() {
        return AlertLogLevel;
    }
    
   /**
    * Set User Log Level for TFA Logs
    */
    public static void setUserLogLevel(String UserLogLevel) {
        Global.UserLogLevel = UserLogLevel;
    }
    
    public static String getUserLogLevel() {
        return UserLogLevel;
    }
    
   /**
    * Set BaseLogPath for TFA Logs
    */
    public static void setBaseLogPath(String BaseLogPath) {
        Global.BaseLogPath = BaseLogPath;
    }
    
    public static String getBaseLogPath() {
        return BaseLogPath;
    }

    /**
     * Pairs with setMinPossibleSpaceForPurge and returns 1024 until that setter runs.
     */
    public static int getMinPossibleSpaceForPurge() {
        return minPossibleSpaceForPurge;
    }
    
   /**
    * Set minSpaceForRTScan
    */
    public static void setMinSpaceForRTScan(int minSpaceForRTScan) {
        Global.minSpaceForRTScan = minSpaceForRTScan;
    }
    
    public static int getMinSpaceForRTScan() {
        return minSpaceForRTScan;
    }
    
   /**
    * Set DiskUsageMonitor Interval
    */
    public static void setDiskUsageMonInterval(int diskUsageMonInterval) {
        Global.diskUsageMonInterval = diskUsageMonInterval;
    }
    
    public static int getDiskUsageMonInterval() {
        return diskUsageMonInterval;
    }
    
   /**
    * Set ManageLogsAutoPurge Interval
    */
    public static void setManageLogsAutoPurgeInterval(int manageLogsAutoPurgeInterval) {
        Global.manageLogsAutoPurgeInterval = manageLogsAutoPurgeInterval;
    }
    
    public static int getManageLogsAutoPurgeInterval() {
        return manageLogsAutoPurgeInterval;
    }
    
   /**
    * Set ManageLogsAutoPurge Policy Age
    */
    public static void setManageLogsAutoPurgePolicyAge(String manageLogsAutoPurgePolicyAge) {
        Global.manageLogsAutoPurgePolicyAge = manageLogsAutoPurgePolicyAge;
    }
    
    public static String getManageLogsAutoPurgePolicyAge() {
        return manageLogsAutoPurgePolicyAge;
    }
    
   /* Drains the queued critical events into a list and returns it */
    public static List<EventMapEntity> getCriticalEvents()
    {
        List<EventMapEntity> criticalEventList = new ArrayList<EventMapEntity>();
        if (criticalEvents != null)
        {
            // drainTo removes every element present at the call, so each queued event is handed
            // out once and the queue stays in place for later additions. Before the first accepted
            // event the queue is null, and an empty list is returned.
            criticalEvents.drainTo(criticalEventList);
        }

        return criticalEventList;    
    }

    // Flood control settings from the key-value properties
    public static boolean isFloodControl () {return kvBool.get("floodcontrol").booleanValue();}
    /**
     * These four getters read values that setProperty must already have stored under
     * "floodcontrol", "fc.limit", "fc.limitTime" and "fc.pauseTime". A missing key makes the map
     * return null, and the unboxing call then throws NullPointerException.
     */
    public static int getFCLimit () {return kvInt.get("fc.limit").intValue();}
    public static int getFCLimitTime () {return kvInt.get("fc.limitTime").intValue();}
    public static int getFCPauseTime () {return kvInt.get("fc.pauseTime").intValue();}

    /**
     * This function adds the new EventMapEntity and returns the CollectionId of the EventMapEntity.     
     * @param eventMapEntity
     * @return String
     */
    public static synchronized String addToCriticalEvents(EventMapEntity eventMapEntity)
    {
        // Runs entirely under the Global class lock, including the socket exchange with the
        // master, so other synchronized Global methods wait until the event has been handled.
        Date eventTimeStamp = eventMapEntity.getTimestamp();
        Date now = Calendar.getInstance().getTime();
        // Read before queueing, because this method sets the flag to true further down. A later
        // call with the same entity whose timestamp is in the past then takes the
        // already-processed branch.
        boolean triggerProcessed = eventMapEntity.isProcessStatus();

        TFACLogger.scanlogger.info("adding to queue" + eventMapEntity.getStr()+", Event Name"+eventMapEntity.getEventName());
        
        // Skip queue if timestamp is more than 30 min old
        if (now.after(eventTimeStamp))
        {
            // Both skip checks run only when the timestamp is strictly earlier than now. An event
            // stamped now or later is queued even if it has already been processed.
            long diffInSecs = (now.getTime() - eventTimeStamp.getTime())/1000;
            // 1800 seconds is the 30-minute cut-off. An event 1801 seconds old, unprocessed and
            // with no process time, is dropped; one 1800 seconds old passes. An old event that
            // already has a process time but is not processed falls through and is queued.
            if (diffInSecs > 1800 && !triggerProcessed && eventMapEntity.getProcessTime()==null)
            {
                TFACLogger.scanlogger.info("Event timestamp " + eventTimeStamp + " is more than 30 minutes before current timestamp " + now + ". Not considering for automatic collection.");
                // Returns the ID as it currently stands, which is the empty string if no event has
                // been accepted yet, because getCriticalEventsID has not run on this path.
                return Global.criticalEventsID;
            }
            // Skip if already captured
            else if (triggerProcessed)
            {
                TFACLogger.scanlogger.info("Event timestamp " + eventTimeStamp + " is already processed. Not considering for automatic collection.");
                TFACLogger.scanlogger.info("ProcessTime: "+eventMapEntity.getProcessTime());
                return Global.criticalEventsID;
            }
        }
    
        TFACLogger.scanlogger.info("Setting CriticalEventsID for valid Critical Event");
        
        // Called for its side effect of creating an ID when the field is empty. The value is then
        // read from criticalEventsID itself.
        getCriticalEventsID();
        
        TFACLogger.scanlogger.info("CriticalEventsID : " + criticalEventsID);

        // The first accepted event creates the queue and starts a TrimZipHandler together with it.
        if (criticalEvents == null)
        {
            TFACLogger.scanlogger.info("Adding first critical event to criticalEvents and starting TrimzipHandlerThread for event at :" + eventMapEntity.getTimestamp());
            criticalEvents = new PriorityBlockingQueue<EventMapEntity> ();
            TrimZipHandler trimzipHandlerThread = new TrimZipHandler();
            setTrimzipHandlerThread(trimzipHandlerThread);
            trimzipHandlerThread.start();
        }
        else
        {
            TFACLogger.scanlogger.info("CriticalEvents is not null size : " + criticalEvents.size());
        }
        
        // Covers an existing queue whose handler reference is null. Right after the branch above
        // the reference is already set, so one call starts at most one handler.
        if (getTrimzipHandlerThread()==null) {
            TFACLogger.scanlogger.info("Got a critical event...so starting a new TrimzipHandlerThread ");
            TrimZipHandler trimzipHandlerThread = new TrimZipHandler();
            setTrimzipHandlerThread(trimzipHandlerThread);
            trimzipHandlerThread.start();
        }

        TFACLogger.scanlogger.info("Adding critical event: " + eventMapEntity.getStr() + "Time: " + eventMapEntity.getTimestamp());

        // Add event to critical event queue
        criticalEvents.add(eventMapEntity);
        // The processed flag is set and store() persists the entity only after it is already in
        // the queue.
        eventMapEntity.setProcessStatus(true);
        eventMapEntity.store();
        
        // Events whose name is a key in the AutoSRDC mappings keep criticalEventsID as their
        // collection ID. All other events go through the merged-collection registration below.
        HashMap<String,AutoSRDCType> autoSrdcs = AutoSRDCMappings.getInstance().getAutoSrdcs();
        boolean isNonSRDCEvent=true;
        boolean isClusterwideEvent = eventMapEntity.isClusterwide();

        if (!autoSrdcs.isEmpty() && autoSrdcs.containsKey(eventMapEntity.getEventName())) {
            //Present in SRDC mapping.
            isNonSRDCEvent=false;
        }
        TFACLogger.logger.info("isNonSRDCEvent - "+isNonSRDCEvent);

        // Get merged collection details from master
        String collectionId = Global.criticalEventsID;
        if(isNonSRDCEvent) {
            String mCollection = null;
            // Clusterwide events send setMergedCollection to the master and local ones send
            // getMergedCollection, selected by passing "local" as the eventState.
            if (isClusterwideEvent) {
                mCollection = registerForMergedCollection(collectionId);
            } else {
                mCollection = registerForMergedCollection(collectionId, "local");
            }
            TFACLogger.logger.info("Merged collection details - "+mCollection);
            // The ID is taken from MCCollectionID, which the call above sets from the master's
            // reply or through getMergedCollection on the master; the returned string is only
            // logged. If nothing set the field, collectionId becomes null and the event is not
            // grouped below.
            collectionId = MCCollectionID;
        }
        
        // For SRDC events this is criticalEventsID, which getCriticalEventsID has made non-empty
        // by this point.
        if (null != collectionId) {
            TFACLogger.logger.info("Adding event to localEventsForMC on "+Global.myhostname);
            updateLocalEventsForMC(collectionId, eventMapEntity);
        }
        
        TFACLogger.logger.info("AddToCriticalEvents collectionId - "+collectionId);
        return collectionId;
    }
    
    /**
     * Appends to the list for that ID, creating a one-element list on first use, and does no
     * deduplication. It is not synchronized itself; addToCriticalEvents calls it while holding the
     * class lock.
     */
    public static void updateLocalEventsForMC(String collectionId, EventMapEntity eventMapEntity) {
        TFACLogger.logger.info("Adding event to localEventsForMC with collection id " + collectionId + " - " + eventMapEntity.getStr());
        if (localEventsForMC.get(collectionId) != null) {
            List<EventMapEntity> eventList = localEventsForMC.get(collectionId);
            eventList.add(eventMapEntity);
            localEventsForMC.put(collectionId, eventList);
        } else {
            List<EventMapEntity> eventList = new ArrayList<EventMapEntity> ();
            eventList.add(eventMapEntity);
            localEventsForMC.put(collectionId, eventList);
        }
    }

    /**
     * A null eventState means the request sent to the master is setMergedCollection.
     */
    public static String registerForMergedCollection (String collectionId) {
        return registerForMergedCollection (collectionId, null);
    }

    /**
     * Returns one of three things: the last line the master sent before "DONE"; on the master, the
     * node:id string from getMergedCollection; or null when no connection is made or an exception
     * is caught. Exceptions are logged and printed, not rethrown.
     */
    public static String registerForMergedCollection (String collectionId, String eventState) {
        SSLSocket  mSocket = null;
        String mResponse = null;
        BufferedReader in = null;
        try {
            // With master_node still null this test is true, the connect to the master is skipped, and
            // control goes straight to the master refresh below.
            if (! Global.myhostname.equals(master_node)) {
                // The trust store path and password come from Properties and are passed to both
                // connect attempts below.
                String trustStore = Properties.trustStore;
                String trustStorePassword = Properties.trustStorePassword;
                String message = null;
                // The message has the form host:command:collectionId, for example
                // "node2:getMergedCollection:c1" when eventState is "local". Any other eventState,
                // including null, sends setMergedCollection.
                if (null != eventState && eventState.equals("local")) {
                    message = Global.myhostname+":getMergedCollection:"+collectionId;
                } else {
                    message = Global.myhostname+":setMergedCollection:"+collectionId;
                }
                if (null != master_node) {
                    // getSocketPort returns this process's own port, which is reused here as the
                    // master's port.
                    mSocket = SocketManager.getSecureSocketConnection(master_node,getSocketPort(), trustStore, trustStorePassword );
                } else {
                    TFACLogger.collectionlogger.info("No new master has been updated yet , unable to send request for :setMergedCollection:");
                }
                // Reached when master_node was null or the first connect returned no socket.
                // updateMaster refreshes master_node. If this host is now the master, no socket is
                // opened and the master branch below answers locally; otherwise one more connect
                // is tried to the new master.
                if (null == mSocket) {
                    TFAMasterNodePollingThread.updateMaster();
                    if (Global.myhostname.equals(master_node)) {
                        TFACLogger.scanlogger.info(Global.myhostname+" become a master");
                        mSocket = null;
                    } else {
                        mSocket = SocketManager.getSecureSocketConnection(master_node,getSocketPort(), trustStore, trustStorePassword );
                    }
                }
                if(mSocket != null) {
                    // The PrintWriter has autoflush enabled, so println sends the request
                    // immediately, before the reply is read.
                    PrintWriter clientOut = new PrintWriter(mSocket.getOutputStream(), true);
                    TFACLogger.scanlogger.info("Sending message "+message+" to master node "+master_node);
                    clientOut.println(message);
                    
                    in = new BufferedReader( new InputStreamReader( mSocket.getInputStream()));
                    String resultLine;
                    // Reads until a "DONE" line or end of stream. Each other line replaces
                    // mResponse, so a reply of "node1:c1" followed by "DONE" leaves "node1:c1".
                    while ((resultLine = in.readLine()) != null) {
                        if (resultLine.equals("DONE")) {
                            break;
                        }
                        TFACLogger.scanlogger.info("Response from server: " + resultLine);
                        mResponse = resultLine;
                    }
                    if (null != mResponse) {
                        // Splitting "node1:c1" on ":" stores node1 and c1. Anything after a second
                        // colon is dropped. A reply with no colon throws at index 1 after
                        // MCInitiatingNode has already been overwritten, and the catch below logs
                        // it.
                        String [] mStrings = mResponse.split(":");
                        MCInitiatingNode = mStrings[0];
                        MCCollectionID = mStrings[1];
                    }
                    // The reader is closed here on success and set to null so that the finally
                    // block skips it. The socket is instead checked with isClosed there.
                    in.close();
                    in = null;
                    if (mSocket != null && !mSocket.isClosed()) {
                        mSocket.close();
                    }
                } else {
                    // The error is logged only when this host is not the master, since a host that
                    // has just become master answers in the branch below.
                    if (! Global.myhostname.equals(master_node)) {
                        TFACLogger.scanlogger.error("Not able establish connection to master "+master_node);
                    }
                }
            }
            // Checked again after the client branch because updateMaster may have made this host
            // the master. On the master no socket is used, and getMergedCollection sets the fields
            // if they are free.
            if (Global.myhostname.equals(master_node)) {
                //This is Master. Merged Collection Set.
                mResponse = getMergedCollection(myhostname, collectionId);
                TFACLogger.logger.info("Merged collection InitiatingNode:CollectionId - "+mResponse);
            }
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Exception while getting merged collection details");
            // printStackTrace writes the exception to standard error, since the log line carries
            // no exception detail.
            e.printStackTrace();
        } finally {
            // Closes whatever the try block left open, for example when readLine throws part way
            // through the reply.
            try {
                if (null != in) {
                    in.close();
                    in = null;
                }
                if (mSocket != null && !mSocket.isClosed()) {
                    mSocket.close();
                }
            } catch (Exception e) {
                TFACLogger.scanlogger.error("Exception while closing socket");
            }
        }
        // Callers use this return value for logging. addToCriticalEvents reads the resulting ID
        // from MCCollectionID instead.
        return mResponse;
    }
    
    public static void resetMergedCollectionVariables(String scheduledDateTime) {
        resetMergedCollectionVariables(scheduledDateTime, null);
    }

    public static void resetMergedCollectionVariables(String scheduledDateTime, String DS) {
        // With DS equal to "localEventsForMC", only the event list stored under scheduledDateTime
        // is removed, and the MC fields stay. With any other DS, including null, the MC fields are
        // cleared and the event lists stay, so clearing both needs two calls.
        if (null != DS && DS.equals("localEventsForMC")) {
            TFACLogger.logger.info("Resetting merged collection variables for "+scheduledDateTime+"/"+DS);
            localEventsForMC.remove(scheduledDateTime);
        } else {
            TFACLogger.logger.info("Resetting merged collection variables for "+scheduledDateTime);
            MCInitiatingNode = null;
            MCCollectionID = null;
        }
    }

    public static void setSaveRestartPoint(Boolean saveRestartPoint) {
        Global.saveRestartPoint = saveRestartPoint;
    }
    
    public static Boolean getSaveRestartPoint() {
        return saveRestartPoint;
    }
    
   /**
    * Set the trimzipHandlerThread global variable
    * @param trimzipHandlerThread
    */
    public static void setTrimzipHandlerThread(TrimZipHandler trimzipHandlerThread) {
        // addToCriticalEvents also writes this reference each time it starts a TrimZipHandler,
        // replacing whatever was stored.
        Global.trimzipHandlerThread = trimzipHandlerThread;
    }
    
    /**
     * Retrieves the TrimZipHandler Thread object
     * @return trimzipHandlerThread
     */
    public static TrimZipHandler getTrimzipHandlerThread() {
        // A null result makes the next accepted critical event start a new TrimZipHandler.
        return trimzipHandlerThread;
    }
    
   /**
    * Set minTimeForAutoDiagCollection global variable
    * @param minTimeForAutoDiagCollection
    */
    public static void setMinTimeForAutoDiagCollection(long minTimeForAutoDiagCollection) {
        Global.minTimeForAutoDiagCollection = minTimeForAutoDiagCollection;
    }
    
    /**
     * Gets minTimeForAutoDiagCollection global variable
     * @return minTimeForAutoDiagCollection
     */
     public static long getMinTimeForAutoDiagCollection() {
         return minTimeForAutoDiagCollection;
     }
    
    /**
    * Set Socket Port Global Variable
    * @param port
    */
    public static void setSocketPort(int port) {
        // The value is also used as the master's port in registerForMergedCollection.
        Global.port = port;
    }
    
    /**
    * This function returns the port number in which this TFA Process is running.
    */
    public static int getSocketPort() {
        return port;
    }
    
    /**
    * This function sets flag to run automatic collection
    * @param on
    */
    public static void setRtScanOn(boolean on) {
        // rtScanOn and odScanOn have no initializer, so both read false until set.
        rtScanOn = on;
    }
    
    public static boolean isRtScanOn() {
        return rtScanOn;
    }
    
    /**
    * This function sets flag to run on demand collection
    * @param on
    */
    public static void setOdScanOn(boolean on) {
        odScanOn = on;
    }
    
    public static boolean isOdScanOn() {
        return odScanOn;
    }
    
    /**
    * Set trimming on flag
    * @param trimming
    */
    public static void setTrimmingOn(boolean trimming) {
       trimmingOn = trimming;
    }
    
    public static boolean isTrimmingOn() {
       return trimmingOn;
    }
    
    
    /**
    * Get the secure add flag
    */
   public static boolean isSecureAddOn() {
       return secureAdd;
   }
  
   /**
   * Set the secure add flag On/Off
   */
   public static void setSecureAddOn(boolean isSecureAddOn) {
       Global.secureAdd = isSecureAddOn;
   }
   
    /**
    * Set Date formats (language specific)
    * @param datePatterns
    */
    public static void setDatePatterns(Vector<DateFormatType> datePatterns) {
       // Keeps the caller's Vector itself, not a copy, so later changes the caller makes to it are
       // visible through getDatePatterns.
       Global.datePatterns = datePatterns;
    }
    
    /**
     * Retrieves the Date formats
     * @return datePatterns
     */
     public static Vector<DateFormatType> getDatePatterns() {
         return datePatterns;
     }
     
    /**
    * Set the PeriodicChecker Thread
    * @param periodicCheckerThread
    */
    public static void setPeriodicCheckerThread(PeriodicChecker periodicCheckerThread) {
        Global.periodicCheckerThread = periodicCheckerThread;
    }
    
   /**
    * Retrieves the PeriodicChecker Thread object
    * @return periodicCheckerThread
    */
    public static PeriodicChecker getPeriodicCheckerThread() {
        return periodicCheckerThread;
    }
    
    /**
    * Set Socket Port Mapping Global Variable
    * @param portMapping
    */
    public static void setPortMapping(Map<String,Integer> portMapping) {
        // Stores the caller's map reference as is; getPortMapping returns that same map, or null
        // before the first call.
        Global.portMapping = portMapping;
    }
    
    /**
    * This function returns the port mapping.
    */
    public static Map<String,Integer> getPortMapping() {
        return portMapping;
    }
    
    /**
     * Retrieves the RepositoryChecker thread object
     * @return repositoryCheckerThread
     */
     public static RepositoryChecker getRepositoryCheckerThread() {
         return repositoryCheckerThread;
     }
     
    /**
    * Set the Repository Checker Thread
    * @param repositoryCheckerThread
    */
    public static void setRepositoryCheckerThread(RepositoryChecker repositoryCheckerThread) {
        Global.repositoryCheckerThread = repositoryCheckerThread;
    }
    
    /**
     * Retrieves the AddNodesThread 
     * @return addNodesThread
     */
     public static AddNodesThread getAddNodesThread() {
         return addNodesThread;
     }
     
    /**
    * Set the Add Nodes Thread
    * @param addNodesThread
    */
    public static void setAddNodesThread(AddNodesThread addNodesThread) {
        Global.addNodesThread = addNodesThread;
    }
    
   /**
   * Set DbUtl purge mode 
   * @param mode
   */
   public static void setTfaDbUtlPurgeMode(String mode) {
       // Any string is accepted, including null, and getTfaDbUtlPurgeMode returns it unchanged.
       tfaDbUtlPurgeMode = mode;
   }
   
    /**
    * Get DbUtl purge mode
    * @return tfaDbUtlPurgeMode
    */
    public static String getTfaDbUtlPurgeMode() {
        return tfaDbUtlPurgeMode;
    }
    
   /**
   * Set recovery mode 
   * @param mode
   */
   public static void setIndexRecoveryMode(String mode) {
       indexRecoveryMode = mode;
   }
   
    /**
    * Get Recovery mode
    * @return indexRecoveryMode
    */
    public static String getIndexRecoveryMode() {
        return indexRecoveryMode;
    }
    
   /**
   * Set DbUtl purge age 
   * @param age
   */
   public static void setTfaDbUtlPurgeAge(int age) {
       // Stores the age as given; the default is 3600 and no range is enforced here.
       tfaDbUtlPurgeAge = age;
   }
   
    /**
    * Get DbUtl purge age
    * @return tfaDbUtlPurgeAge
    */
    public static int getTfaDbUtlPurgeAge() {
        return tfaDbUtlPurgeAge;
    }
    
   /**
    * Set DbUtl Score Thread object 
    * @param tfaDbUtlScoreThread
    */
    public static void setTFADbUtlScoreThread(TFADbUtlScoreThread tfaDbUtlScoreThread) {
        // Holds one reference; the resource type, key name and key value strings below are stored
        // separately beside it.
        Global.tfaDbUtlScoreThread = tfaDbUtlScoreThread;
    }
    
    /**
    * Get the Thread
    * @return tfaDbUtlScoreThread
    */
    public static TFADbUtlScoreThread getTFADbUtlScoreThread() {
        return tfaDbUtlScoreThread;
    }
    
   /**
   * Set resource type
   * @param res
   */
   public static void setTfaDbUtlScoreThreadResType(String res) {
       tfaDbUtlScoreThreadResType = res;
   }
   
    /**
    * Get resource type
    * @return tfaDbUtlScoreThreadResType
    */
    public static String getTfaDbUtlScoreThreadResType() {
        return tfaDbUtlScoreThreadResType;
    }
    
   /**
   * Set key name
   * @param keyname
   */
   public static void setTfaDbUtlScoreThreadKeyName(String keyname) {
       tfaDbUtlScoreThreadKeyName = keyname;
   }
   
    /**
    * Get key name
    * @return tfaDbUtlScoreThreadKeyName
    */
    public static String getTfaDbUtlScoreThreadKeyName() {
        return tfaDbUtlScoreThreadKeyName;
    }
    
   /**
   * Set key value
   * @param keyval
   */
   public static void setTfaDbUtlScoreThreadKeyValue(String keyval) {
       tfaDbUtlScoreThreadKeyValue = keyval;
   }
   
    /**
    * Get key value
    * @return tfaDbUtlScoreThreadKeyValue
    */
    public static String getTfaDbUtlScoreThreadKeyValue() {
        return tfaDbUtlScoreThreadKeyValue;
    }
    
   /**
    * Set DbUtl Purge Thread object
    * @param tfaDbUtlPurgeThread
    */
    public static void setTFADbUtlPurgeThread(TFADbUtlPurgeThread tfaDbUtlPurgeThread) {
        Global.tfaDbUtlPurgeThread = tfaDbUtlPurgeThread;
    }
    
    /**
     * Get the Thread
     * @return tfaDbUtlPurgeThread
     */
     public static TFADbUtlPurgeThread getTFADbUtlPurgeThread() {
         return tfaDbUtlPurgeThread;
     }
     
   /**
   * Set dbUtlCat 
   * @param dbUtlCat
   */
   public static void setTfaDbUtlThreadCat(String dbUtlCat) {
       tfaDbUtlThreadCat = dbUtlCat;
   }
   
    /**
    * Get dbUtlCat
    * @return tfaDbUtlThreadCat
    */
    public static String getTfaDbUtlThreadCat() {
        return tfaDbUtlThreadCat;
    }
    
   /**
   * Set dbUtlCmd 
   * @param dbUtlCmd
   */
   public static void setTfaDbUtlThreadCmd(String dbUtlCmd) {
       tfaDbUtlThreadCmd = dbUtlCmd;
   }
   
    /**
    * Get dbUtlCmd
    * @return tfaDbUtlThreadCmd
    */
    public static String getTfaDbUtlThreadCmd() {
        return tfaDbUtlThreadCmd;
    }
    
    /**
     * Set Disk Usage Monitor object
     * @param diskUsageMonitor
     */
     public static void setDiskUsageMonitor(DiskUsageMonitor diskUsageMonitor) {
         Global.diskUsageMonitorThread = diskUsageMonitor;
     }
     
    /**
     * Get Disk Usage Monitor object
     * @return diskUsageMonitorThread
     */
     public static DiskUsageMonitor getDiskUsageMonitor() {
         return diskUsageMonitorThread;
     }
     
     /**
      * Set ManageLogsAutoPurge object
      * @param manageLogsAutoPurge
      */
     public static void setManageLogsAutoPurge(ManageLogsAutoPurge manageLogsAutoPurge) {
         Global.manageLogsAutoPurgeThread = manageLogsAutoPurge;
     }
     
    /**
     * Get ManageLogsAutoPurge object
     * @return manageLogsAutoPurgeThread
     */
     public static ManageLogsAutoPurge getManageLogsAutoPurge() {
         return manageLogsAutoPurgeThread;
     }
     
   /**
   * Sets Zip Trim Size Limit
   * @param trim
   */
   public static void setTrimsize(long trim) {
       // trimsize starts at 0, so getTrimsize returns 0 until this setter runs.
       trimsize = trim;
   }
   
    /**
    * Gets Zip Trim Size Limit
    * @return trimsize
    */
    public static long getTrimsize() {
        return trimsize;
    }
    
   /**
    * Sets File count limit for automatic switching to directory list inventory mode
    * @param fileCSwitch
    */
    public static void setFileCountInventorySwitch(long fileCSwitch) {
        // fileCountInventorySwitch starts at 0 until set, because the field has no initializer.
        fileCountInventorySwitch = fileCSwitch;
    }
    
     /**
      * Gets File count limit for automatic switching to directory list inventory mode
      * @return fileCountInventorySwitch
      */
     public static long getFileCountInventorySwitch() {
         return fileCountInventorySwitch;
     }
     
    /**
     * Sets number of threads for Inventory ThreadPool
     * @param threadPoolSize
     */
    public static void setThreadPoolSizeForInventory(int threadPoolSize) {
       // Stored without checks, so 0 or a negative size is returned exactly as given.
       threadPoolSizeForInventory= threadPoolSize;
    }
    
      /**
       * Gets number of threads for Inventory ThreadPool
       * @return threadPoolSizeForInventory
       */
      public static int getThreadPoolSizeForInventory () {
          return threadPoolSizeForInventory;
      }
      
   /**
    * Sets firstDiscovery flag
    * @param firstDisc
    */
    public static void setFirstDiscovery(int firstDisc) {
        // An int used as a flag; it starts at 0 and any value is stored.
        firstDiscovery = firstDisc;
    }
    
      /**
       * Gets firstDiscovery flag
       * @return firstDiscovery
       */
      public static int getFirstDiscovery() {
          return firstDiscovery;
      }
      
   /**
    * Sets flag whether to ignore events in ADE or not
    * @param isOn
    */
    public static void setIgnoreEventsInADE(boolean isOn) {
        // Starts false; the field is private, so this setter is the only way to change it from
        // outside the class.
        ignoreEventsInADE = isOn;
    }
    
      /**
       * Gets flag whether to ignore events in ADE or not
       * @return ignoreEventsInADE
       */
      public static boolean isIgnoreEventsInADE() {
          return ignoreEventsInADE;
      }
      
   /**
    * Sets skipScanThreshold 
    * @param threshold
    */
    public static void setSkipScanThreshold(long threshold) {
        // Replaces the default of 100 with any long, including 0 or a negative value.
        skipScanThreshold = threshold;
    }
    
      /**
       * Gets skipScanThreshold 
       * @return skipScanThreshold
       */
      public static long getSkipScanThreshold() {
          return skipScanThreshold;
      }
      
    /**
     * Sets CHA notification flag
     * @param chaNt
     */
     public static void setChaNotification(Boolean chaNt) {
         chaNotification = chaNt ;
     }
     
       /**
        * Gets chaNotification
        * @return chaNotification
        */
       public static Boolean isChaNotification () {
           return chaNotification;
       }
       
     /**
      * Sets CHA auto collect flag
      * @param chaAutoColl
      */
      public static void setChaAutoCollect(Boolean chaAutoColl) {
          chaAutoCollect = chaAutoColl ;
      }
      
        /**
         * Gets chaAutoCollect
         * @return chaAutoCollect
         */
        public static Boolean isChaAutoCollect () {
            return chaAutoCollect;
        }
        
            
   /**
    * Sets dbUtlRuntimeDone flag
    * @param done
    */
    public static synchronized void setDbUtlRuntimeDone(boolean done) {
        // This pair and the profile pair below synchronize on the class lock, while the public
        // fields themselves can still be read without it.
        dbUtlRuntimeDone = done;
    }
    
      /**
       * Gets dbUtlRuntimeDone flag
       * @return dbUtlRuntimeDone
       */
      public static synchronized boolean isDbUtlRuntimeDone() {
          return dbUtlRuntimeDone;
      }
      
   /**
    * Sets dbUtlProfileDone flag
    * @param done
    */
    public static synchronized void setDbUtlProfileDone(boolean done) {
        Global.dbUtlProfileDone = done;
    }
    
      /**
       * Gets dbUtlProfileDone flag
       * @return dbUtlProfileDone
       */
      public static synchronized boolean isDbUtlProfileDone() {
          return dbUtlProfileDone;
      }
      

	/**
	 * Sets current persistent collection ID
	 * 
	 * @param collId
	 */
	public synchronized static void setCriticalEventsID(String collId) {
	    // Every change is logged. getCriticalEventsID calls this method while already holding the
	    // same lock, which Java monitors allow because they are re-entrant.
	    TFACLogger.scanlogger.info("Setting CriticalEventsID: "+collId);
	    criticalEventsID = collId;
	}
	
	/**
	 * Gets CriticalEventsID; if it is empty, first sets it to a new collection ID
	 * 
	 */
	public synchronized static String getCriticalEventsID () {
	    // Only the empty string triggers a new ID. A null stored through setCriticalEventsID makes
	    // length() throw NullPointerException here.
	    if (criticalEventsID.length() == 0) {
	        TFACLogger.scanlogger.info("Setting CriticalEventsID in getCriticalEventsID ");
	        setCriticalEventsID(Utilities.getCollectionLogId()); 
	    }
	    return criticalEventsID;
	}
	
	
   /**
    * Gets the delay for TFA DbUtl Purge Thread DB purge
    * @return tfaDbUtlPurgeThreadDelay
    */
    public static int getTfaDbUtlPurgeThreadDelay() {
        // Returns 60 until setTfaDbUtlPurgeThreadDelay runs.
        return tfaDbUtlPurgeThreadDelay;
    }
    
   /**
    * Sets the delay for TFA DbUtl Purge Thread DB purge
    * @param delay
    */
    public static void setTfaDbUtlPurgeThreadDelay(int delay) {
        tfaDbUtlPurgeThreadDelay = delay;
    }

   /**
    * Gets the cycle time for the TFA DbUtl CRS Profile thread
    */
    public static int getTfaDbUtlCrsProfileCycle() {
        return tfaDbUtlCrsProfileCycle;
    }
    
   /**
    * Sets the cycle time for the TFA DbUtl CRS Profile thread
    */
    public static void setTfaDbUtlCrsProfileCycle(int time) {
        tfaDbUtlCrsProfileCycle = time;
    }
    
   /**
    * Gets the boolean value for tfaDbUtlCrsProfileRan
    */
    public static synchronized boolean getTfaDbUtlCrsProfileRan() {
        return tfaDbUtlCrsProfileRan;
    }
    
   /**
    * Sets the boolean value for tfaDbUtlCrsProfileRan
    */
    public static synchronized void setTfaDbUtlCrsProfileRan(boolean ran) {
        tfaDbUtlCrsProfileRan = ran;
    }
    
   /**
    * Gets the boolean value for tfaDbUtlCrsRuntimeRan
    */
    public static synchronized boolean getTfaDbUtlCrsRuntimeRan() {
        return tfaDbUtlCrsRuntimeRan;
    }
    
   /**
    * Sets the boolean value for tfaDbUtlCrsRuntimeRan
    */
    public static synchronized void setTfaDbUtlCrsRuntimeRan(boolean ran) {
        tfaDbUtlCrsRuntimeRan = ran;
    }

   /**
    * Gets the tfaDbUtlCrsProfileDelay for tfaDbUtlCrsProfileThread
    */
    public static int getTfaDbUtlCrsProfileDelay() {
        // Returns 720, or 10 when the first static block selected the ATP value, until the setter
        // below replaces it.
        return tfaDbUtlCrsProfileDelay;
    }
    
   /**
    * Sets the tfaDbUtlCrsProfileDelay for tfaDbUtlCrsProfileThread
    */
    public static void setTfaDbUtlCrsProfileDelay(int delay) {
        tfaDbUtlCrsProfileDelay = delay;
    }

   /**
    * Gets the DiskThreshold value
    */
    public static int getDiskThreshold() {
        // The disk threshold defaults to 90 and its sample count to 1, the smallest sample count
        // among the resource checks here.
        return diskThreshold;
    }
    
   /**
    * Sets the DiskThreshold value
    */
    public static void setDiskThreshold(int val) {
        diskThreshold = val;
    }

   /**
    * Gets the Disk Samples threshold value
    */
    public static int getDiskSamples() {
        // The setters for these thresholds and samples store any int without bounds, so 0 or a
        // negative value is kept as given.
        return diskSamples;
    }
    
   /**
    * Sets the Disk Samples threshold value
    */
    public static void setDiskSamples(int val) {
        diskSamples = val;
    }
    
   /**
    * Gets the memoryUtlThreshold value
    */
    public static int getMemoryUtlThreshold() {
        return memoryUtlThreshold;
    }
    
   /**
    * Sets the memoryUtlThreshold value
    */
    public static void setMemoryUtlThreshold(int val) {
        memoryUtlThreshold = val;
    }

   /**
    * Gets the memoryUtlSamples value
    */
    public static int getMemoryUtlSamples() {
        return memoryUtlSamples;
    }
    
   /**
    * Sets the memoryUtlSamples value
    */
    public static void setMemoryUtlSamples(int val) {
        memoryUtlSamples = val;
    }

   /**
    * Gets the cpuUsrThreshold value
    */
    public static int getCpuUsrThreshold() {
        return cpuUsrThreshold;
    }
    
   /**
    * Sets the cpuUsrThreshold value
    */
    public static void setCpuUsrThreshold(int val) {
        cpuUsrThreshold = val;
    }

   /**
    * Gets the cpuUsrSamples value
    */
    public static int getCpuUsrSamples() {
        return cpuUsrSamples;
    }
    
   /**
    * Sets the cpuUsrSamples value
    */
    public static void setCpuUsrSamples(int val) {
        cpuUsrSamples = val;
    }

   /**
    * Gets the cpuSysSamples value
    */
    public static int getCpuSysSamples() {
        // The cpuSys and cpuIo sample counts both default to 30, far above the other CPU checks,
        // which default to 2.
        return cpuSysSamples;
    }
    
   /**
    * Sets the cpuSysSamples value
    */
    public static void setCpuSysSamples(int val) {
        cpuSysSamples = val;
    }

   /**
    * Gets the cpuSysThreshold value
    */
    public static int getCpuSysThreshold() {
        return cpuSysThreshold;
    }
    
   /**
    * Sets the cpuSysThreshold value
    */
    public static void setCpuSysThreshold(int val) {
        cpuSysThreshold = val;
    }

   /**
    * Gets the cpuIoThreshold value
    */
    public static int getCpuIoThreshold() {
        return cpuIoThreshold;
    }
    
   /**
    * Sets the cpuIoThreshold value
    */
    public static void setCpuIoThreshold(int val) {
        cpuIoThreshold = val;
    }

   /**
    * Gets the cpuIoSamples value
    */
    public static int getCpuIoSamples() {
        return cpuIoSamples;
    }
    
   /**
    * Sets the cpuIoSamples value
    */
    public static void setCpuIoSamples(int val) {
        cpuIoSamples = val;
    }
    
   /**
    * Gets the cpuIdleThreshold value
    */
    public static int getCpuIdleThreshold() {
        return cpuIdleThreshold;
    }
    
   /**
    * Sets the cpuIdleThreshold value
    */
    public static void setCpuIdleThreshold(int val) {
        cpuIdleThreshold = val;
    }

   /**
    * Gets the cpuIdleSamples value
    */
    public static int getCpuIdleSamples() {
        return cpuIdleSamples;
    }
    
   /**
    * Sets the cpuIdleSamples value
    */
    public static void setCpuIdleSamples(int val) {
        cpuIdleSamples = val;
    }

   /**
    * Gets the cpuUtlThreshold value
    */
    public static int getCpuUtlThreshold() {
        return cpuUtlThreshold;
    }
    
   /**
    * Sets the cpuUtlThreshold value
    */
    public static void setCpuUtlThreshold(int val) {
        cpuUtlThreshold = val;
    }

   /**
    * Gets the cpuUtlSamples value
    */
    public static int getCpuUtlSamples() {
        return cpuUtlSamples;
    }
    
   /**
    * Sets the cpuUtlSamples value
    */
    public static void setCpuUtlSamples(int val) {
        cpuUtlSamples = val;
    }

   /**
    * Gets the memFreeThreshold value
    */
    public static int getMemFreeThreshold() {
        return memFreeThreshold;
    }
    
   /**
    * Sets the memFreeThreshold value
    */
    public static void setMemFreeThreshold(int val) {
        memFreeThreshold = val;
    }

   /**
    * Gets the memFreeSamples value
    */
    public static int getMemFreeSamples() {
        return memFreeSamples;
    }
    
   /**
    * Sets the memFreeSamples value
    */
    public static void setMemFreeSamples(int val) {
        memFreeSamples = val;
    }

   /**
    * Gets the memSwapTtlThreshold value
    */
    public static int getMemSwapTtlThreshold() {
        return memSwapTtlThreshold;
    }
    
   /**
    * Sets the memSwapTtlThreshold value
    */
    public static void setMemSwapTtlThreshold(int val) {
        memSwapTtlThreshold = val;
    }

   /**
    * Gets the memSwapTtlSamples value
    */
    public static int getMemSwapTtlSamples() {
        return memSwapTtlSamples;
    }
    
   /**
    * Sets the memSwapTtlSamples value
    */
    public static void setMemSwapTtlSamples(int val) {
        memSwapTtlSamples = val;
    }

   /**
    * Gets the memSwapFreeThreshold value
    */
    public static int getMemSwapFreeThreshold() {
        return memSwapFreeThreshold;
    }
    
   /**
    * Sets the memSwapFreeThreshold value
    */
    public static void setMemSwapFreeThreshold(int val) {
        memSwapFreeThreshold = val;
    }

   /**
    * Gets the memSwapFreeSamples value
    */
    public static int getMemSwapFreeSamples() {
        return memSwapFreeSamples;
    }
    
   /**
    * Sets the memSwapFreeSamples value
    */
    public static void setMemSwapFreeSamples(int val) {
        memSwapFreeSamples = val;
    }
    
   /**
    * Gets the memSwapUtlThreshold value
    */
    public static int getMemSwapUtlThreshold() {
        return memSwapUtlThreshold;
    }
    
   /**
    * Sets the memSwapUtlThreshold value
    */
    public static void setMemSwapUtlThreshold(int val) {
        memSwapUtlThreshold = val;
    }

   /**
    * Gets the memSwapUtlSamples value
    */
    public static int getMemSwapUtlSamples() {
        return memSwapUtlSamples;
    }
    
   /**
    * Sets the memSwapUtlSamples value
    */
    public static void setMemSwapUtlSamples(int val) {
        memSwapUtlSamples = val;
    }

   /**
    * Gets the cdbBackupStatus value
    */
    public static int getCdbBackupStatus() {
        // The cdb backup status and samples default to 1, the same as the arc backup values
        // further down.
        return cdbBackupStatus;
    }
    
   /**
    * Sets the cdbBackupStatus value
    */
    public static void setCdbBackupStatus(int val) {
        cdbBackupStatus = val;
    }

   /**
    * Gets the cdbBackupSamples value
    */
    public static int getCdbBackupSamples() {
        return cdbBackupSamples;
    }
    
   /**
    * Sets the cdbBackupSamples value
    */
    public static void setCdbBackupSamples(int val) {
        cdbBackupSamples = val;
    }

   /**
    * Gets the cdbBackupMissing value
    */
    public static int getCdbBackupMissing() {
        return cdbBackupMissing;
    }
    
   /**
    * Sets the cdbBackupMissing value
    */
    public static void setCdbBackupMissing(int val) {
        cdbBackupMissing = val;
    }

   /**
    * Gets the cdbBackupMissingSamples value
    */
    public static int getCdbBackupMissingSamples() {
        // Defaults to 120, the largest sample count in the class.
        return cdbBackupMissingSamples;
    }
    
   /**
    * Sets the cdbBackupMissingSamples value
    */
    public static void setCdbBackupMissingSamples(int val) {
        cdbBackupMissingSamples = val;
    }

   /**
    * Gets the arcBackupStatus value
    */
    public static int getArcBackupStatus() {
        return arcBackupStatus;
    }
    
   /**
    * Sets the arcBackupStatus value
    */
    public static void setArcBackupStatus(int val) {
        arcBackupStatus = val;
    }

   /**
    * Gets the arcBackupSamples value
    */
    public static int getArcBackupSamples() {
        return arcBackupSamples;
    }
    
   /**
    * Sets the arcBackupSamples value
    */
    public static void setArcBackupSamples(int val) {
        arcBackupSamples = val;
    }

   /**
    * Gets the arcBackupMissing value
    */
    public static int getArcBackupMissing() {
        return arcBackupMissing;
    }
    
   /**
    * Sets the arcBackupMissing value
    */
    public static void setArcBackupMissing(int val) {
        arcBackupMissing = val;
    }

   /**
    * Gets the arcBackupMissingSamples value
    */
    public static int getArcBackupMissingSamples() {
        // Defaults to 20, compared with 120 for the cdb equivalent.
        return arcBackupMissingSamples;
    }
    
   /**
    * Sets the arcBackupMissingSamples value
    */
    public static void setArcBackupMissingSamples(int val) {
        arcBackupMissingSamples = val;
    }
    
   /**
    * Gets the dgUsedPctThreshold value
    */
    public static int getDgUsedPctThreshold() {
        // No setter exists and the field is private, so this returns its initializer value of 90
        // unless another method in this class assigns it.
        return dgUsedPctThreshold;
    }
    
   /**
    * Gets the crsTimeThreshold value
    */
    public static int getCrsTimeThreshold() {
        // Like dgUsedPctThreshold, this has only a getter, so it returns the initial value of 3.
        return crsTimeThreshold;
    }
    
}

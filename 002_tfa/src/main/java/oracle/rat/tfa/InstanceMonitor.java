/*
 * Polls the list of running Oracle instances every 30 seconds while the rtscan flag is on and
 * compares it with the sorted list from the previous pass. It keeps the DriverClassMT tailing
 * threads in Global.alertLogThreadMap in step with that list: threads of vanished instances are
 * interrupted and removed, new instances trigger addNewTailingThreads, and a stopped scanner is
 * restarted by storing a startrtscan Action. The static instances list is the shared state; run
 * replaces it each pass, and getMissingScanFiles, checkScanFilesIntegrity and the inner searcher
 * all read it. When instances lack tailing threads or, on Linux, a dia0 trace file shows a new
 * diagnostic destination, run starts a MissingScanFilesSearcher that re-runs inventory and
 * rediscovery and, in full mode, adds instances still without scan files to ignoreInstances.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Runs as its own thread; run's loop ends when stopThread is called, when the thread is
 * interrupted during a wait, or when the rtscan flag turns false.
 */
public class InstanceMonitor extends Thread {

	/**
	 * Loop flag for run, checked at the top of each pass; set by stopThread and by an interrupt
	 * caught in run.
	 */
	private boolean stopThread =false;
	
	/**
	 * Sorted instance names seen on the last pass, static so getMissingScanFiles and the searcher
	 * read the list run maintains. run swaps in new list objects instead of editing the current
	 * one in place.
	 */
	public static List<String> instances = new ArrayList();
	/**
	 * Instances whose scan files a full-mode searcher could not find;
	 * instancesAndTailingThreadsMatch skips them. Synchronized because the searcher thread adds to
	 * it while run reads it.
	 */
	public static Set<String> ignoreInstances = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * The searcher last started by run; its isAlive state decides whether a new search may begin.
	 */
	MissingScanFilesSearcher missingScanFilesSearcher=null;

        // minutes without alert log updates before the diagnostic_dest is checked for a change
        private final int DIAG_DEST_CHANGE_POLICY = 30;

        // this value represents THE FREQ in minutes of checking scan file integrity
        private final int CHECK_SCAN_FILE_INTEGRITY_FREQ = 10;


	/**
	 * Registers this thread with HsJvmHeapDumper before it is started.
	 */
	public InstanceMonitor(){
            HsJvmHeapDumper.installDumper(this);
	}
	
	
	// Check for instance failures (mainly startup and shutdown)
	public void run() {
            
            this.setName("InstanceMonitor");
            // The missing-thread check may only run once the clock passes nextCheck, five minutes
            // after run starts; nextCheck is never moved later, so after that the check may run on
            // every pass where the list is unchanged.
            Calendar calAlert = Calendar.getInstance();
            calAlert.add(Calendar.MINUTE,5);
            Date nextCheck = calAlert.getTime();

            // The integrity check is first due CHECK_SCAN_FILE_INTEGRITY_FREQ (10) minutes after
            // start and is rescheduled 10 minutes ahead each time it runs.
            Calendar calIntegrity = Calendar.getInstance();
            calIntegrity.add(Calendar.MINUTE,CHECK_SCAN_FILE_INTEGRITY_FREQ);
            Date nextIntegrityCheck = calIntegrity.getTime();

            // True while a searcher started by this loop may still be running; while set, the
            // missing-thread handling and the integrity check are skipped. It is cleared only in
            // the nextCheck block, once the searcher is no longer alive.
            boolean scanMissingSearchStarted=false;
            // Only while rtscan is on; turning it off ends the thread after the current pass and
            // its wait.
            while(!stopThread && Global.kvBool.get("rtscan")) {
		List<String> instList = null;
                try{
                    // Fetched fresh each pass; size() is called on it, so it must not be null.
                    instList = Utilities.getOracleInstanceList(Properties.isWindows());
                    // Sort the list so that it can be compared element by element with the previous one
		  
                    if (instList.size() != 0)
                        Collections.sort(instList);
			
                    // An empty previous list (first pass, or no instances last time) goes to the
                    // else branch, which only requests a scanner restart when instances now exist.
                    if (instances.size() != 0){
                        // Sorted as a copy, so a searcher iterating the shared list is not disturbed.
                        instances = new ArrayList<String>(instances);
                        Collections.sort(instances);
	   			
                        // Both lists are sorted, so equals is true only when they hold the same
                        // names with the same counts.
                        if (!instances.equals(instList)){
				
                            // New instance or removed instance - add it to the tailing thread
                            if (Global.isRtScanRunning()) {
					
                                boolean newInstanceAdded=false;
                                // Merge walk over the two sorted lists, i over the old and j over
                                // the new. Example: old [A,C,D], new [A,B,D]: A equals A
                                // (i=1,j=1); C sorts after B, so B is new (j=2); C sorts before D,
                                // so C has stopped (i=2); D equals D and the walk ends.
                                int i=0,j=0;
                                while (i<instances.size() && j<instList.size()){
                                    if (instances.get(i).compareTo(instList.get(j)) == 0){
                                        // this instance has not changed carry on continuing to check on the other elements
                                        i++;
                                        j++;
                                        continue;
                                    } 
                                                
                                    // The old name sorts before the current new name, so it is
                                    // absent from the new list; its tailing thread, if present and
                                    // alive, is interrupted and dropped from the map.
                                    if (instances.get(i).compareTo(instList.get(j)) < 0){
                                        // this the case where the instance is stopped
                                        // remove the thread and continue going
                                        String inst=instances.get(i);
                                        Thread t = Global.alertLogThreadMap.get(inst);
                                        if (t != null && t.isAlive()){
                                            TFACLogger.logger.info("Stopping Thread : "+ t.getName() + " as instance "+inst+ " is not running" );
                                            DriverClassMT dc = (DriverClassMT) t;
                                            dc.interruptRTScan();
                                            Global.alertLogThreadMap.remove(inst);
                                        } 
                                        i++;
                                        continue;
                                    } 
                                                
                                    // The new name sorts before the current old one, so it is
                                    // absent from the old list; it is only flagged here, as
                                    // threads for new instances are added once after the walk.
                                    if (instances.get(i).compareTo(instList.get(j)) > 0){
                                        // this is the case where a new instance is added
                                        newInstanceAdded=true;
                                        j++;
                                        continue;
                                    }
					    	
                                }
                                // Now check for all the rest after the advance
                                if(i<instances.size()) {
                                    for (; i <instances.size(); i++){
                                        String inst=instances.get(i);
                                        Thread t = Global.alertLogThreadMap.get(inst);
                                        // if the thread is alive stop and remove it from the hashmap
                                        if (t != null && t.isAlive()) {
                                            // found tailing thread that is not running
                                            TFACLogger.logger.info("Stopping thread: "+ t.getName() + "as instance " + inst+ " is not running");
                                            DriverClassMT dc = (DriverClassMT) t;
                                            dc.interruptRTScan();
                                            Global.alertLogThreadMap.remove(inst);
                                        }
                                    }
                                }
                                // remaining or skipped elements of the new list are new instances
                                if (j<instList.size() || newInstanceAdded) {
                                    TFACLogger.logger.info("New instance(s) has/have been discovered adding new threads");
                                    // set the instances to instList before calling
                                    instances = instList;
                                    Global.rtScanThread.addNewTailingThreads();
                                }
                            } else {
                                // Scanner not running: instead of adding threads, a startrtscan
                                // Action naming this host is stored.
                                String hostname = new Host().getHostname().trim();
                                TFACLogger.logger.info("InstanceMonitor restarting scanner: ");
                                new Action("startrtscan", hostname, "InstanceMonitor", "").store();
                            }
                        } else {
                            // Instance list unchanged: make sure every instance has a tailing thread
                            Calendar now = Calendar.getInstance();
                            // Only after the five-minute start delay; from then on this block runs
                            // on each pass with an unchanged list.
                            if (now.getTime().after(nextCheck)){
                                // Clears the started flag when no searcher exists or the last one
                                // has finished, so a new search may start.
                                if (missingScanFilesSearcher == null || !missingScanFilesSearcher.isAlive()) {
                                    scanMissingSearchStarted=false;
                                }
                                if(!instancesAndTailingThreadsMatch() && !scanMissingSearchStarted){
                                                    
                                    Set<String> keySet = new HashSet<String>();
                                    String rtTail = "";
                                    String ignored = "";
                                    // Builds comma-joined lists of ignored instances and of
                                    // instances that have a map entry, for the error log line
                                    // below.
                                    for(String instance :instances){
                                        if(ignoreInstances.contains(instance)){
                                            ignored += instance+", ";
                                        }
                                        if (Global.alertLogThreadMap.containsKey(instance)){
                                            rtTail+=instance+", ";
                                        }
                                    }
                                    TFACLogger.alertlogger.error("Missing Tailing Threads - IgnoreInstances: ["+ignored+ "] Tailing threads: [" +rtTail+"] instances: "+instances.toString());
                                    // getMissingScanFiles builds a HashMap, so the cast holds.
                                    // Instances lacking a thread but already having a scan file
                                    // are not in it, so no searcher starts for them.
                                    HashMap<String,String> scanMissingInstances = (HashMap<String, String>) getMissingScanFiles();
                                    if(!scanMissingInstances.isEmpty()){
                                        TFACLogger.alertlogger.info("Starting MissingScanFilesSearcher thread for instances: "+scanMissingInstances.keySet().toString());

                                            // The map holds instance name to relative trace
                                            // directory, for example db1 to db1/trace, or
                                            // crs/trace for CRS-SCAN.
                                            missingScanFilesSearcher = new MissingScanFilesSearcher(scanMissingInstances);
                                            missingScanFilesSearcher.start();
                                            scanMissingSearchStarted = true;
                                    }
                                }
                            }
                            // Skipped while a searcher runs; otherwise the first instance without
                            // a map entry causes a single addNewTailingThreads call, or a stopped
                            // scanner is restarted.
                            if(!scanMissingSearchStarted){
                                if (Global.isRtScanRunning()) {
					
                                    for(String instance :instances){
                                        if (!Global.alertLogThreadMap.containsKey(instance)) {
                                            // found new instance
                                            Global.rtScanThread.addNewTailingThreads();
                                            break;
                                        }
                                    }
                                } else {
                                    String hostname = new Host().getHostname().trim();
                                    TFACLogger.logger.info("InstanceMonitor restarting scanner: ");
                                    new Action("startrtscan", hostname, "InstanceMonitor", "").store();
                                }
                            }
                        }
                    }else {
                        // Previous list was empty: nothing is compared, and a restart is requested
                        // only when instances exist now and the scanner is down.
                        if (instList.size() > 0 && !Global.isRtScanRunning()){
                            String hostname = new Host().getHostname().trim();
                            TFACLogger.logger.info("InstanceMonitor restarting scanner: ");
                            new Action("startrtscan", hostname, "InstanceMonitor", "").store();
                        } 
                    }

                    //Update the instances list after discovering all instances at this point
                    instances = instList;
                    TFACLogger.logger.debug("Instance List : " + instances.toString());
                    // check if it is time to check for scan files integrity
                    if(Properties.isLinux()){
                        if(!scanMissingSearchStarted){
                            Calendar now = Calendar.getInstance();
                            if (now.getTime().after(nextIntegrityCheck)){
                                // set a new nextIntegrityCheck date in X minutes from now
                                Calendar calNewNextIntegrityCheck = Calendar.getInstance();
                                calNewNextIntegrityCheck.add(Calendar.MINUTE,CHECK_SCAN_FILE_INTEGRITY_FREQ);
                                nextIntegrityCheck = calNewNextIntegrityCheck.getTime();

                                // Instances whose dia0 trace file now lies under a different,
                                // existing trace directory; their tailing threads were already
                                // interrupted inside checkScanFilesIntegrity.
                                HashMap<String,String> checkIntegrityInstances = (HashMap<String,String>) checkScanFilesIntegrity();
                                if(!checkIntegrityInstances.isEmpty()){
                                    TFACLogger.alertlogger.info("Starting MissingScanFilesSearcher thread, diagnostic_dest has changed for instances: "+checkIntegrityInstances.keySet().toString());
                                    missingScanFilesSearcher = new MissingScanFilesSearcher(checkIntegrityInstances);
                                    // only-rediscover skips the directories-file lookup, the
                                    // inventory and the ignore step, running only the rediscovery
                                    // phase.
                                    missingScanFilesSearcher.setMode("only-rediscover");
                                    missingScanFilesSearcher.start();
                                    scanMissingSearchStarted = true;
                                }                                  
                            }
                        }
                    }
                    TFACLogger.logger.debug("InstanceMonitor wait begins");
                    // wait needs this object's monitor; stopThread's notifyAll wakes it early, so
                    // shutdown need not wait the full 30 seconds.
                    synchronized (this) {
                        wait(30*1000);
                    }
                    TFACLogger.logger.debug("InstanceMonitor wait ends");
                } catch(InterruptedException e){
                    // An interrupt while waiting ends the loop.
                    stopThread = true;
                } catch(Exception e){
                    // Any other failure in a pass is printed and the loop goes on to the next
                    // pass.
                    e.printStackTrace();
                    // The pause is kept after a failed pass too, so a failing step is not retried at once.
                    try {
                        synchronized (this) {
                            wait(30*1000);
                        }
                    } catch(InterruptedException ie){
                        stopThread = true;
                    }
                }
            } 
		
            TFACLogger.alertlogger.info("Thread Completed");
        }

	/**
	 * True when each non-ignored instance has an entry in alertLogThreadMap, and true for an empty
	 * list. Only presence in the map is checked, not whether the thread is alive.
	 */
	private boolean instancesAndTailingThreadsMatch() {
		for (String instance : instances){
			if(!ignoreInstances.contains(instance))
				if (!Global.alertLogThreadMap.containsKey(instance))
					return false;
		}
		return true;
	}

	/**
	 * Maps each instance in the shared list with no entry in ScanFileEntity.getScannedFiles to its
	 * relative trace directory: crs/trace for CRS-SCAN, matched ignoring case, otherwise
	 * <instance>/trace. run and the searcher call it after each phase to see what is still
	 * missing.
	 */
	public static Map<String,String> getMissingScanFiles() {
		HashMap<String, String> missingScanFileInstances = new HashMap<String,String>();
		Map<String, ScanFileEntity> scannedFiles = ScanFileEntity.getScannedFiles();
		for(String instance : instances){
			if (!scannedFiles.containsKey(instance)){
				String traceDir = "";
				if (instance.equalsIgnoreCase("CRS-SCAN"))
					traceDir = "crs"+File.separator+"trace";
				else 
					traceDir = instance+File.separator+"trace";
				missingScanFileInstances.put(instance,traceDir);
			}
		}
		return missingScanFileInstances;
	}

	/**
	 * Synchronized so that notifyAll holds the monitor run waits on.
	 */
	public synchronized void stopThread() {
		stopThread = true;
		this.notifyAll();
	}

     /**
      * For each instance other than CRS-SCAN with a live tailing thread whose tailed file exists
      * but is older than the cutoff, finds the trace file the instance's dia0 process has open and
      * compares the two paths up to <instance>/trace. On a difference it records the instance with
      * a fixed value and interrupts its tailing thread.
      */
     private  Map<String,String> checkScanFilesIntegrity() {

        HashMap<String,String> changedInstances = new HashMap();
        Calendar cal= Calendar.getInstance();
        // The cutoff is now minus DIAG_DEST_CHANGE_POLICY (30) minutes: a file untouched for 45
        // minutes is older and gets checked, one written 20 minutes ago is skipped.
        cal.add(Calendar.MINUTE, -DIAG_DEST_CHANGE_POLICY);

         for(String instance:instances){
             if(Global.alertLogThreadMap.containsKey(instance) && !instance.equals("CRS-SCAN")){
                 DriverClassMT mt= (DriverClassMT) Global.alertLogThreadMap.get(instance);
                 if(mt!=null && mt.isAlive()) {
                     String oldFileName = mt.getFileEntity().getFileName();
                     File oldFile = new File(oldFileName);
                     // A tailed file that no longer exists skips the instance.
                     if(oldFile.exists() && cal.getTime().getTime() > oldFile.lastModified()) {

                         String traceDirectory=instance + File.separator + "trace";

                         String PS_CMD=HandlersUtil.getCommandLocation("ps");
                         String GREP_CMD= HandlersUtil.getCommandLocation("grep");
                         String AWK_CMD=HandlersUtil.getCommandLocation("awk");
                         String SH_CMD=HandlersUtil.getCommandLocation("sh");
                         String LSOF_CMD=HandlersUtil.getCommandLocation("lsof");

                         // Get the dia0 PID of the instance from ps
                         String ps_cmd= PS_CMD+" -fe | "+GREP_CMD+" dia0_"+instance+" | "+GREP_CMD+" -v grep";

                         // got the PID from running ps_cmd call it dia0_pid
                         String pid="";
                         // The ps pipeline runs through sh -c with a 2-second limit and its output
                         // is split into lines.
                         String[] pidOutput= ExecUtil.execCommand(
                                 new String[] {SH_CMD, "-c",ps_cmd},2, TimeUnit.SECONDS ).trim().split("\n");

                         for(String out: pidOutput){
                             // Whitespace is collapsed and the line split into fields; in ps -fe
                             // output field 1 is the PID and the last field is the command, which
                             // must end with dia0_<instance>.
                             String[] outputSpaceNormalized=out.replaceAll("\\s+"," ").split(" ");
                             // sanity check that the length is > 2  and last element ends with dia0_instance
                             if( outputSpaceNormalized.length>2 &&  outputSpaceNormalized[outputSpaceNormalized.length-1].endsWith("dia0_"+instance)){
                                 pid = outputSpaceNormalized[1].trim();
                                 break;
                             }
                         }
                         TFACLogger.logger.debug("Instance: "+instance+ " pid: "+pid +" cmd: "+ps_cmd);

                         // No matching dia0 process: the instance is skipped this round.
                         if(pid.isEmpty()){
                            TFACLogger.logger.debug("Unable to determine diagnostic_dest due to dia0 is not running for instance: "+instance);
                            continue;
                         }

                         // COMPOSE NEXT COMMAND TO RUN
                         String traceFileString="trace"+File.separator+instance+"_dia0_"+pid;

                         // lsof lists the PID's open files; the greps keep lines containing
                         // trace/<instance>_dia0_<pid> and trc, and awk prints each line's last
                         // field, the path.
                         String findTraceFile =  LSOF_CMD+" -p "+ pid +" | " +
                                        GREP_CMD+" "+ traceFileString+" | "+
                                        GREP_CMD+" trc | "+
                                        AWK_CMD+" '{print $NF}'";

                         // got the open trace file
                         String tracePath= ExecUtil.execCommand(
                                 new String[] {SH_CMD, "-c",findTraceFile}, 4, TimeUnit.SECONDS).trim();
                         // several matching files may be open, keep only the first one
                         if(tracePath.contains("\n")){
                             tracePath=tracePath.split("\n")[0].trim();
                         }

                         TFACLogger.logger.debug("Instance: "+instance+" traceDir: "+tracePath +" cmd: "+findTraceFile);

                         // No open dia0 trace file: the instance is skipped this round.
                         if(tracePath.isEmpty()){
                             TFACLogger.logger.debug("Unable to determine diagnostic_dest due to dia0  trace file is not open for instance: "+instance);
                             continue;
                         }

                         // cut both paths right after <instance>/trace to compare the diagnostic destinations

                         String oldTrace=oldFileName.substring(0,oldFileName.lastIndexOf(traceDirectory)+traceDirectory.length());

                         // Example for db1: /base/diag/rdbms/x/db1/trace/db1_alert.log is cut to
                         // /base/diag/rdbms/x/db1/trace. If traceDirectory does not occur,
                         // lastIndexOf gives -1 and the cut keeps traceDirectory.length() minus
                         // one characters.
                         String newTrace=tracePath.substring(0,tracePath.lastIndexOf(traceDirectory)+traceDirectory.length());

                         TFACLogger.logger.debug("Oldtrace: "+oldTrace+" newTrace: "+ newTrace);

                         // A change counts only when the new trace directory exists; the tailing
                         // thread is then stopped through interruptRTScan.
                         if(!oldTrace.equals(newTrace) && new File(newTrace).exists()) {
                            TFACLogger.alertlogger.info("New diagnostic_dest discovered: "+newTrace+" for instance: "+instance);
                            changedInstances.put(instance,"<T>");
                            mt.interruptRTScan();
                         }else{
                            TFACLogger.logger.debug("Diagnostic_dest is the same for instance: "+instance+
                                               " even when alert log has not been modified in last "+DIAG_DEST_CHANGE_POLICY+" min");
                         }
                     }
                 }
             }
         }
        return changedInstances;
    }

        /*** INNER CLASS ***/

        public  class MissingScanFilesSearcher extends Thread {

            /**
             * Instance name to relative trace directory, as built by getMissingScanFiles; replaced
             * by the still-missing result after each phase of run.
             */
            private  HashMap<String, String> missingInstances;
            // by default we set mode to full
            private String mode="full";
            public MissingScanFilesSearcher(HashMap<String, String> missingInstances){
                HsJvmHeapDumper.installDumper(this);
                this.missingInstances = missingInstances;
            }

            /**
             * Reads Properties.tfaDirectoriesFile and, for lines containing DIAGDEST split on %,
             * turns field 1 into an instance name: any CRS component gives CRS-SCAN, ASM|<inst>
             * its second part, RDBMS|<x>|<inst> its third. Only instances in the given map are
             * kept, and only when the destination ends with that instance's trace path and exists.
             * A read failure is logged and whatever was gathered so far is returned.
             */
            public HashMap<String, String> getDiagDestForInstances(HashMap<String, String> instanceDirectoryPathMap) {

                HashMap<String,String> instanceDiagDest = new HashMap<String, String>();
                BufferedReader br = null;
                String sCurrentLine;
                try{
                    TFACLogger.logger.debug("Reading Directories File: " + Properties.tfaDirectoriesFile);
                    br = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
                    String oldComponent ="";
                    String diagDest="";
                    while ((sCurrentLine = br.readLine()) != null) {
                        if(sCurrentLine.contains("DIAGDEST")){
                            String[] parts=sCurrentLine.split("%");
                            String instance="";
                            String component ="";
                            String newComponent="";
                            if(parts.length>=3){
                                newComponent=parts[1];
                                // Everything after the first '=' of field 2; with no '=' indexOf
                                // is -1 and the whole field is kept.
                                diagDest=parts[2].substring(parts[2].indexOf("=")+1);
                                String [] componentParts;
                                if(newComponent.startsWith("CRS")){
                                    instance="CRS-SCAN";
                                }else if(newComponent.startsWith("ASM")){
                                    componentParts = newComponent.split("\\|");
                                    if(componentParts.length==2){
                                        instance=componentParts[1];
                                    }
                                }else if(newComponent.startsWith("RDBMS")){
                                    componentParts = newComponent.split("\\|");
                                    if(componentParts.length==3){
                                        instance=componentParts[2];
                                    }
                                }

                                if(instanceDirectoryPathMap.containsKey(instance)){
                                    component=instance;
                                    String path=instanceDirectoryPathMap.get(component);
                                    String crs="crs";
                                    if(component.equals("CRS-SCAN")){
                                        component=crs;
                                    }
                                    // a diag dest ending in the component directory gets the trace subdirectory appended
                                    if(diagDest.endsWith(component)){
                                        diagDest += File.separator + "trace";
                                    }
                                    if(diagDest.endsWith(path) && new File(diagDest).exists()){
                                        // Several lines may match one instance; the directory with
                                        // the later lastModified wins, and continue only skips the
                                        // first-time put below.
                                        if(instanceDiagDest.containsKey(instance)){

                                            File newdd=new File(diagDest);
                                            File olddd=new File(instanceDiagDest.get(instance));
                                            if(newdd.lastModified()>olddd.lastModified()){
                                                TFACLogger.alertlogger.info("TFAC found a more recient diagDest: " +diagDest+ " for instance: "+instance
                                                            +" Discarding old diagdest: "+instanceDiagDest.get(instance));
                                                instanceDiagDest.put(instance,diagDest);
                                            }else {
                                                TFACLogger.alertlogger.info("TFAC - Discarding old diagdest: " +diagDest+ " for instance: "+instance);
                                            }
                                            continue;
                                        }
                                        TFACLogger.alertlogger.info("TFAC found diagDest: " +diagDest+ " for instance: "+instance);
                                        instanceDiagDest.put(instance, diagDest);
                                    }
                                }
                            }
                        }
                    }
                }catch(IOException e1){
                    TFACLogger.logger.error("IOException in reading tfa_directories.txt");
                }
                finally{
                    try{
                        if (null != br){
                            br.close();
                        }
                    }catch (IOException e) {
                        TFACLogger.logger.error("Exception in reading tfa_directories.txt while closing resources: "+e.getMessage());
                    }
                }
                return instanceDiagDest;
            }

            /*** RUN ***/

            public void run() {

                // Runs phases chosen by mode: full does the directories-file lookup and a
                // directory-specific inventory, then rediscovery, then marks what is still missing
                // as ignored; only-rediscover runs only the rediscovery. After each phase
                // missingInstances becomes the set still lacking scan files, and full mode returns
                // early once it is empty.
                Map<String, String> scannedFiles = new HashMap<String, String>();
                if(this.mode.equalsIgnoreCase("full")){

                    HashMap<String, String> instanceDirectoryPathMap = getDiagDestForInstances(missingInstances);
                    // if new instances found we need to discover them
                    if(!instanceDirectoryPathMap.isEmpty()){
                        // when we get to this stage we need to run the TFAInventoryManager with new diag directories
                        // discovered from tfa_directories
                        Set<String> diagDirsSet= new HashSet<String>();
                        // Distinct destination directories, so a directory shared by several
                        // instances is passed to the inventory once.
                        for(String key : instanceDirectoryPathMap.keySet()){
                            diagDirsSet.add(instanceDirectoryPathMap.get(key));
                        }

                        TFACLogger.alertlogger.info("About to run inventory to find ScanFileEnities, for instances: "+instanceDirectoryPathMap.toString());
                        String localhost= new Host().getHostname().trim();
                        Action action=new Action("runinventory", localhost, "InstanceMonitor","dirSpecific");
                        // The inventory runs on its own thread and is joined, so the scan-file
                        // check below sees its results; an interrupt while joining is logged and
                        // the check goes ahead.
                        TFAInventoryManager inventoryManager = new TFAInventoryManager(action,diagDirsSet);
                        Thread inventoryManagerThread = new Thread(inventoryManager,"TFAInventoryManager");
                        inventoryManagerThread.start();
                        try {
                            inventoryManagerThread.join();
                        } catch (InterruptedException e1) {
                            TFACLogger.alertlogger.error("Inventory has been interrupted while trying to get scan file entities back for instances : "+instanceDirectoryPathMap.toString());
                        }

                        // done with the inventory, check which scan files are still missing
                        scannedFiles = InstanceMonitor.getMissingScanFiles();
                        Set<String> foundInstances= new HashSet<String>();
                        // An instance counts as found when it is no longer in the missing result.
                        for(String instance: missingInstances.keySet()){
                            if(!scannedFiles.containsKey(instance)){
                                foundInstances.add(instance);
                            }

                        }

                        TFACLogger.alertlogger.info("After inventory, discovered scan files for instances: "+foundInstances.toString());
                        missingInstances= new HashMap(scannedFiles);
                        TFACLogger.alertlogger.info("Still missing scan file for instances: "+missingInstances.keySet().toString());
                    }

                    if(missingInstances.isEmpty()){
                        return;
                    }
                }
                if(mode.equalsIgnoreCase("full") || mode.equalsIgnoreCase("only-rediscover")){
                    ArrayList<String> instancesToDiscover= new ArrayList<String>(missingInstances.keySet());
                    TFACLogger.alertlogger.info("About to run rediscover to find directories for instances: "+instancesToDiscover.toString());

                    // RediscoveryThread gets the instance names and is joined like the inventory,
                    // so the following check sees its results.
                    RediscoveryThread rdThread = new RediscoveryThread("full");
                    rdThread.setInstancesList(instancesToDiscover);
                    rdThread.start();
                    try {
                        rdThread.join();
                    } catch (InterruptedException e) {
                        TFACLogger.alertlogger.error("Rediscovery has been interrupted while trying to discover directories for instances: "+instancesToDiscover.toString());
                    }
                    // Done with the rediscovery, check which scan files are still missing
                    scannedFiles = InstanceMonitor.getMissingScanFiles();
                    Set<String> foundInstances = new HashSet<String>();
                    for(String instance: missingInstances.keySet()){
                        if(!scannedFiles.containsKey(instance)){
                            foundInstances.add(instance);
                        }
                    }

                    TFACLogger.alertlogger.info("After Rediscovery, discovered scan files for instances: "+foundInstances.toString());
                    missingInstances= new HashMap(scannedFiles);
                    TFACLogger.alertlogger.info("Still missing scan file for instances: "+missingInstances.keySet().toString());
                }

                if(mode.equalsIgnoreCase("full")){
                    // instances whose scan files still could not be found are ignored from now on
                    if(!missingInstances.isEmpty()){
                        // Added to the shared set read by run, so instancesAndTailingThreadsMatch
                        // stops counting them.
                        for(String instance: missingInstances.keySet())
                            ignoreInstances.add(instance);
                        TFACLogger.alertlogger.error("Ignore instances: "+missingInstances.keySet());
                    }
                }
            }
            /**
             * Call before start; run reads mode at each of its phases.
             */
            public void setMode(String mode){this.mode=mode;}
        }
}

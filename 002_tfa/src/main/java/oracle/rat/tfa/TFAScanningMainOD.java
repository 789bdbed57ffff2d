package oracle.rat.tfa;

import java.io.File;
import java.util.Vector;

import oracle.rat.tfa.analysis.DriverClassMT;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.AllSearchStrings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.DumpXml;
import oracle.rat.tfa.xml.ScanFileListXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * This class represents the main method and initial setup for
 * on demand scanner processes. It collects the list of all files to be
 * processed from the scan file list XML and then sets
 * up the multithreaded Driver class.
 */
public class TFAScanningMainOD implements Runnable {
    /**
     * Null when started from main. When set, it is marked complete and stored however run ends.
     */
    private Action callingAction;
    private String srFileDir="";
    /**
     * Checked before each file is handed to a worker and in the final wait loop, so no file is
     * started after a stop request.
     */
    private volatile boolean stopThreads = false;

    /**
     * Creates a scanner that marks the given action complete when done
     *
     * @param action
     */
    public TFAScanningMainOD(Action action) {
        callingAction = action;
    }

    /**
     * Main Constructor, needs a TFA_HOME directory properly setup
     *
     * @param args If empty, c:/tfa_home/ is used.
     *             This is the location of a tfa_home directoy where we will
     *             pick up the tfa.properties file.
     */
    public TFAScanningMainOD(String[] args) {
        //Check if TFA_HOME dir is passed in, if not put the default in there
        if ( args.length == 0 ) {
            srFileDir = "C:/tfa_home/";               // default loc
        }
        else {
            // The TFA home is the second argument and args[0] is not read. A single argument
            // throws ArrayIndexOutOfBoundsException.
            srFileDir = args[1];
        }
        // Create or get the Properties
        Properties.getInstance(srFileDir);
        //Set additional file paths from the resources directory
        Properties.fileTypesXml = Properties.resourcesDir + File.separator + "file_type_patterns.xml";
        Properties.datePatternsXml = Properties.resourcesDir + File.separator + "date_patterns.xml";
        Properties.extensionsFile = Properties.resourcesDir + File.separator + "ignore_extensions.txt";
    }


    /**
     * Scans the listed files with a pool of threads and waits for them to finish
     */
    public void run() {
        // Five worker slots. A null slot has never been used.
        Thread[] threads = new Thread[5];
        try {
            TFACLogger.scanlogger.info("OD SCAN: Start : " + Utilities.getDateTime());
            TFACLogger.scanlogger.debug("OD SCAN: Start : " + Utilities.getDateTime());
            Vector<FileEntity> trcFiles = new Vector<FileEntity>();
            // No date matcher is built, so every worker receives null.
            MatchDates md = null;

            // check for xml
            TFACLogger.scanlogger.debug("About to read files XML");
            // Fills trcFiles. When it returns true, the files come from Global.scanFileList
            // instead and trcFiles is ignored.
            boolean processAll = ScanFileListXMLReader.processXML( trcFiles );
            if ( processAll )
                TFACLogger.scanlogger.debug("Set to do ALL files");
            else
                TFACLogger.scanlogger.debug("Not Set to do ALL files");
            // This return skips DumpXml, but the finally block still marks the calling action
            // complete.
            if ( (! processAll) && (trcFiles.size() == 0) ) {
                TFACLogger.scanlogger.info("SCAN: Exiting due to lack of files to process");
                return;
            }

            TFACLogger.scanlogger.debug("OD SCAN: Loading All Seach Strings");
            AllSearchStrings allSearchStrings = AllSearchStrings.getInstance();
            Vector searchStrings = allSearchStrings.getSearchStrings();
            TFACLogger.scanlogger.debug("OD SCAN: Completed Loading All Seach Strings");
            if ( processAll ) {
                try {
                    for (FileEntity trcFile : Global.scanFileList) {
                        if (stopThreads) break;
                        boolean didThreadAssign = false;
                        boolean trimFile = trcFile.isTrimFile;
                        TFACLogger.scanlogger.debug("Found File in database: " + trcFile.getFileName() + " -- Size: " + trcFile.getFileSize() + " -- Last Modified: " + trcFile.getLastModified().toString() + " -- Lines: " + trcFile.getNumberOfLines());
                        if (trcFile.getType() == null) {
                            TFACLogger.scanlogger.info("File has a null fileType cannot process");
                            continue;
                        }
                            TFACLogger.scanlogger.debug("Check if we want to Scan this file");

                            // Trim files are skipped only in the all-files path. The listed-files
                            // path scans every entry.
                            if (!trimFile) {
                                TFACLogger.scanlogger.info("SCAN: File to process: " + trcFile.getFileName());
                                // Use an empty slot if one is left
                                for (int i = 0; i < threads.length; i++) {
                                    if (threads[i] == null) {
                                        threads[i] = new DriverClassMT(trcFile, searchStrings, md, "OD");
                                        threads[i].start();
                                        TFACLogger.scanlogger.debug("Started New Thread : " + threads[i].getName());
                                        didThreadAssign = true;
                                        break;
                                    }
                                }

                                // Otherwise wait until a thread has finished and reuse its slot
                                while (!didThreadAssign) {
                                    TFACLogger.scanlogger.debug("All threads were started");
                                    for (int i = 0; i < threads.length; i++) {
                                        // Every slot is non-null here because the fill loop found
                                        // none empty.
                                        if (!threads[i].isAlive()) {
                                            TFACLogger.scanlogger.debug("THR: " + i + " is not alive");
                                            threads[i] = new DriverClassMT(trcFile, searchStrings, md, "OD");
                                            threads[i].start();
                                            TFACLogger.scanlogger.debug("Started Again for Thread : " + threads[i].getName());
                                            didThreadAssign = true;
                                            break;
                                        }
                                        else {
                                            TFACLogger.scanlogger.debug("THR: " + i + " was alive");
                                        }
                                    }
                                    if (!didThreadAssign) {
                                        TFACLogger.scanlogger.debug("Sleeping for 5 seconds");
                                        // Sleeps only when no slot came free, so the pool is
                                        // checked again every 5 seconds.
                                        Thread.sleep(5 * 1000);
                                    }
                                }
                            }
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    for (FileEntity trcFile : trcFiles) {
                        if (stopThreads) break;
                        TFACLogger.scanlogger.info("SCAN: File to process: "+trcFile.getFileName());
                        boolean foundEmptyThread = false;
                        // fill up array with threads
                        for (int i = 0; i < threads.length; i++) {
                            if (threads[i] == null) {
                                threads[i] = new DriverClassMT(trcFile, searchStrings, md, "OD");
                                threads[i].start();
                                foundEmptyThread = true;
                                break;
                            }
                        }

                        // see if no NEW threads could be fired off, wait for an old one so we don't loose the data
                        // find an old one and see if its ready
                        while (!foundEmptyThread) {
                            for (int i = 0; i < threads.length; i++) {
                                if (!threads[i].isAlive()) {
                                    threads[i] = new DriverClassMT(trcFile, searchStrings, md, "OD");
                                    threads[i].start();
                                    foundEmptyThread = true;
                                    break;
                                }
                            }

                            // Sleeps even after a slot was reused, so each reuse in this path
                            // waits 5 more seconds.
                            Thread.sleep(5 * 1000);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //Keep cycling all threads and stay in loop until the last one is finished
            boolean stillRunning = true;
            int activeThreadCount = 0;
            while(stillRunning){
                try {

                    for (int i = 0; i < threads.length; i++) {
                        // After a stop request, every used slot is asked to interrupt on each
                        // pass, including finished ones.
                        if(stopThreads && threads[i] != null) {
                            TFACLogger.scanlogger.debug("Waiting for On Demand Scanner to complete...");
                            ((DriverClassMT) threads[i]).interruptODScan();
                        }
                        if (threads[i] != null && threads[i].isAlive()) {
                            TFACLogger.scanlogger.debug("Thread :: " + threads[i].getName() + " is Alive");
                            activeThreadCount++;
                        }
                    }
                    if(activeThreadCount==0){
                        stillRunning = false;
                    }
                    TFACLogger.scanlogger.debug("Threads Still runnning");
                    activeThreadCount = 0;
                    Thread.sleep(5*1000);
                } catch ( InterruptedException e ) {
                    // An interrupt does not abandon the workers. It becomes a stop request and the
                    // wait goes on.
                    TFACLogger.scanlogger.debug("Received Message to shutdown through Interrupt - waiting for Threads to stop");
                    stopThreads = true;
                }
            }

            //before we exit dump the xml
            DumpXml.DumpAllXml();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            TFACLogger.scanlogger.info("SCAN: Finish : " + Utilities.getDateTime());
            // Runs after an early return or an error too, so the caller always sees the action
            // complete.
            if ( callingAction != null ) {
                callingAction.setActionComplete();
                callingAction.store();
            }
            TFACLogger.scanlogger.error("************** COMPLETE ****************");
        }
    }

    /**
     * Asks the running scanner threads to stop
     */
    public void stopODScanner() {
        TFACLogger.scanlogger.debug("Stopping On Demand Scanner");
        this.stopThreads = true;
    }

    /**
     * Main Method
     * i.e. args[1] = Location of TFA_HOME_SCAN
     *
     * @param args
     */
    public static void main(String[] args) {
        Thread threadOS = new Thread(new TFAScanningMainOD(args));
        HsJvmHeapDumper.installDumper();
        HsJvmHeapDumper.installDumper(threadOS);
        threadOS.start();
        try {
          // The flushes below run only after run, and so every worker, has finished.
          threadOS.join();
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Force pending DB updates to be written out
        InstanceStartup.dumpToOracle();
        InstanceShutdown.dumpToOracle();
        Generic.dumpToOracle();
        DumpXml.DumpAllXml();

    }
}

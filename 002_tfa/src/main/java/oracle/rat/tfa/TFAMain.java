/*
 * Brings the daemon up in a fixed order, then blocks on the acceptor thread. Properties load
 * first, because the log path and every later directory come from them. The repository, host
 * registration, users and index are set up before any acceptor starts serving. The shutdown hook
 * stops the worker threads, waits briefly for three of them, closes the repository and removes the
 * pid file.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.index.DataIndexer;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * The daemon: TFAMain <tfaHome>. Reads the TFA home's settings, opens the repository, registers
 * this host and the default users, opens the event index (index under the repository), starts the cluster
 * event viewer (config clustereventmonitor), writes DATA_DIR/internal/.pidfile, starts the
 * acceptors and the monitor, and serves until it is stopped by a signal.
 */
public class TFAMain {
    public static void main(String[] args) throws Exception {
        // Exactly one argument, the TFA home, is accepted; any other count prints usage and exits
        // with status 1.
        if (args.length != 1) {
            System.err.println("Usage: TFAMain <tfaHome>");
            System.exit(1);
        }
        Properties.getInstance(args[0]);
        TFACLogger.init(Properties.logDir + File.separator + "tfa" + File.separator + "tfamain.log");
        HsJvmHeapDumper.installDumper();
        TFACLogger.logger.info("TFAMain starting with TFA home " + Properties.tfaHome);

        DbManager.getInstance();
        TFAHostManager.registerHost(new Host(), Properties.tfaHome);
        TFAHostManager.isLocalNodeRemovedFromTFA();
        TFAHostManager.syncHostsOnTFAStart();
        TFAAccessManager.addDefaultTFAUsers();
        // A failure to create keys is only logged, and startup continues without them.
        try {
            TFAAccessManager.createKeysForUser();
        } catch (Exception e) {
            TFACLogger.logger.error("TFAMain : Failed to create user keys : " + e.getMessage());
        }
        IndexGlobals.dataIndexer = new DataIndexer(RepositoryManager.getInstance().getDirectory() + File.separator + "index");
        if (Global.kvBool.get("clustereventmonitor")) {
            new ClusterEventViewer().start();
        }
        File pidFile = new File(Properties.internalDir, ".pidfile");
        try (PrintWriter w = new PrintWriter(new FileWriter(pidFile))) {
            // The file holds the JVM's own pid, and the shutdown hook deletes it.
            w.println(ProcessHandle.current().pid());
        }

        ConnectionAcceptor ca = new ConnectionAcceptor();
        NonRootConnectionAcceptor nrca = new NonRootConnectionAcceptor();
        TFAMonitor monitor = new TFAMonitor();
        TFAMasterNodePollingThread masterPoller = new TFAMasterNodePollingThread("MasterNode");
        ca.start();
        nrca.start();
        monitor.start();
        masterPoller.start();
        Global.secureTFAThread = new SecureTFA();
        Global.secureTFAThread.start();
        new ExadataVMChecker().start();
        // Runs when the JVM exits, for example on SIGTERM. Each join waits at most 10 seconds, so
        // the wait before DbManager.close is bounded at about 30 seconds.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            TFACLogger.logger.info("TFAMain stopping");
            ca.stopThread();
            nrca.stopThread();
            monitor.stopThread();
            masterPoller.stopThread();
            try {
                ca.join(10000);
                nrca.join(10000);
                monitor.join(10000);
            } catch (InterruptedException e) {
                // stop now
            }
            DbManager.close();
            pidFile.delete();
            TFACLogger.logger.info("TFAMain stopped");
        }, "TFAMainShutdown"));
        TFACLogger.logger.info("TFAMain started, pid " + ProcessHandle.current().pid());
        // Keeps the main thread alive for as long as the acceptor thread runs.
        ca.join();
    }
}

/*
 * Runs a background poller that, on the node whose trimmed hostname equals Global.master_node,
 * asks a receiver for a pending action about every 25 seconds and carries it out. getTask picks
 * the receiver: first the cached node in the static activeNodeName/activeNodePort fields, then the
 * stored TFAReceiver entities, caching the first that answers. getActionFromR does the socket
 * exchange. process_action picks a handler by substring: it can rebuild stored receivers, stop or
 * start the file monitors, remove a collector, reset the monitor, or handle disk-quota messages,
 * and it broadcasts most of these changes to other nodes. stopThread sets a static flag and wakes
 * the loop's wait.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.receiver.RGlobal;
import oracle.rat.tfa.receiver.TopicManager;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.tfar15.FileMonitor15;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.monitor.FileAlterationMonitor;

public class TFAPollingThread extends Thread {
  /**
   * Static, so a stopThread call on any instance ends the run loop of every instance.
   */
  private static boolean stopThread = false;
  /**
   * Together with activeNodePort this caches the receiver that last answered; null and -1 mean no
   * cache.
   */
  public static String activeNodeName = null;
  public static int activeNodePort = -1;

  public TFAPollingThread() {
    HsJvmHeapDumper.installDumper(this);
  }

  public synchronized void stopThread() {
    stopThread = true;
    // Wakes the wait(25000) in run so the loop sees the flag at once instead of after up to 25
    // seconds; the method is synchronized because notifyAll needs this object's monitor.
    notifyAll();
  }


  public void run() {
    TFACLogger.logger.info("Started TFAPollingThread:");
    String host = new Host().getHostname().trim();
    while (!stopThread) {
      TFACLogger.logger.debug("Check TFAPollingThread:");

      // Only the master node polls; on every other node each pass just waits again.
      if (Global.master_node != null && Global.master_node.equals(host))
      {
            TFACLogger.logger.debug("Check TFAPollingThread ok:");
            // Null means either no action is pending or no receiver could be reached.
            String task = getTask();
            if (null != task)
                process_action(task);
        }

      try {
        synchronized (this) {
          // Uses wait rather than sleep so that stopThread's notifyAll can end the pause early.
          wait(25000);
        }
      } catch ( InterruptedException ie ) {
        // An interrupt is treated as a stop request, so the loop ends after this pass.
        stopThread = true;
        ie.printStackTrace();
      }
    }
    TFACLogger.alertlogger.info("Thread Completed");
  }

  /**
   * Returns the pending action, or null if there is none or no receiver answered.
   */
  public String getTask() {
    EntityCursor cursor = null;
    CursorConfig cCfg = new CursorConfig();
    int port = 0;
    String task = null;
    try {
        String receivername;
        
        // Once a node is cached, only that node is asked while it answers; when it does not, the
        // cache is cleared and the stored receivers are scanned again.
        if (null != activeNodeName && activeNodePort != -1)
        {
            TFACLogger.logger.debug("Using previously connected node - " + TFAPollingThread.activeNodeName);
            task = TFAPollingThread.getActionFromR(activeNodeName, activeNodePort);
            // A null reply still counts as an answer, so the cached node stays and no scan
            // happens; only the NODE_NOT_REACHABLE sentinel falls through.
            if (null == task || !task.equals("NODE_NOT_REACHABLE"))
            {
                TFACLogger.logger.debug("Polling Thread: Action1 - " + task);
                return task;
            }
            activeNodeName = null;
            activeNodePort = -1;
            task = null;
        }
    PrimaryIndex<String, TFAReceiver> tfaReceivers = DbManager.getInstance().getAllEntities(TFAReceiver.class);
    // The cursor is closed in the finally block, and the null check there covers a failure before
    // it opens.
    cursor = tfaReceivers.entities(null, cCfg);
      Iterator<TFAReceiver> tfaReceiverIterator = cursor.iterator();
    while (tfaReceiverIterator.hasNext()) {
      TFAReceiver rcvr = tfaReceiverIterator.next();
          receivername = rcvr.getAttr("receivername");
          port = rcvr.getAttrI("port");
          // Receivers stored with port -1 are skipped.
          if (port != -1) {
            task = TFAPollingThread.getActionFromR(receivername, port);
            TFACLogger.logger.debug("Polling Thread: Action2 - " + task);
            // The first receiver that answers becomes the cached node and the scan stops, even
            // when its reply is null. If every receiver is unreachable, task ends as null, not the
            // sentinel.
            if (null == task || !task.equals("NODE_NOT_REACHABLE")) {
              TFAPollingThread.activeNodeName = receivername;
              TFAPollingThread.activeNodePort = port;
              break;
            }
            else
              task = null;
          }
      }
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in TopicManager.getTopic()");
      e.printStackTrace();
    } finally {
    try {
        if ( null != cursor )
            cursor.close();
    } catch (Exception e) {
        TFACLogger.logger.error("TopicManager: Exception while closing cursor");
        e.printStackTrace();
    }
    }
    TFACLogger.logger.debug("TaskManager: task="+task);
    return task;
  }


  public static String getActionFromR(String rName, int port) {
    String retval = null;
    String request = null;
    SSLSocket socketR = null;
    BufferedReader br = null;
    String host = new Host().getHostname().trim();
    // The collector key directory for this host is handed to the socket manager to authenticate
    // the connection.
    String dirName = (String) RGlobal.collectorKeys.get(host);
    socketR = SocketManager.getAuthenticatedSocketConnectionR(rName, port, dirName);
    // This sentinel is the value getTask compares against to decide whether to drop or skip a
    // node.
    if (null == socketR)
        return "NODE_NOT_REACHABLE";

    try {
      PrintWriter out =
          new PrintWriter(socketR.getOutputStream(), true);
      // For host n1 the request is "n1:getpollingthreadaction:n1".
      request = host + ":getpollingthreadaction:" + host;
      out.println(request);

      br = new BufferedReader(
          new InputStreamReader(socketR.getInputStream()));

      String fromserver;

      // Reads until a DONE line or end of stream. Each line that is not NONE overwrites retval, so
      // the last one wins: with the lines "stopproducer", "NONE", "DONE", the result is
      // "stopproducer".
      while ((fromserver = br.readLine()) != null) {
        if (fromserver.contentEquals("DONE")) {
          TFACLogger.logger.debug("Received Done for the request");
          break;
        }
        if (!fromserver.equals("NONE")) {
          TFACLogger.logger.debug("setting retval:" + fromserver.trim());
          retval = fromserver.trim();
        }
      }

      br.close();
      br = null;

    } catch (Exception e) {
      TFACLogger.logger.error(
          "Exception in getActionFromR" + e.getMessage());
    }
    finally {
        try {
            if (null != br)
                br.close();
        } catch (IOException ioe) {
            TFACLogger.logger.error("TFAPollingThread : Exception in getActionFromR while closing resources: "+ioe.getMessage());
        }
    }
    // Runs after success and failure alike, since the block above catches every Exception.
    try {
        if (!socketR.isClosed())
            socketR.close();
    } catch (Exception e) {
        TFACLogger.logger.error("Can not close socket "+e.getMessage());
    }

    return retval;
  }

  public void process_action(String action) {
    String curHost = new Host().getHostname().trim();
    int port;
    TFACLogger.logger.debug("Polling Thread: Action to process - "+ action); 
    // The branches test with contains, in this order, and only the first match runs.
    if (action.contains("updatereceivers")) {
      String rcvr = null;
      String hostkey = null;
      String kdir = Properties.tfaHome;
      // The receiver name is the text before the first "~"; without a "~" it is the whole action
      // string.
      String[] parts = action.split("~");
      if (parts.length > 0)
        rcvr = parts[0];
      EntityCursor<TFAReceiver> cursor = null;
      CursorConfig cC = new CursorConfig();
      cC.setReadUncommitted(true);
      PrimaryIndex<String, TFAReceiver> tfareceivers = DbManager.getInstance().getAllEntities(TFAReceiver.class);
      try {
        cursor = tfareceivers.entities(null, cC);
        TFAReceiverDA tfaReceiverDA = new TFAReceiverDA();
        String receivername;

        // Deletes every stored receiver, not just the named one, and keeps the hostkey of the
        // named one. Only that receiver is added back below.
        for (TFAReceiver trcvr : cursor) {
          receivername = trcvr.getAttr("receivername");
          if (receivername.equals(rcvr))
            hostkey = trcvr.getAttr("hostkey");
          tfaReceiverDA.pIdx.delete(receivername);
        }
      } catch (DatabaseException e) {
          e.printStackTrace();
          // Rethrown after logging; the finally block still closes the cursor first.
          throw e;
      } finally {
          if ( null != cursor )
            cursor.close();
      }
      
      // The port comes from the global name-to-port mapping, not from the deleted entity.
      port = Global.getPortMapping().get(rcvr);
      String hname = new Host().getHostname();
      TFACLogger.logger.debug("process_action:"+ hname + rcvr + port + hostkey);
      TFAReceiverManager.addReceiver(hname, rcvr, port, hostkey);
    } else if (action.contains("stopproducer")) {
      // Stops the monitors, persists realtime sending as false, then broadcasts
      // "host:stopproducer:host".
      stopProducer();
      ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
      String request = curHost + ":stopproducer:" + curHost;
      BroadcastMessage msg = new BroadcastMessage(request);
      msg.broadcast();
    } else if (action.contains("startmonitor")) {
      // keeprunning is set before the monitor starts again.
      FileMonitor15.keeprunning = true;
      ConfigManager.set("r.send.data.realtime", "true", "BOOLEAN");
      startProducer();
      String request = curHost + ":startmonitor:" + curHost;
      BroadcastMessage msg = new BroadcastMessage(request);
      msg.broadcast();
    } 
    else if (action.contains("removecollector")) {
        String parts[] = action.split("~");
        // The collector name is the text before the first "~".
        String collector = parts[0].trim();
        stopProducer();
        ConfigManager.set("r.send.data.realtime", "false", "BOOLEAN");
        TFAReceiverManager.removeGroup_collector(collector, curHost);
    }
    else if (action.contains("resetoosmonitor")) {
      ConfigManager.set("r.send.data.realtime", "true", "BOOLEAN");
      FileMonitor15.keeprunning = true;
      resetAndStartMonitor();
      String request = curHost + ":resetoosmonitor:" + curHost;
      BroadcastMessage msg = new BroadcastMessage(request);
      msg.broadcast();
    } 
    else if (action.contains("diskQuotaFull")) {
      // Expects at least three ":"-separated fields, with the target node third. For
      // "n1:diskQuotaFull:n2", node n2 marks its quota full and stops its producer, while any
      // other node forwards the message to n2 only.
      String parts[] = action.split(":");
      String sendToNode = parts[2];
      // Node names are compared without regard to case.
      if (sendToNode.equalsIgnoreCase(curHost)) {
        ConfigManager.set("r.disk.quota.full", "true", "BOOLEAN");
        stopProducer();
      }
      else {
          String request = curHost + ":diskQuotaFull:" + sendToNode;
          BroadcastMessage msg = new BroadcastMessage(request);         
          msg.setSendToNode(sendToNode);
          msg.broadcast();
      }
    }
    else if (action.contains("diskQuotaAvailable")) {
      String parts[] = action.split(":");
      // Same layout as diskQuotaFull; the target node clears the quota flag and restarts its
      // producer.
      String sendToNode = parts[2];
      if (sendToNode.equalsIgnoreCase(curHost)) {
        ConfigManager.set("r.disk.quota.full", "false", "BOOLEAN");
        startProducer();
      }
      else {
          String request = curHost + ":diskQuotaAvailable:" + sendToNode;
          BroadcastMessage msg = new BroadcastMessage(request);         
          msg.setSendToNode(sendToNode);
          msg.broadcast();
      }
    }
    
  }

  /**
   * Returns the text after the first "=" on the first line that starts with key. A line "ab=1=2"
   * gives "1" for key "a", since only a prefix match is needed. It returns null if no line matches
   * or the file is missing.
   */
  private String getKey(String key, String fileName) {
    BufferedReader br = null;
    String line = "";
    String retval = null;
    try {
      br = new BufferedReader(new FileReader(fileName));
      while ((line = br.readLine()) != null) {
        if (line.startsWith(key)) {
          retval = line.split("=")[1];
          break;
        }
      }
    } catch (FileNotFoundException e) {
      TFACLogger.logger.error("Pollingthread : File " + fileName + " not found");
      e.printStackTrace();
    } catch (IOException e) {
      TFACLogger.logger.error("Pollingthread : IOException in getKey call");
      e.printStackTrace();
    } 
    finally {
        try {
            if (null != br)
                br.close();
        } catch (IOException ioe) {
            TFACLogger.logger.error("TFAPollingthread : Exception in getKey while closing resources: "+ioe.getMessage());
        }
    }
    return retval;
  }

  /**
   * Any exception ends the remaining steps, except one from stopping the main monitor: the timers
   * and monitors below are stopped all the same.
   */
  private void stopProducer() {
    try {
      int tno = RGlobal.activeThreads.size();
      TFACLogger.logger.debug("No of activeThreads before stop=" +
                 tno);
      TFACLogger.logger.debug("stopping monitor");
      try {
        FileMonitor15.monitor.stop();
      } catch (Exception e) {
        e.printStackTrace(System.out);
      }
      Set tset;
      // Cancels every Timer in activeThreads, but the entries stay in the map.
      if (tno > 0) {
        tset = RGlobal.activeThreads.keySet();
        for (Object hname : tset) {
          ((Timer) RGlobal.activeThreads.get(hname)).cancel();
        }
      }

      tno = RGlobal.activeFAMThreads.size();
      TFACLogger.logger.debug("No of activeFAMThreads before stop=" +
                 tno);
      // Stops every FileAlterationMonitor in activeFAMThreads; this map also keeps its entries.
      if (tno > 0) {
        @SuppressWarnings("unchecked")
        Set<String> tset1 = (Set<String>) RGlobal.activeFAMThreads.keySet();
        for (String hname : tset1) {
          TFACLogger.logger.debug("(Key,Value)=" + hname + "," +
                     RGlobal.activeFAMThreads.get(hname));
          ((FileAlterationMonitor) RGlobal.activeFAMThreads.get(hname)).stop();
        }
      }
    } catch (Exception e1) {
      e1.printStackTrace(System.out);
    }
  }

  private void startProducer() {
    try {
      int tno = RGlobal.activeThreads.size();
      TFACLogger.logger.info("In startProducer=" + tno);
      // Restarts only the shared FileMonitor15 monitor; the timers and monitors that stopProducer
      // stopped are not restarted here.
      FileMonitor15.monitor.start();
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  private void resetAndStartMonitor() {
    String mainrname = TopicManager.get_mainreceiver();
    boolean mastermon = false;
    int port = Global.getPortMapping().get(mainrname);
    String host = new Host().getHostname().trim();
    String dirName = (String) RGlobal.collectorKeys.get(host);
    // Builds a new FileMonitor15 for the main receiver and its mapped port, with mastermon false,
    // and runs it on its own thread.
    FileMonitor15 fmon = new FileMonitor15(mainrname, port, dirName, mastermon);
    new Thread(fmon).start();

    try {
      TFACLogger.logger.debug("In resetAndStartMonitor:start");
      // Starts the shared static monitor right after launching that thread; a failure is printed
      // to standard output and not rethrown.
      FileMonitor15.monitor.start();
    } catch (Exception e1) {
      e1.printStackTrace(System.out);
    }
    TFACLogger.logger.debug("In resetAndStartMonitor:end");

  }


}

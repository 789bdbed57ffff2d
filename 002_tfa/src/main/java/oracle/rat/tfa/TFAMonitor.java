/*
 * Runs a background loop that checks the local command listener and the telemetry adapter every 30
 * seconds. run() counts consecutive failed isCAListening() checks and, once there are more than
 * three, touches a restart flag file under tfaHome. It also starts the telemetry adapter script
 * when the otto.fn.invoke property is set and isTARunning() finds no such process. stopThread()
 * and the wait in run() share this object's monitor, so a stop wakes the loop without waiting out
 * the interval.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileUtils;

public class TFAMonitor extends Thread
{
  /**
   * Cleared by stopThread() or by an interrupt, and checked again after each wait so that a stop
   * arriving during the wait skips that cycle's checks.
   */
  private boolean keeprunning = true;
  
  public TFAMonitor()
  {
    HsJvmHeapDumper.installDumper(this); //Log HeapDump
  }
  
  /**
   * Must hold the monitor to call notifyAll(), which cuts short the 30-second wait in run().
   */
  public synchronized void stopThread() {
    this.keeprunning = false;
    this.notifyAll();
  }
  
  public void run() {
    Thread.currentThread().setName("TFAMonitor");
    // Resets to 0 on any successful check. For example, four failures in a row give 4 > 3 and
    // touch the flag, and every later failing cycle touches it again until a check succeeds.
    int failCount = 0;
    String cmd = Properties.ahfHome + File.separator + "common" + File.separator + "telemetry_adapter" + 
      File.separator + "oracle" + File.separator + "telemetry_adapter_client.sh";
    File cmdScriptToExecute = new File(cmd);
    while (this.keeprunning) {
      try {
        synchronized (this) {
          // The wait comes first, so the first check happens about 30 seconds after the thread
          // starts.
          wait(30000L);
        }
        if (this.keeprunning) {
          if (!isCAListening())
            failCount++;
          else {
            failCount = 0;
          }
          if (failCount > 3) {
            String tfaFlagFileLoc = Properties.tfaHome + File.separator + "internal" + File.separator + ".initRestartTFA";
            TFACLogger.logger.error("ConnectionAcceptor is not listening for commands, Restarting TFA");
            FileUtils.touch(new File(tfaFlagFileLoc));
          }
          if (cmdScriptToExecute.exists()) {
            String ottoFnInvoke = Utilities.getpropertyValue("otto.fn.invoke", 
              Properties.configPropertiesFile);
            // A missing or empty property means the adapter is not to be started.
            if ((null != ottoFnInvoke) && (!ottoFnInvoke.equals("")) && (!isTARunning()))
            {
              TFACLogger.logger.info("Telemetry adapter not running. Starting ...");
              // The script runs through /bin/sh, and the returned Process is neither waited on nor
              // read.
              Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", cmd });
            }
          }
        } else {
          // When woken by stopThread(), the method returns at once, and the completion log below
          // is not written on this path.
          return;
        }
      }
      catch (InterruptedException ie) {
        // An interrupt ends the loop after the current iteration.
        TFACLogger.logger.info("InterruptedException in TFAMonitor");
        this.keeprunning = false;
      } catch (IOException ioe) {
        TFACLogger.logger.error("I/O Exception in TFAMonitor: " + ioe.getMessage());
      } catch (Exception e) {
        TFACLogger.logger.error("Exception in TFAMonitor: " + e.getMessage());
      }
    }
    TFACLogger.alertlogger.info("Thread Completed");
  }
  
  public boolean isTARunning() {
    String cmd = Properties.ahfHome + File.separator + "common" + File.separator + "telemetry_adapter" + 
      File.separator + "oracle" + File.separator + "telemetry_adapter_client.py";
    HashMap<String, String[]> queryMap = new HashMap<>();
    Map<String, String> results = new HashMap<>();
    String running = null;
    // Starts as true, so if the ps pipeline throws, the adapter is treated as running and run()
    // does not launch it.
    boolean status = true;
    try {
      // grep -v grep drops the grep processes themselves, and -iw matches the script name as a
      // whole word, ignoring case.
      queryMap.put("running", new String[] { HandlersUtil.getCommandLocation("sh"), "-c", 
        HandlersUtil.getCommandLocation("ps") + " -ef | " + HandlersUtil.getCommandLocation("grep") + " -v grep | " + HandlersUtil.getCommandLocation("grep") + " -iw telemetry_adapter_client.py" });
      results = HandlersUtil.exec2Cmds(queryMap, true);
      running = results.get("running");
      running = running != null ? running.replaceAll("\\s+", "") : "";
      // The output has all whitespace stripped, so anything left means at least one matching
      // process line.
      if (running.length() <= 0) {
        status = false;
      }
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in finding telemetry process status");
    }
    return status;
  }
  
  /**
   * Sends "host:checkTFAMain" over SSL and returns true only if some reply line equals CheckOK.
   * Replies are read until the server closes the stream.
   */
  public boolean isCAListening() {
    Socket soc = null;
    BufferedReader in = null;
    String trustStore = Properties.trustStore; //get truststore
    String trustStorePassword = Properties.trustStorePassword; //get password
    String host = null;
    boolean connected = false;
    // Uses loopback unless publicIp is set, in which case the local hostname is used.
    if (!Properties.publicIp) {
      host = "127.0.0.1";
    }
    else {
      host = new Host().getHostname().trim();
    }
    try
    {
      String command = host + ":" + "checkTFAMain";
      SSLSocket tfamain_socket = SocketManager.getSecureSocketConnection(host, 
        Global.getSocketPort(), trustStore, trustStorePassword);
      if (tfamain_socket == null) {
        // SSL connection failed; a plain socket tells whether the interface itself is reachable
        try {
          soc = new Socket(host, Global.getSocketPort());
          if (!soc.isClosed()) {
            soc.close();
          }
        } catch (Exception exe) {
          soc = null;
        }
        // If even a plain socket fails, this returns true, so run() does not count it as a
        // failure. Only a plain connection that works while SSL fails returns false.
        if (null == soc)
        {
          TFACLogger.logger.info("Not able to create normal socket. Check interface");
          return true;
        }
        TFACLogger.logger.info("Not able to create SSL socket");
        return false;
      }
      PrintWriter out = new PrintWriter(tfamain_socket.getOutputStream(), true); //create write socket
      out.println(command); //write to socket
      in = new BufferedReader(new InputStreamReader(tfamain_socket.getInputStream())); //create reader to read from socket
      String received;
      while ((received = in.readLine()) != null)
      {
        TFACLogger.logger.debug("Server response - " + received);
        if (received.equals("CheckOK")) {
          connected = true;
        }
      }
      out.close();
      in.close();
      in = null;
      if (!tfamain_socket.isClosed()) {
        tfamain_socket.close();
      }
      tfamain_socket = null;
    } catch (UnknownHostException uhe) {
      TFACLogger.logger.info("Unknown host - " + host);
    } catch (Exception e) {
      TFACLogger.logger.info("Exception Occurred");
    } finally {
      try {
        if (null != in) {
          in.close();
        }
      } catch (IOException e) {
        TFACLogger.logger.error("TFAMonitor : Exception in isCAListening while closing resources: " + e.getMessage());
      }
    }
    return connected;
  }
}

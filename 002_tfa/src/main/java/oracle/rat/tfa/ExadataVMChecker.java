/*
 * Background thread that lists the running guests with xm every hour on a host running Xen guests.
 * It sends each guest a registerExaDom0 message that names this host, over a TLS socket from
 * SocketManager. The list from the last pass is kept in the static domUList, and messages go out
 * only when the newly sorted list differs from it, so an unchanged set of guests is not contacted
 * again. stopThread sets the flag and wakes whichever wait is in progress, so the loop ends. The
 * static registerExaDom0 method stores a given dom0 name in exadom0.txt.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class ExadataVMChecker extends Thread {
  /**
   * Set by stopThread under this object's lock; the notifyAll there cuts short the current wait,
   * so the flag is checked straight away.
   */
  private boolean            stopThread = false;
  public static List<String> domUList   = new ArrayList<String>();

  public ExadataVMChecker() {
    HsJvmHeapDumper.installDumper(this);
  }

  public synchronized void stopThread() {
    stopThread = true;
    this.notifyAll();
  }

  public void run() {
    try {
      // Wait for one min
      TFACLogger.logger.debug("ExadataVMChecker wait begins");
      synchronized (this) {
        this.wait(60000);
      }
      TFACLogger.logger.debug("ExadataVMChecker wait ends");
      // The command runs through /bin/sh -c so that the pipe into awk works; only the first column
      // of each remaining row is printed.
      String command = "xm list | awk 'NR > 1 && $1 != \"Domain-0\" {print $1}'";
      while (!stopThread) {
        List<String> xmList = new ArrayList<String>();
        String line = null;
        try {
          String[] cmdarray = new String[] { "/bin/sh", "-c", command };
          // Only standard output is read. An exec or read failure is logged and leaves xmList with
          // whatever had been collected, possibly nothing.
          Process process = Runtime.getRuntime().exec(cmdarray);
          BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));

          while ((line = in.readLine()) != null) {
            TFACLogger.logger.debug("ExadataVMChecker " + line);
            // Every guest listed becomes a registration target; the header and Domain-0 are skipped.
            xmList.add(line.trim());
          }
          in.close();
        } catch (IOException ioexp) {
          TFACLogger.logger.error("ExadataVMChecker : Exception in getting DomU list " + ioexp.getMessage());
        }
        
        // An empty list sends nothing, but it still replaces domUList below, so the next non-empty
        // pass messages every guest again.
        if (xmList.size() == 0) {
         //Do nothing and proceed
        } else {
          // Sorting makes the comparison independent of xm's output order. For example, a previous
          // [a, b] and a new [b, a] sort equal, so nothing is sent; a new [a, b, c] differs, so
          // all three guests get the message, not only c.
          Collections.sort(xmList);
          String keystore = Properties.trustStore;
          String password = Properties.trustStorePassword;
          // This host's name is what each guest is told as its dom0.
          String localHost = new Host().getHostname().trim();
          if (domUList.size() == 0) {
            for (String domU: xmList) {
              registerToExaDomU(domU, localHost, keystore, password);
            }
          } else if (!domUList.equals(xmList)) {
            for (String domU: xmList) {
              registerToExaDomU(domU, localHost, keystore, password);
            }
          }
        }
        domUList = xmList;
        TFACLogger.logger.debug("ExadataVMChecker wait begins");
        synchronized (this) {
          this.wait(3600000);
        }
        TFACLogger.logger.debug("ExadataVMChecker wait ends");
      } // end of while
    } catch (Exception exp) {
      TFACLogger.logger.error("ExadataVMChecker : Exception in getting DomU list " + exp.getMessage());
    }
    TFACLogger.alertlogger.info("Thread Completed");
  } // end of run

  /**
   * On a guest: registerExaDom0 from the dom0 it runs on. DATA_DIR/internal/exadom0.txt keeps the
   * dom0's host name.
   */
  public static void registerExaDom0(String dom0) {
    // Overwrites any earlier file, so only the latest dom0 name is kept; try-with-resources closes
    // the writer even when writing fails.
    try (PrintWriter w = new PrintWriter(new FileWriter(new File(Properties.internalDir, "exadom0.txt")))) {
      w.println(dom0);
      TFACLogger.logger.info("ExadataVMChecker : registered Exadata Dom0 " + dom0);
    } catch (IOException e) {
      TFACLogger.logger.error("ExadataVMChecker : Exception in registering Dom0 " + dom0 + " : " + e.getMessage());
    }
  }

  private void registerToExaDomU(String host, String dom0, String keyStore, String password) {
    try {
      // The guest is contacted on this host's own listening port from Global. A null socket means
      // the helper could not connect, and nothing is sent.
      SSLSocket sslsocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), keyStore, password);
      if (sslsocket == null) {
        return;
      }
      PrintWriter out = new PrintWriter(sslsocket.getOutputStream(), true);
      // The message is the dom0 name and the command joined by a colon, e.g.
      // node1:registerExaDom0. Autoflush on println sends it before the socket is closed.
      out.println(dom0 + ":registerExaDom0");
      
      
      if (!sslsocket.isClosed()) {
        sslsocket.close();
      }
    } catch (UnknownHostException unexp) {
      TFACLogger.logger.error("UnknownHostException in sending register Exadata Dom0 request to remote host " + host);
    } catch (IOException ioexp) {
      TFACLogger.logger.error("IOException in sending register Exadata Dom0 request to remote host " + host);
    } catch (Exception exp) {
      TFACLogger.logger.error("Exception in sending register Exadata Dom0 request to remote host " + host);
    }
  }
}

/*
 * Runs a TLS server thread that requires client certificates and hands each accepted connection to
 * its own MessageHandler thread. run loads the key store and builds the key managers, trust
 * managers and SSLContext from settings in Properties and Global. It then binds one of two ways: a
 * fixed port on a chosen address, or a free loopback port whose number it writes back into
 * Properties, Global and the port files. It filters the protocols and cipher suites, then loops on
 * accept until stopThread clears the volatile listening flag, which the loop sees within the
 * five-second accept timeout. Along the way run writes certificate dates, the protocol, the
 * allowed protocols and the port into shared static fields that other classes read.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class ConnectionAcceptor extends Thread {
  /**
   * Volatile so that a stopThread call from another thread is seen by the accept loop without
   * taking a lock.
   */
  private volatile boolean listening = true;

  public ConnectionAcceptor() {
    HsJvmHeapDumper.installDumper(this);
  }
  public synchronized void stopThread() {
    listening = false;
  }

  public void run() {
    SSLServerSocket sslServerSocket = null;
    
    String kStorefile = Properties.keyStore;
    char[] trustPass = Properties.serverTrustStorePassword.toCharArray();
    char[] keyPass = Properties.serverKeyStorePassword.toCharArray();
    
    // These system properties are process-wide, so any later default SSL use in this JVM sees this
    // store and these passwords, not only this server.
    System.setProperty("javax.net.ssl.trustStore", kStorefile);
    System.setProperty("javax.net.ssl.trustStorePassword", Properties.serverTrustStorePassword);
    System.setProperty("javax.net.ssl.keyStorePassword", Properties.serverKeyStorePassword);
    System.setProperty("https.protocols", "TLSv1.2");
    
    TFACLogger.logger.info("Connection Acceptor Thread started");

    /* Creating Server Socket */
    TFACLogger.logger.info("Setting port in ConnectionAcceptor " + Properties.getSocketPort());
    // The port arrives as a string. A non-numeric value throws NumberFormatException here, outside
    // the try block, so it ends run without reaching either handler below.
    int socketPort = Integer.parseInt(Properties.getSocketPort());

    if (socketPort == -1) {
      TFACLogger.logger.error("Could not find a free port to run TFA");
      return;
    }
    // Published before binding; the loopback branch below overwrites it with the port actually
    // bound.
    Global.setSocketPort(socketPort);
    try {
      KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(new FileInputStream(kStorefile), trustPass);
      
      Properties.serverCertExpDate = Security.getCertExpDate(ks);
      Properties.serverCertValidFrom = Security.getCertValidFrom(ks);

      String osName = Properties.platform;
      TFACLogger.logger.debug("OS Name : " + osName);

      // A null factory means SocketManager has none for this platform, and the thread ends without
      // ever listening.
      KeyManagerFactory kmf = SocketManager.getSystemSpecificKeyManager();

      if (kmf == null) {
        TFACLogger.logger.error("Platform " + osName + " is not supported.");
        return;
      }

      kmf.init(ks, keyPass);

      if (Global.protocol == null) {
        // Only the leading number of java.version is parsed, with its first fraction: "1.8.0_292"
        // gives 1.8, "11.0.2" gives 11.0 and "17" gives 17. All reach TLSv1.2. A protocol already
        // set in Global skips this check.
        String jvmVersionStr = System.getProperty("java.version").replaceAll("^(\\d+(\\.\\d+)?).*", "$1");
        if (Double.parseDouble(jvmVersionStr) >= 1.7) {
          Global.protocol = "TLSv1.2";					
        } else {
          Global.protocol = "TLS";
        }	
      }

      TFACLogger.logger.debug("Restricted Protocols : " + Global.restrictedProtocols);
      TFACLogger.logger.debug("SSLContext Protocol : " + Global.protocol);

      // An unknown protocol name throws NoSuchAlgorithmException, which the Throwable handler at
      // the end of run catches.
      SSLContext sc = SSLContext.getInstance(Global.protocol);

      // The trust managers are the JSSE defaults over the key store loaded above, the file and
      // password of the javax.net.ssl.trustStore properties set here: other threads set those
      // properties to their own stores, so they are not read again at this call.
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(ks);
      // The null SecureRandom lets the JSSE provider choose its default source of randomness.
      sc.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      SSLServerSocketFactory ssf = sc.getServerSocketFactory();
      
      Host host = new Host();
      
      // addr is the trimmed local host name. It is also the key looked up in atpccAdminIpMap and
      // the key written into the port mapping below.
      String addr = host.getHostname().trim();
      
      TFACLogger.logger.debug("Local Host : " + addr);
      
      String localAddr = addr;
      
      try {
        // In an ATP environment the listen address is swapped: either for the address mapped to
        // this host, or for the name addr plus "-backup", so "node1" becomes "node1-backup". Only
        // the lookup of the backup name can throw UnknownHostException, and that falls back to
        // addr.
        if (Properties.envType != null && Properties.envType.equals("ATP")) {
          if (Global.atpccUseAdminIp) {
            TFACLogger.logger.info("ATPCC Admin Network IP : " +
                                   Global.atpccAdminIpMap.get(addr) +
                                   " For Host : " + addr);
            localAddr = Global.atpccAdminIpMap.get(addr);
          } else {
            localAddr = addr + "-backup";
            TFACLogger.logger.info("ATP Backup Network IP : " + InetAddress.getByName(localAddr));
            TFACLogger.logger.info("ATP Backup Network Host : " + localAddr);
          }
        } 
      } catch (UnknownHostException uhe) {
        // Using the normal local address
        localAddr = addr;
        TFACLogger.logger.warn("Backup ATP Network Not Found Using Network IP : " + InetAddress.getByName(localAddr));
        TFACLogger.logger.warn("ATP Network Host : " + localAddr);
      }
      // With publicIp the port is fixed here. On Windows the socket listens on all interfaces;
      // elsewhere it listens only on localAddr. The backlog is 5.
      if(Properties.publicIp)
      {
      	if(Properties.isWindows())
      	{
      		// On Windows bind to all interfaces
      		sslServerSocket = (SSLServerSocket)ssf.createServerSocket(socketPort);
      	}
      	else
      	{
      		sslServerSocket = (SSLServerSocket) ssf.createServerSocket(socketPort,5,InetAddress.getByName(localAddr));
      	}
      }
      else
      {
        TFACLogger.logger.info("Starting Connection Acceptor on LoopBack Address localhost/127.0.0.1");
      	// Port 0 asks the operating system for any free port, and the real number is read back
      	// right after binding. For example, if 45123 is picked, the port file, Global and
      	// Properties all get 45123, and the mapping gets addr to 45123.
      	sslServerSocket = (SSLServerSocket) ssf.createServerSocket(0,5,InetAddress.getLoopbackAddress());
      	socketPort = sslServerSocket.getLocalPort();
      	Properties.getInstance().writePortToFile(socketPort);
      	Global.setSocketPort(socketPort);
      	Properties.setSocketPort(Integer.toString(socketPort));
      	Map<String, Integer> portMapping = Global.getPortMapping();
        // An existing mapping keeps the entries for other hosts, and only this host's entry is
        // replaced; a missing one is started empty.
        if (portMapping == null) {
          portMapping = new HashMap<String, Integer>();
        }
        portMapping.put(addr, socketPort);
        Properties.writePortMappingToFile(portMapping);
        Global.setPortMapping(portMapping);
      }
      // With the five-second timeout, accept keeps returning control, so the loop can recheck
      // listening and the interrupt flag.
      sslServerSocket.setSoTimeout(5000);
      // The handshake fails for any client that does not present a certificate the trust managers
      // accept.
      sslServerSocket.setNeedClientAuth(true);
      String[] enabledProtocols = sslServerSocket.getEnabledProtocols();
      Set<String> allowedProtocolsList = new HashSet<String>();

      // For example, if TLSv1, TLSv1.1 and TLSv1.2 are enabled and the first two are restricted,
      // only TLSv1.2 is left. The HashSet does not keep the socket's order.
      for (String protocol : enabledProtocols) {
        if (!Global.restrictedProtocols.contains(protocol)) {
          allowedProtocolsList.add(protocol);
        }
      }

      TFACLogger.logger.info("EnabledProtocol : " + allowedProtocolsList);
      sslServerSocket.setEnabledProtocols(allowedProtocolsList.toArray(new String[0]));

      // A copy of the protocols actually allowed, shared through Global for other code to read.
      Global.availableProtocols = new ArrayList<String>(allowedProtocolsList);
      TFACLogger.logger.info("Inet Address : " + sslServerSocket.getInetAddress());
      TFACLogger.logger.info("Port : " + sslServerSocket.getLocalPort());
      
      List<String> supportedList = Arrays.stream(sslServerSocket.getSupportedCipherSuites()).
          collect(Collectors.toList());

      // All-or-nothing: if even one configured cipher is unsupported, the whole default list
      // replaces the configured list. For example, three configured suites with one unknown to
      // this JVM gives defaultCipherList.
      boolean containsAll = supportedList.containsAll(Properties.cipherList);

      TFACLogger.logger.debug("TFA Cipher List : " + Properties.cipherList);

      supportedList.forEach((cipher) -> TFACLogger.logger.debug("Supported Cipher List : " + cipher));

      Properties.setKeystoresUpdated(true);
      String[] cipherSuite = null;
      
      if (containsAll) { // If all Cipher are supported enable all else enable default cipher
        cipherSuite = Properties.cipherList.toArray(new String[0]);
        TFACLogger.logger.debug("Trying to enable Cipher Suites : " + Properties.cipherList);
      } else {
        cipherSuite = Properties.defaultCipherList.toArray(new String[0]);
        TFACLogger.logger.debug("Trying to enable Cipher Suites : " + Properties.defaultCipherList);
      }

      // setEnabledCipherSuites throws IllegalArgumentException for names the socket does not
      // support, which lands in the Throwable handler. The loop below logs what was really
      // enabled.
      sslServerSocket.setEnabledCipherSuites(cipherSuite);

      for (String cipher : sslServerSocket.getEnabledCipherSuites()) {
        TFACLogger.logger.info("Cipher Suite Enabled : " + cipher);
      }
      
      SSLSocket sslsocket = null;
      while (listening) {
        try {
          // Each accepted socket belongs to its MessageHandler thread from here on. sslsocket
          // keeps only the most recent one, so the close calls after the loop act on that socket
          // alone.
          sslsocket =(SSLSocket) sslServerSocket.accept();
          if (null != sslsocket) {
            // Validity is rechecked for every connection. A FAIL status closes the connection
            // without starting a handler. A WARNING status is only logged.
            String certStatus = Properties.getCertValidityStatus("server");

            if (certStatus.startsWith("WARNING - Certificate")) {
              TFACLogger.logger.warn(certStatus);
            } else if (certStatus.startsWith("FAIL - Certificate")) {
              TFACLogger.logger.error(certStatus);
              sslsocket.close();
              continue;
            }
            new Thread(new MessageHandler(sslsocket)).start();
          }
        } catch (SocketTimeoutException ste) {
          TFACLogger.logger.debug("SocketTimeoutException while listening");
        } catch (ThreadInterruptedException te) {
          TFACLogger.logger.debug("ThreadInterruptedException while listening");
          listening = false;
        } catch (Exception e) {
          TFACLogger.logger.error("Exception while listening");
          e.printStackTrace();
        } catch (OutOfMemoryError ome) {
          // Both sockets are closed so the port is released before the error is rethrown. The
          // outer Throwable handler then catches the rethrown error and asks TFA to restart.
          if (sslsocket != null && !sslsocket.isClosed()) {
            sslsocket.close();
          }
          if (!sslServerSocket.isClosed()) {
            sslServerSocket.close();
          }
          throw ome;
        }

        // Thread.interrupted clears the interrupt flag as it reads it, so a single interrupt is
        // acted on once, here.
        if (Thread.interrupted()) {
          TFACLogger.logger.info("ConnectionAcceptor is Interrupted");
          listening = false;
        }
      }
      TFACLogger.logger.warn("Received Message to shutdown");
      if (sslsocket != null && !sslsocket.isClosed()) {
        sslsocket.close();
      }
      if (!sslServerSocket.isClosed()) {
        sslServerSocket.close();
      }
      
      
    } catch (IOException e) {
      // IOExceptions from accept are caught inside the loop, so this handler sees only failures
      // during setup or closing, such as a failed bind. Either way it ends the JVM with status -1.
      e.printStackTrace();
      TFACLogger.logger.error("Could not listen on port : " + socketPort);
      System.exit(-1);
    } catch (Throwable th) {
      th.printStackTrace();
      try {
        // For any other failure, a restart of TFA is requested, followed by a 30 s sleep. An
        // interrupted sleep just lets the thread finish, while any other failure here exits the
        // JVM.
        Properties.restartTFA();
        Thread.sleep(30 * 1000l);
      } catch (InterruptedException ie) {
        // Do nothing
      } catch (Throwable ex) {
        System.exit(-1);
      }
    }
    TFACLogger.alertlogger.info("Thread Completed");
  }

  /**
   * Debug helper that logs the server socket's class, address, port, client-auth flags and client
   * mode; nothing in this class calls it.
   */
  @SuppressWarnings("unused")
  private static void printServerSocketInfo(SSLServerSocket server) {
    TFACLogger.logger.debug("Server socket class: " + server.getClass());
    TFACLogger.logger.debug("   Socker address = "
        + server.getInetAddress().toString());
    TFACLogger.logger.debug("   Socker port = "
        + server.getLocalPort());
    TFACLogger.logger.debug("   Need client authentication = "
        + server.getNeedClientAuth());
    TFACLogger.logger.debug("   Want client authentication = "
        + server.getWantClientAuth());
    TFACLogger.logger.debug("   Use client mode = "
        + server.getUseClientMode());
  }
}

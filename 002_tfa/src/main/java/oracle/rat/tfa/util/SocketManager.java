/*
 * Builds one cached TLS socket factory from a JKS key store and uses it to open client
 * connections: plain TLS connections, receiver connections that retry a failed handshake, and
 * connections followed by a line-based challenge-response login. loadKeyStore fills the static
 * socketFactory and the SavingTrustManager tm. The connection methods call it lazily whenever
 * socketFactory is null, and reloadStore or addServerCertToTrustStore clear it so the next
 * connection rebuilds it. tm keeps the server chain from the latest handshake, which
 * addServerCertToTrustStore writes into the trust store file. getTFAPort and getPrivatePort probe
 * the usable ports with a check message until a peer answers "CheckOK".
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;

/**
 * All behaviour lives in static members, so the shared state is process-wide: one socket factory,
 * one trust manager and the protocol settings cached in Global.
 */
public class SocketManager {
  /**
   * Lazily created singleton; the object has no fields of its own, so it only gives callers an
   * instance handle.
   */
  private static SocketManager instance;
  /**
   * A null value means the key store must be loaded again; every connection method checks this
   * before creating a socket.
   */
  private static SSLSocketFactory socketFactory;
  /**
   * Replaced on every loadKeyStore call; addServerCertToTrustStore reads the chain it recorded
   * during the last server check.
   */
  private static SavingTrustManager tm;

  private SocketManager() {
  }

  /**
   * Not synchronized: two threads that both see null can each construct an instance, but neither
   * holds any state.
   */
  public static SocketManager getInstance() {
    if (instance == null) {
      instance = new SocketManager();
    }

    return instance;
  }
  
  /**
   * Passing a null tfaHome makes the protocol lookup read Properties.configPropertiesFile instead
   * of a path under a home directory.
   */
  public static void loadKeyStore(String keyStoreFile, String keyStorePass, String trustStorePassword) throws Exception{
    loadKeyStore(keyStoreFile, keyStorePass, trustStorePassword, null);
  }

  /**
   * loadKeyStore
   * @param keyStoreFile
   * @throws Exception
   */
  public static void loadKeyStore(String keyStoreFile, String keyStorePass, String trustStorePassword, String tfaHome)
      throws Exception {
    
    // The store file is opened with trustStorePassword, while keyStorePass is used only later by
    // kmf.init to unlock the private key entries.
    char[] clientKeyStorePassword = trustStorePassword.toCharArray();
    char[] keyStorePassword = keyStorePass.toCharArray();

    // The same JKS file serves as both key store and trust store: ks feeds the key manager and the
    // trust manager below.
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(new FileInputStream(keyStoreFile), clientKeyStorePassword);
    // Initialize client certificate data.
    // This is used for validity checking and printing to output.
    Properties.clientCertExpDate = Security.getCertExpDate(ks);
    Properties.clientCertValidFrom = Security.getCertValidFrom(ks);

    // The factory algorithm depends on the operating system; see getSystemSpecificKeyManager.
    KeyManagerFactory kmf = getSystemSpecificKeyManager();
    kmf.init(ks, keyStorePassword);
    // The protocol is resolved once per process; once Global.protocol is set, neither the config
    // file nor the Java version is consulted again.
    if ( Global.protocol == null ) {
      String fileName = null;
      if ( tfaHome == null ) {
        fileName =  Properties.configPropertiesFile;      
      } else {
        // For example, tfaHome "/opt/tfa" gives "/opt/tfa/internal/config.properties" on a system
        // whose separator is "/".
        fileName = tfaHome + File.separator + "internal" + File.separator + "config.properties";
      }
      if ( fileName != null && new File(fileName).exists() ) {
        Global.protocol = Utilities.getpropertyValue("protocol", fileName );       
      }
    }
    if ( Global.protocol == null ) {
      // Keeps the leading number and at most one fraction: "1.8.0_292" becomes "1.8" and selects
      // TLSv1.2, "11.0.2" becomes "11.0", and "1.6.0_45" becomes "1.6" and selects the generic
      // "TLS".
      String javaVersion = System.getProperty("java.version").replaceAll("^(\\d+(\\.\\d+)?).*", "$1");
      if (Double.parseDouble(javaVersion) >= 1.7) {
        Global.protocol = "TLSv1.2";
      } else {
        Global.protocol = "TLS";
      }
    }

    // Initialised from ks, so servers are trusted only if their chain validates against
    // certificates held in that same file.
    TrustManagerFactory tmf = getSystemSpecificTrustManager();
    tmf.init(ks);

    // The first trust manager is wrapped so the server chain is saved before the real check runs.
    X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
    tm = new SavingTrustManager(defaultTrustManager);
    
    TFACLogger.logger.debug("creating SSLContext now...");
    SSLContext context = SSLContext.getInstance(Global.protocol);
    // A null SecureRandom makes the context use the default randomness source.
    context.init(kmf.getKeyManagers(), new TrustManager[] { tm }, null);
    socketFactory = context.getSocketFactory();
    TFACLogger.logger.debug("initialized socket factory");      
    
  }

  /**
   * getSecureSocketConnection
   * @param host
   * @param port
   * @param clientKeyStoreFile
   * @param trustStorePassword
   * @return SSLSocket
   */
  public static SSLSocket getSecureSocketConnection(String host, int port,
      String clientKeyStoreFile, String trustStorePassword) {
    // Takes the key password from Properties.clientKeyStorePassword; the next overload then adds
    // Properties.tfaHome.
    return getSecureSocketConnection(host, port, clientKeyStoreFile, Properties.clientKeyStorePassword, trustStorePassword);
  }
  
  
  public static SSLSocket getSecureSocketConnection(String host, int port,
      String clientKeyStoreFile, String keyStorePasswordKey, String trustStorePassword) {
    return getSecureSocketConnection(host, port,
        clientKeyStoreFile, keyStorePasswordKey, trustStorePassword, Properties.tfaHome);
  }
  
  public static SSLSocket getSecureSocketConnection(String host, int port,
      String clientKeyStoreFile, String keyStorePasswordKey, String trustStorePassword, String tfaHome) {

    SSLSocket socket = null;

    // These system properties apply to the whole JVM, so they also affect later use of the default
    // SSL factories elsewhere in the process.
    System.setProperty("javax.net.ssl.trustStore", clientKeyStoreFile);
    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    System.setProperty("javax.net.ssl.keyStorePassword", keyStorePasswordKey);
    try {
      // Once a factory exists, the key store file and passwords passed here are not read again
      // until reloadStore or addServerCertToTrustStore clears it.
      if (socketFactory == null) {
        loadKeyStore(clientKeyStoreFile, keyStorePasswordKey, trustStorePassword, tfaHome);
      }
      // A non-null tfaHome marks command-line use: a warning is also printed to the console, and a
      // FAIL status ends the JVM with exit code 1. Without tfaHome the status is only logged, and
      // a FAIL returns null.
      String certValidityStatus = Properties.getCertValidityStatus("client");
      if(certValidityStatus.startsWith("WARNING - Certificate")){
    	  if(null != tfaHome) {
    		  LogFile.printClientLog(certValidityStatus);
    		  System.out.println(certValidityStatus);
    	  } else {
    		  TFACLogger.logger.error(certValidityStatus);
    	  }
      } else if(certValidityStatus.startsWith("FAIL - Certificate")){
    	  if(null != tfaHome) {
    		  LogFile.printClientLog(certValidityStatus);
    		  System.out.println(certValidityStatus);
    		  System.exit(1);
    	  } else {
    		  TFACLogger.logger.error(certValidityStatus);
    		  return null;
    	  }
      }
     
      // The 30-second value applies only to the TCP connect; reads on the returned socket have no
      // timeout set here.
      int timeout = 30000; // default for internal scripts
      // A non-positive port is replaced by the host's entry in the global port mapping; if there
      // is no entry, the port is left as given.
      if ( port <=0 ) {
        if ( Global.getPortMapping() != null && Global.getPortMapping().containsKey(host)) {
          printTrace("Port Mapping : " + Global.getPortMapping(), 3);
          port = Global.getPortMapping().get(host);
          printTrace("Port in Global : " + port, 3);
        }
      }
      
      InetSocketAddress remoteAddress;
      String hostname = host;
      Boolean useAdminIP = false;
      // In an ATP environment a remote host is reached either through its admin IP from
      // Global.atpccAdminIpMap or through the name host + "-backup", for example "node1" becomes
      // "node1-backup". Loopback is never redirected.
      if ( host != null && !host.equals("127.0.0.1")){
        try {
          if ( Properties.envType != null && Properties.envType.equals("ATP")) {
        	if(Global.atpccUseAdminIp) {
        	  TFACLogger.logger.debug("ATPCC Admin Network IP : " + Global.atpccAdminIpMap.get(host) + " For Host : " + host);
        	  hostname = Global.atpccAdminIpMap.get(host);
        	  useAdminIP = true;
        	} else {		  
              hostname = host + "-backup";
              // Resolving the backup name inside the debug message is what tests it: if the name
              // does not resolve, the catch below switches back to the plain host name.
              TFACLogger.logger.debug("ATP Backup Network IP : " + InetAddress.getByName(hostname));
        	}
          }
        }catch ( UnknownHostException e ) {
          hostname = host;
          TFACLogger.logger.info("Backup ATP Network Not Found Using Network IP : " + InetAddress.getByName(hostname));
        }
      }

      printClientTrace("Connecting to host : " + hostname + " on port : " + port);
      TFACLogger.logger.debug("Connecting to host : " + hostname + " on port : " + port);
      // The socket is created unconnected so that the restricted protocols can be removed before
      // connect and handshake.
      socket = (SSLSocket) socketFactory.createSocket();
      disableRestrictedProtocols(socket, tfaHome);
      // An admin IP is resolved eagerly through InetAddress; otherwise InetSocketAddress resolves
      // the trimmed name itself.
      if(useAdminIP) {
        remoteAddress = new InetSocketAddress(InetAddress.getByName(hostname), port);
      } else {		  
        remoteAddress = new InetSocketAddress(hostname.trim(), port);
      }
      // No explicit handshake is made here; an SSLSocket starts it on the first read or write, so
      // certificate failures appear on first use.
      socket.connect(remoteAddress, timeout);     
      printClientTrace("Connected to host : " + host);
    } catch (UnknownHostException e) {
      socket = null;
      printTrace("Unknown host : " + host + " : " + e.getMessage(), 3);
      printClientStackTrace(e);
    } catch (ConnectException e) {
      socket = null;
      printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + " : " + e.getMessage(), 3);
      printClientStackTrace(e);
    } catch (IOException e) {
      socket = null;
      printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + " : " + e.getMessage(), 3);
      printClientStackTrace(e);
    } catch (Exception e) {
      socket = null;
      printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + " : " + e.getMessage(), 3);
      e.printStackTrace();
      printClientStackTrace(e);
    }
    
    return socket;
  }


  /**
   * getAuthenticatedSocketConnectionR
   * @param user
   * @param host
   * @param port
   * @param keyStore
   * @return
   */
  public static SSLSocket getAuthenticatedSocketConnectionR(String user,
      String host, int port, String keyStore) {
    // Reads the key store location and passwords from the Properties instance and connects through
    // the receiver path with a null tfaHome, so a FAIL certificate status returns null instead of
    // ending the process. The socket is returned only after isAuthenticUser reports SUCCESS for
    // the given user name.
    SSLSocket socket = null;
    try {
    	
        Properties prop = Properties.getInstance();

      String authResult = null;

      String clientKeyStoreFile = prop.trustStore;
      String keyStorePasswordKey = prop.clientKeyStorePassword;
      String trustStorePassword = prop.trustStorePassword;

      socket = getSecureSocketConnectionReceiver(host, port,
          clientKeyStoreFile,
          keyStorePasswordKey, trustStorePassword,null);
      if (socket == null) {
    	TFACLogger.logger.error("Failed to get secure socket connection to : " + host);
        return socket;
      }

      // Auto-flush makes each println in the handshake reach the peer at once, which the
      // line-by-line exchange depends on.
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

      BufferedReader in = new BufferedReader(new InputStreamReader(
              socket.getInputStream()));

      // Authenticate with the remote host first
      String password = EncryptionUtil.decrypt(keyStore);
      // The result is "SUCCESS", "FAIL" or the peer's unexpected first reply; anything other than
      // "SUCCESS" makes this method return null.
      authResult = isAuthenticUser(user, out, in, password);
      out.flush();
      if ( !authResult.equals("SUCCESS") )
        return null;
      TFACLogger.logger.debug("Authenticated receiver from client");
    } catch (Exception e) {
      TFACLogger.logger.error("Unable to connect securely to socket in host : "
              + host + " on port : " + port + ". " + e.getMessage());
      socket = null;
    }
    
    return socket;
  }


  /**
   * getAuthenticatedSocketConnectionR
   * @param host
   * @param port
   * @param keyStore
   * @return
   */
  public static SSLSocket getAuthenticatedSocketConnectionR(String host,
      int port, String keyStore) {
    // Same flow as the user variant, but the challenge identifies the caller by the local host
    // name.
    SSLSocket socket = null;
    try {
       Properties prop = Properties.getInstance();

      String authResult = null;

      String clientKeyStoreFile = prop.trustStore;
      String keyStorePasswordKey = prop.clientKeyStorePassword;
      String trustStorePassword = prop.trustStorePassword;

      socket = getSecureSocketConnectionReceiver(host, port,
          clientKeyStoreFile,
          keyStorePasswordKey, trustStorePassword,null);
      if (socket == null) {
    	  TFACLogger.logger.error("Failed to get secure socket connection to : " + host);
        return socket;
      }

      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

      BufferedReader in = new BufferedReader(new InputStreamReader(
              socket.getInputStream()));

      // Authenticate with the remote host first
      String password = EncryptionUtil.decrypt(keyStore);
      authResult = isAuthenticUser(out, in, password);
      out.flush();
      if ( !authResult.equals("SUCCESS")) {
        return null;
      }
      TFACLogger.logger.debug("Authenticated receiver from client");
    } catch (Exception e) {
      TFACLogger.logger.error("Unable to connect securely to socket in host : "
              + host + " on port : " + port + ". " + e.getMessage());
      socket = null;
    }
    return socket;
  }

  /**
   * getSocketConnectionWithIP
   * @param host
   * @param port
   * @return
   */
  public static Socket getSocketConnectionWithIP(String host, int port) {
    // Opens a plain TCP connection and logs failures only at debug level; returns null on any
    // exception.
    Socket socket = null;

    SocketFactory socketFactory = SocketFactory.getDefault();
    try {
      TFACLogger.logger.debug("Connecting to host : " + host + " on port : "
          + port);
      // This createSocket call connects at once and uses no explicit timeout, unlike the 30-second
      // connect on the TLS path.
      socket = socketFactory.createSocket(InetAddress.getByName(host), port);
    } catch (UnknownHostException e) {
      socket = null;
      TFACLogger.logger.debug("Unknown host : " + host);
    } catch (ConnectException e) {
      socket = null;
      TFACLogger.logger.debug("Unable to connect to private socket in host : "
          + host + " on port : " + port);
    } catch (IOException e) {
      socket = null;
    } catch (Exception e) {
      socket = null;
    }
    
    return socket;
  }
  
  
  /**
   * getSocketConnection
   * @param host
   * @param port
   * @return
   */
  public static Socket getSocketConnection(String host, int port) {
    // Same plain TCP connect as getSocketConnectionWithIP, but it reports through the trace and
    // log helpers and prints stack traces.
    Socket socket = null;

    SocketFactory socketFactory = SocketFactory.getDefault();
    try {
      printClientTrace("Connecting to host : " + host + " on port : "
          + port);
      socket = socketFactory.createSocket(InetAddress.getByName(host), port);
    } catch (UnknownHostException e) {
      socket = null;
      printTrace("Unknown host : " + host, 3);
      printStackTrace(e);
    } catch (ConnectException e) {
      socket = null;
      printLog("Unable to connect to private socket in host : " + host + " on port : " + port);
      printStackTrace(e);
    } catch (IOException e) {
      socket = null;
      printStackTrace(e);
    } catch (Exception e) {
      socket = null;
      printStackTrace(e);
    }

    return socket;
  }

  /**
   * getTFAPort
   * @param node
   * @return
   */
  public static String getTFAPort(String node) {
    // Asks each usable port over TLS whether the main TFA process is listening there and returns
    // the first port that answers, as a string, or null if none do. The probe line is "<local
    // host>:checkTFAMain".
    String tfaPort = null;
    BufferedReader br = null;
    String host = new Host().getHostname().trim();
    String chkConnMainTFA = host + ":checkTFAMain";
    Properties prop = Properties.getInstance();

    String clientKeyStoreFile = prop.trustStore;
    String trustStorePassword = prop.trustStorePassword;

    Socket socket;
    
    PrintWriter out;

    try {
      List<Integer> portList = prop.getUsablePorts();
      Iterator<Integer> itr = portList.iterator();

      while (itr.hasNext()) {
        int port = itr.next();
        TFACLogger.logger.debug("Trying to determine if TFA is listening on "
            + port + " in node " + node);
        try {
          
          // The four-argument overload applies Properties.clientKeyStorePassword and
          // Properties.tfaHome, so a FAIL certificate status with a home set ends the process
          // here.
          socket = SocketManager.getSecureSocketConnection(
              node.trim(), port, clientKeyStoreFile,
              trustStorePassword);
          if (socket != null) {
            out = new PrintWriter(socket.getOutputStream(), true);
            out.println(chkConnMainTFA);
            br = new BufferedReader(new InputStreamReader(
              socket.getInputStream()));
            String line;
            // readLine blocks until the peer sends a line or closes; lines other than "CheckOK"
            // are skipped until the stream ends.
            while ((line = br.readLine()) != null) {
              if (line.equals("CheckOK")) {
                TFACLogger.logger.debug("Received checkOK for port " + port);
                tfaPort = Integer.toString(port);
                break;
              }
            }
          
            // Closing the reader closes the socket input stream, which closes the socket as well,
            // so the isClosed check below is normally already true.
            br.close();
            // Cleared so that the finally block does not close the same reader a second time.
            br = null;
            
            if (tfaPort != null) {
              TFACLogger.logger.debug("Port on which TFA is listening on node "
                  + node + " is " + tfaPort);

              break;
            } else {
              if (!socket.isClosed()) {
                socket.close();
              }
            }
          }
        } catch (Exception e) {
        	// Catching each port separately lets the scan move on to the next port after a timeout
        	// or TLS error.
        	TFACLogger.logger.debug("TFA is not listening on port " + port
              + " in node " + node);
        }
      }
    } catch(Exception e) {
    	TFACLogger.logger.error("SocketManager : Exception in getTFAPort: " + e.getMessage());
    } 
    finally {
    	// Closes a reader left open when an exception ended a port's read before the explicit
    	// close.
    	try {
			if(null != br) {
				br.close();
			}
		}
    	catch (IOException e) {
    		TFACLogger.logger.error("SocketManager : Exception in getTFAPort while closing resources: " + e.getMessage());
		}
    }

    return tfaPort;
  }

  /**
   * getPrivatePort
   * @param node
   * @return
   */
  public static String getPrivatePort(String node) {
    // Probes over plain TCP for the private connection acceptor with "<local
    // host>:checkPrivateConnAcceptor" and returns the first port that answers "CheckOK", or null.
    String tfaPort = null;
    BufferedReader br = null;
    String host = new Host().getHostname().trim();
    String msg = host + ":checkPrivateConnAcceptor";
    Properties prop = Properties.getInstance();
    Socket socket;
    PrintWriter out;
    // Called outside the try, so an exception from getUsablePorts reaches the caller instead of
    // being logged.
    List<Integer> portList = prop.getUsablePorts();

    try {
      Iterator<Integer> itr = portList.iterator();
      while (itr.hasNext()) {
        int port = itr.next();
        // The main socket port is skipped: with socketPort "5000", port 5000 is never probed. A
        // non-numeric value throws and ends the whole scan through the outer catch.
        if (port == Integer.parseInt(Properties.socketPort)) {
          continue;
        }
        try {
        
          socket = SocketManager.getSocketConnectionWithIP(
              node.trim(), port);
          if (socket != null) {
            out = new PrintWriter(socket.getOutputStream(), true);
            out.println(msg);
            br = new BufferedReader(new InputStreamReader(
              socket.getInputStream()));
            String line;
            while ((line = br.readLine()) != null) {
              if (line.equals("CheckOK")) {
                TFACLogger.logger.debug("Received checkOK for port " + port);
                tfaPort = Integer.toString(port);
                break;
              }
            }
            br.close();
            br = null;
            if (tfaPort != null) {
              break;
            } else {
              if (!socket.isClosed()) {
                socket.close();
              }
            }
          }
        } catch (Exception e) {
        	TFACLogger.logger.error("PrivateConnectionAcceptor is not listening on port "
              + port + " in node " + node);
        }
      }
    }catch(Exception e) {
    	TFACLogger.logger.error("SocketManager : Exception in getPrivatePort: " + e.getMessage());
    } 
    finally {
    	try {
			if(null != br) {
				br.close();
			}
		}
    	catch (IOException e) {
    		TFACLogger.logger.error("SocketManager : Exception in getPrivatePort while closing resources: " + e.getMessage());
		}
    }
    // Logged even when no port answered, in which case the message shows null.
    TFACLogger.logger.info("Port on which PrivateConnectionAcceptor is listening on node "
            + node + " is " + tfaPort);
    return tfaPort;
  }
  
  
  /**
   * A null tfaHome makes the restricted list come from Properties.configPropertiesFile.
   */
  public static void disableRestrictedProtocols(SSLSocket socket) {
    disableRestrictedProtocols(socket, null);
  }
  
  public static void disableRestrictedProtocols(SSLSocket socket, String tfaHome) {
    String[] protocols = socket.getEnabledProtocols();
    Set<String> protocolsSet = new HashSet<String>();
    // The restricted set is loaded only while it is empty, so a config that lists nothing is read
    // again on each call.
    if ( Global.restrictedProtocols.size() == 0 ) {
      String restrictedProtocols;
      String fileName = null;
      if ( tfaHome == null ) {
        fileName =  Properties.configPropertiesFile;      
      } else {
        fileName = tfaHome + File.separator + "internal" + File.separator + "config.properties";
      }
      if ( fileName != null && new File(fileName).exists() ) {
        restrictedProtocols = Utilities.getpropertyValue("restrictedProtocols", fileName );
        if ( restrictedProtocols != null ) {
          // Only the whole value is trimmed: "SSLv3,TLSv1" yields "SSLv3" and "TLSv1", but "SSLv3,
          // TLSv1" yields " TLSv1", which matches no protocol name.
          restrictedProtocols = restrictedProtocols.trim();
          String[] strings = restrictedProtocols.split(",");
          for ( String protocol : strings ) {
            Global.restrictedProtocols.add(protocol);
          }
        }
      }
    }
    // Keeps each enabled protocol that is not restricted; the HashSet does not keep the socket's
    // original order.
    for ( String protocol : protocols ) {
      if ( !Global.restrictedProtocols.contains(protocol) ) {
        protocolsSet.add(protocol);  
      } 
    }
    socket.setEnabledProtocols(protocolsSet.toArray(new String[0]));
  }
  
  /**
   * getSystemSpecificKeyManager
   */
  
  public static KeyManagerFactory getSystemSpecificKeyManager() throws Exception{
    // Chooses the key manager algorithm by platform: the JVM default on zLinux and HP-UX,
    // "IbmX509" on AIX, and "SunX509" on Windows, Linux and Solaris. Returns null when none of the
    // checks match.
    KeyManagerFactory kmf = null;
    if ( Properties.isZlinux() ) {
      TFACLogger.logger.debug("Default KMF Algorithm: " + KeyManagerFactory.getDefaultAlgorithm() );
      kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }else if (Properties.isWindows() || Properties.isLinux() || Properties.isSolaris()) {
      kmf = KeyManagerFactory.getInstance("SunX509");
    } else if(Properties.isAIX()){
      kmf = KeyManagerFactory.getInstance("IbmX509");
    } else if ( Properties.isHPUX()) {
      kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    }
    return kmf;
  }

  
  /**
   * getSystemSpecificTrustManager
   */
  
  public static TrustManagerFactory getSystemSpecificTrustManager() throws Exception{
    // Mirrors getSystemSpecificKeyManager for trust managers, with the same platform order and a
    // null result when nothing matches.
    TrustManagerFactory tmf = null;
    if ( Properties.isZlinux() ) {
      TFACLogger.logger.debug("Default TMF Algorithm: " + TrustManagerFactory.getDefaultAlgorithm() );
      tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    } else if (Properties.isWindows() || Properties.isLinux() || Properties.isSolaris()) {
      tmf = TrustManagerFactory.getInstance("SunX509");
    } else if(Properties.isAIX()){
      tmf = TrustManagerFactory.getInstance("IbmX509");
    } else if ( Properties.isHPUX()) {
      tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    }
    
    return tmf;
  }

  /**
   * isAuthenticUser
   */
  
  public static String isAuthenticUser(String user, PrintWriter out, BufferedReader in, String password) {
    // Runs a mutual challenge-response over an open text connection. It sends "user:randomkey:<16
    // random characters>" and expects that string back encrypted with the shared password, which
    // proves the peer knows it. It then decrypts the peer's own challenge and returns it encrypted
    // under the random key, followed by the password encrypted under that key. It returns
    // "SUCCESS" only if the peer's final line is "OK".
    String response = "FAIL";
    try {
      TFACLogger.logger.debug("isAuthenticUser: on [" + user + "] Start");

      RandomString rStr = new RandomString(16);
      String key = rStr.nextString();
      out.println(user + ":randomkey:" + key); // @hostname:randomkey:random string

      String reply = in.readLine(); // encr(random string)
      // The first reply must decrypt with the password to exactly the random key sent; any other
      // value sends control to the else branch.
      if (EncryptionUtil.decryptStr(reply, password).equals(key)) {
        reply = in.readLine(); // encr(random string)
        // The order matters: the peer reads its answered challenge first and the encrypted
        // password second.
        out.println(EncryptionUtil.encryptStr(EncryptionUtil.decryptStr(reply, password), key));
        String ret = EncryptionUtil.encryptStr(password, key);
        TFACLogger.logger.debug( "Sending host key " );
        out.println(ret);

        // If the stream ends before this line, readLine returns null, the trim throws, and the
        // catch leaves the result as "FAIL".
        String auth = in.readLine().trim();
        if (auth.equals("OK")) {
          response = "SUCCESS";
        }
      } else {
        TFACLogger.logger.error("isAuthenticUser: on [" + user	+ "] Wrong key");
        // Returns the peer's raw reply instead of "FAIL", so callers comparing only against
        // "SUCCESS" still treat it as a failure.
        response = reply;
      }

    } catch (Exception e) {
      TFACLogger.logger.error("isAuthenticUser: on [" + user +"] Exception");
      e.printStackTrace();
    }

    TFACLogger.logger.debug("isAuthenticUser: on [" + user + "] End");
    return response;
  }

  /**
   * isAuthenticUser
   */
  
  public static String isAuthenticUser(PrintWriter out, BufferedReader in, String password) {
    // Same exchange as the user variant, with the trimmed local host name used as the identity in
    // the first line and in the log messages.
    String response = "FAIL";
    String host = new Host().getHostname().trim();
    try {
      TFACLogger.logger.debug("isAuthenticUser: on [" + host + "] Start");

      RandomString rStr = new RandomString(16);
      String key = rStr.nextString();
      out.println(host + ":randomkey:" + key); // @hostname:randomkey:random string

      String reply = in.readLine(); // encr(random string)
      if (EncryptionUtil.decryptStr(reply, password).equals(key)) {
        reply = in.readLine(); // encr(random string)
        out.println(EncryptionUtil.encryptStr(EncryptionUtil.decryptStr(reply, password), key));
        String ret = EncryptionUtil.encryptStr(password, key);
        TFACLogger.logger.debug( "Sending host key " );
        out.println(ret);

        String auth = in.readLine().trim();
        if (auth.equals("OK")) {
          response = "SUCCESS";
        }
      } else {
        TFACLogger.logger.error("isAuthenticUser: on [" + host	+ "] Wrong key");
        response = reply;
      }

    } catch (Exception e) {
      TFACLogger.logger.error("isAuthenticUser: on [" + host +"] Exception");
      e.printStackTrace();
    }

    TFACLogger.logger.debug("isAuthenticUser: on [" + host + "] End");
    return response;
  }

  /**
   * 
   * @param msg
   */
  private static void printLog(String msg) {
    // Writes to the client log when a log file is configured; otherwise the message goes to the
    // logger at error level.
    if ( CommandLine.logFile != null ) {
      LogFile.printClientLog(msg);
    } else {
      TFACLogger.logger.error(msg);
    }
  }

  /**
   * 
   * @param msg
   */
  public static void printClientLog(String msg) {
    // Drops the message when no log file is configured.
    if ( CommandLine.logFile != null ) {
      LogFile.printClientLog(msg);
    }
  }
  
  /**
   * 
   * @param msg
   * @param presenter
   */
  private static void printTrace(String msg, int presenter) {
    // Without a log file the message and the presenter value are passed on unchanged to
    // Output.printTrace.
    if ( CommandLine.logFile != null ) {
      LogFile.printClientTrace(msg);
    } else {      
      Output.printTrace(msg, presenter);
    }
  }

  /**
   * 
   * @param msg
   */
  private static void printClientTrace(String msg) {
    // Like printClientLog, this does nothing when no log file is configured.
    if ( CommandLine.logFile != null ) {
      LogFile.printClientTrace(msg);
    }
   }
  
  
  /**
   * 
   * @param e
   */
  private static void printStackTrace(Exception e) {
    // Falls back to standard error when no command-line writer is set.
    if ( CommandLine.printWriter != null ) {
      e.printStackTrace(CommandLine.printWriter);
    }else {
      e.printStackTrace();
    }
  }
  
  /**
   * 
   * @param e
   */
  private static void printClientStackTrace(Exception e) {
    // Prints nothing when no command-line writer is set.
    if ( CommandLine.printWriter != null ) {
      e.printStackTrace(CommandLine.printWriter);
    }
  }
    
  
  /**
   * Wraps the platform trust manager so the last server chain it was asked to check stays
   * available. It is installed only as a client-side trust manager, where checkServerTrusted is
   * the call that matters.
   */
  private static class SavingTrustManager implements X509TrustManager {
    private final X509TrustManager tm;
    private X509Certificate[] chain;
    SavingTrustManager(X509TrustManager tm) {
        this.tm = tm;
    }
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
    public void checkClientTrusted(X509Certificate[] chain,
                                    String authType) throws CertificateException {
        throw new UnsupportedOperationException();
    }
    public void checkServerTrusted(X509Certificate[] chain, String authType)
                           throws CertificateException {
        // Stored before delegating, so the chain is kept even when the delegate rejects it; this
        // is what lets addServerCertToTrustStore import an untrusted server's certificates.
        this.chain = chain;
        tm.checkServerTrusted(chain, authType);
    }
}

  /**
   * Only the factory is cleared; Global.protocol and the restricted protocol list stay cached.
   */
  public static void reloadStore() {
      socketFactory = null;
  }
  /**
   * Connects without ATP host redirection and performs the handshake explicitly. After an
   * SSLHandshakeException it rebuilds the factory from the key store and tries again. The key
   * store password system property is not set on this path.
   */
  public static SSLSocket getSecureSocketConnectionReceiver(String host, int port,
      String clientKeyStoreFile, String keyStorePasswordKey, String trustStorePassword, String tfaHome) {

    SSLSocket socket = null;

    System.setProperty("javax.net.ssl.trustStore", clientKeyStoreFile);
    System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    try {
      if (socketFactory == null) {
        loadKeyStore(clientKeyStoreFile, keyStorePasswordKey, trustStorePassword, tfaHome);
      }
      
      int timeout = 30000; // default for internal scripts
      if ( port <=0 ) {
        if ( Global.getPortMapping() != null && Global.getPortMapping().containsKey(host)) {
          printTrace("Port Mapping : " + Global.getPortMapping(), 3);
          port = Global.getPortMapping().get(host);
          printTrace("Port in Global : " + port, 3);
        }
      }
      
      boolean connected = false;
      int retry=0;
      // Runs at most three attempts: retry goes 0→1, 1→2 and 2→3, and the loop stops once retry
      // reaches 3 or a handshake succeeds.
      while (!connected && retry <=2 ) {
        retry++;
        TFACLogger.logger.debug("Connecting to host : " + host + " on port : " + port);
        // The certificate status is checked again on every attempt, so a FAIL status with a
        // tfaHome can end the process on a retry.
        String certValidityStatus = Properties.getCertValidityStatus("client");
        if(certValidityStatus.startsWith("WARNING - Certificate")){
      	  if(null != tfaHome) {
                    LogFile.printClientLog(certValidityStatus);
              System.out.println(certValidityStatus);
          } else {
                    TFACLogger.logger.error(certValidityStatus);
          }
        } else if(certValidityStatus.startsWith("FAIL - Certificate")){
      	  if(null != tfaHome) {
                    LogFile.printClientLog(certValidityStatus);
              System.out.println(certValidityStatus);
                    System.exit(1);
          } else {
                    TFACLogger.logger.error(certValidityStatus);
            return null;
          }
        }
        
        printClientTrace("Connecting to host : " + host + " on port : " + port);
        socket = (SSLSocket) socketFactory.createSocket();
        disableRestrictedProtocols(socket, tfaHome);
        InetSocketAddress remoteAddress = new InetSocketAddress(host.trim(), port);
        socket.connect(remoteAddress, timeout);  
        printClientTrace("Connected to host : " + host);
        try {
          TFACLogger.logger.debug("started handshake");
          // An explicit handshake makes trust failures show up here, where they can be retried,
          // instead of on the caller's first read.
          socket.startHandshake();
          printClientTrace("Connected to host : " + host);
          connected=true;
        } catch ( SSLHandshakeException e ) {
          // The server's chain is not trusted on sight: rebuild the socket factory from the trust store before retrying
          TFACLogger.logger.debug("handshake failed, now re-initializing..");
          loadKeyStore(clientKeyStoreFile, keyStorePasswordKey, trustStorePassword, tfaHome);
          TFACLogger.logger.debug("re-initializing done...");
          
        }
      }
    } catch (UnknownHostException e) {
      socket = null;
      printTrace("Unknown host : " + host + " : " + e.getMessage(), 3);
      printClientStackTrace(e);
    } catch (ConnectException e) {
      socket = null;
      printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + " : " + e.getMessage(), 3);
      printClientStackTrace(e);
      e.printStackTrace();
    } catch (IOException e) {
      socket = null;
      printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + " : " + e.getMessage(), 3);
      printClientStackTrace(e);
      e.printStackTrace();
    } catch (Exception e) {
      socket = null;
      printTrace("Unable to connect securely to socket in host : " + host + " on port : " + port + " : " + e.getMessage(), 3);
      e.printStackTrace();
      printClientStackTrace(e);
    }
    return socket;
  }
    
  /**
   * Imports every certificate that the wrapped trust manager recorded in the last handshake into
   * the JKS trust store, then clears the cached factory so the next connection trusts them. Any
   * exception, including a missing trust manager, yields false.
   */
  public static boolean addServerCertToTrustStore(String trustStoreFile, String trustStorePass, String tfaHome) {
        TFACLogger.logger.error("Adding certificate to trust store");
        try {
            X509Certificate[] chain = tm.chain;
            if (chain == null)
            {
            	TFACLogger.logger.debug("Could not obtain server certificate chain");
                return false;
            }

            TFACLogger.logger.debug("Server sent " + chain.length + " certificate(s):");

            KeyStore ks = KeyStore.getInstance("JKS");
            char[] trustStorePassword = trustStorePass.toCharArray();
            ks.load(new FileInputStream(trustStoreFile), trustStorePassword);
            int k = 0;
            for (int i = 0; i < chain.length; i++) {
                X509Certificate cert = chain[i];
                String alias = "receiver_pub_";
                
                // k is not reset between certificates, and each new entry takes the current k, so
                // the next search steps past it. With receiver_pub_0 and receiver_pub_1 already
                // present, a two-certificate chain is stored as receiver_pub_2 and receiver_pub_3.
                while ( ks.containsAlias(alias+k) ) {
                  k++;
                } 
                alias += k;
                
                ks.setCertificateEntry(alias, chain[i]);
                
            }

            // The file is overwritten in place, protected by the same password it was loaded with.
            ks.store(new FileOutputStream(trustStoreFile), trustStorePassword);
            TFACLogger.logger.debug("Added certificate from server.");
            // make socketFactory null to add added certificate
            socketFactory = null;
            return true;
        } catch (Exception ex) {
        	TFACLogger.logger.error("Failed to import certificate");
            return false;
        }
	}
  
  
	  /**
	   * Returns true only if every comma-separated name is among the suites supported by the
	   * default server socket factory. Names are not trimmed, so "A, B" checks " B". An empty
	   * string splits to one empty name, which no suite matches, so the result is false.
	   */
	  public static boolean isCipherSuiteSupported(String cipherSuiteNameList){
		
		boolean isValidCipher = true;
		
		SSLServerSocketFactory ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		List<String> cipherListEntered = Arrays.stream(cipherSuiteNameList.split(",")).collect(Collectors.toList());
		List<String> supportedCipherList = Arrays.stream(ssf.getSupportedCipherSuites()).collect(Collectors.toList());
		
		TFACLogger.logger.debug("New Cipher List : " + cipherListEntered);
		supportedCipherList.forEach(supported -> {
			TFACLogger.logger.debug("Supported Cipher List : " + supported);
		});
		if(!supportedCipherList.containsAll(cipherListEntered))
			isValidCipher = false;
		
		return isValidCipher;
		
	}

	public static void main(String[] args) {
  }
}

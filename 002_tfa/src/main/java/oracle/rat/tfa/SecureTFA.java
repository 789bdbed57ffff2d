/*
 * Waits until the TFA hosts match the cluster nodes and every remote host reports the local build
 * id, or until 24 hours pass, then generates SSL keystores with tfactl, pushes them to the other
 * hosts and restarts TFA on every node. run drives the whole flow from a single thread, waiting on
 * its own monitor between steps. The order it follows is: poll isClusterNodesUpgraded, tell remote
 * nodes to stop their own thread with notifyRemoteNodes, run generatecerts, then call
 * copyKeystoresToRemoteNodes and restartRemoteNodes, and finish with a local sslrestart.
 * stopThread clears keeprunning and wakes any pending wait, so another thread can end the flow
 * early. handleRequest is the receiving side for the one-line socket requests the other methods
 * send.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class SecureTFA extends Thread{
	
	/**
	 * Node names read once in the constructor; isClusterNodesUpgraded compares them with the hosts
	 * TFA knows. The field stays null if getClusterNodes throws.
	 */
	private Set<String> clusterNodes = null;
	/**
	 * Set when run starts, so the 24-hour limit also counts the first 3-minute wait.
	 */
	private long startTime;
	/**
	 * Volatile because stopThread clears it from another thread while run reads it before each
	 * long step.
	 */
	public volatile boolean keeprunning = true;
	/**
	 * True when server.jks exists, the run mode is receiver and receiver.jks is missing. In that
	 * case only the receiver keystore is generated and copied.
	 */
	public boolean onlyRCert = false;
	SecureTFA(){
		if(clusterNodes == null){
			AddNodesThread add = new AddNodesThread();
			try {
				clusterNodes = add.getClusterNodes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		HsJvmHeapDumper.installDumper(this);
	}
	
	public void run()
	{
		Thread.currentThread().setName("SecureTFAThread");
		startTime = Calendar.getInstance().getTimeInMillis();
		List<String> hostsInTFA = new ArrayList<String>();
        TFACLogger.logger.info("Cluster Nodes : " + clusterNodes);
        try
        {
            // wait needs the monitor of this object; stopThread's notifyAll ends the 180000 ms
            // wait early.
            synchronized(this){
            	wait(3*60*1000); // wait for 3 minutes
            }
            if(!keeprunning) return;
            boolean secure = false;
            String tfaHome = Properties.tfaHome;
            String dataDir = Properties.dataDir;
            String ahfHome = Properties.ahfHome;
            
            String jksfile = dataDir + File.separator + "server.jks";
            String rJksfile = dataDir + File.separator + "receiver" + File.separator + "receiver.jks";
            File jkfile = new File(jksfile);
            File rjkfile = new File(rJksfile);
            if (jkfile.exists() && Properties.getTFARunMode().equals("receiver") && !rjkfile.exists()) {
            	onlyRCert = true;
            }
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Whole minutes since start, with integer division truncating; for example 200000 ms /
            // 60000 gives 3.
            long diff = (currentTime - startTime)/(60 * 1000);
            TFACLogger.logger.debug("startTime: "+startTime);
            TFACLogger.logger.debug("currentTime: "+currentTime);
            TFACLogger.logger.debug("diff: "+diff);
            // Leaves the loop after 1440 minutes (24 hours), once a keystore appears, or when
            // stopped. With onlyRCert set, an existing server.jks does not end the loop, because
            // the receiver keystore is what is missing.
            while(diff < 24 * 60 && (!jkfile.exists() || onlyRCert) && keeprunning)
            {
            	TFACLogger.logger.debug("diff: "+diff);
              	// Refreshed on each pass; the last list read here is the one later used for
              	// notifying, copying and restarting.
              	hostsInTFA = TFAHost.getHostsInTFA();
            	if(isClusterNodesUpgraded()){
			TFACLogger.logger.debug("All nodes Upgraded");
			secure = true;
			break;
            	}
	    	synchronized(this){
            		wait(3*60*1000); // wait for 3 minutes
            	}
		currentTime = Calendar.getInstance().getTimeInMillis();
            	diff = (currentTime - startTime)/(1000 * 60);
            }
            TFACLogger.logger.info("secure: "+secure+" diff: "+diff+" jks exists: "+jkfile.exists());
            // The keystore is checked again because a keystore pushed by another node through
            // handleRequest lands in dataDir and makes server.jks exist.
            if((secure || diff >= 24 * 60) && (!jkfile.exists() || onlyRCert) && keeprunning )
            {
                Process p;
                String cmd = null;
                try {
                    String jreHome = getJavaHome(tfaHome, ahfHome);
                    String tfactl = ahfHome + File.separator + "bin" + File.separator + "tfactl";
                    // The last generatecerts argument is "receiver" for the receiver-only case,
                    // otherwise 0.
                    if(onlyRCert) {
                    	cmd = tfactl + " generatecerts " + dataDir + " " + jreHome + " receiver";
                    } else
                        cmd = tfactl + " generatecerts " + dataDir + " " + jreHome + " " + 0;
                    TFACLogger.logger.info("Generate Certificates command: " + cmd);
                    TFACLogger.logger.info("Generating Certificates");
                    // Sent before generating, so that the remote threads stop through stopThread
                    // and do not generate their own certificates.
                    notifyRemoteNodes(hostsInTFA);
                    if(Properties.isWindows())
                            p = Runtime.getRuntime().exec(new String[] {
                                "cmd.exe", "/c", cmd
                            });
                    else
                            p = Runtime.getRuntime().exec(new String[] {
                                "/bin/sh", "-c", cmd
                            });
                    // Blocks until generation ends, so that the copy step below finds the files.
                    p.waitFor();
                }
                catch(Exception e)
                {
                    // A failed generation does not stop the flow; copyKeystoresToRemoteNodes then
                    // finds files missing and sends nothing.
                    TFACLogger.logger.info("Failed to generate certificates with command: " + cmd);
                    e.printStackTrace();
                }
                if(keeprunning){
                    copyKeystoresToRemoteNodes(dataDir,hostsInTFA);
                    restartRemoteNodes(hostsInTFA);
                }
                // Two minutes separate the remote restarts from the local sslrestart; stopThread
                // can cut this wait short.
                synchronized(this){
                	wait(2*60*1000); // wait for 2 minutes 
                }
                if(keeprunning){
                    String tfactl = ahfHome + File.separator + "bin" + File.separator + "tfactl";
                    String cmdrestart = tfactl + " sslrestart ";
                    TFACLogger.logger.info("Restarting Localhost: " + cmdrestart);
                    TFACLogger.logger.info("Restarting Localhost");
                    // The sslrestart process is started but not waited for, so run ends while it
                    // is still running.
                    if(Properties.isWindows())
                        Runtime.getRuntime().exec(new String[] {
                                "cmd.exe", "/c", cmdrestart
                        });
                    else
                        Runtime.getRuntime().exec(new String[] {
                        	"/bin/sh", "-c", cmdrestart
                        });
                }
            }
        }
        catch(InterruptedException ee)
        {
            TFACLogger.logger.debug("Caught Interrupt Signal in SecureTFA Thread");
	    // Interrupting the thread ends run the same way stopThread does.
	    keeprunning = false;
        }
        catch(Exception e)
        {
            TFACLogger.logger.error("Exception in SecureTFA Thread : "+e.getMessage());
            e.printStackTrace();
        }
        TFACLogger.alertlogger.info("Thread Completed");
	}
	
	/**
	 * synchronized because notifyAll requires holding the monitor that run waits on.
	 */
	public synchronized void stopThread(){
		keeprunning = false;
		notifyAll();
	}
	
	/**
	 * Picks the Java home in this order: the jre under ahfHome, then a JAVA_HOME= line in
	 * tfa_setup.txt, then one in java_install.out, and finally tfaHome/bin/java. If an exception
	 * occurs, it returns whatever was found before it, which may be null.
	 */
	private String getJavaHome(String tfaHome,String ahfHome) {
		String jreHome = null;
		BufferedReader setupReader = null;
		BufferedReader javaInstallReader = null;
		try
		{
			if (new File(ahfHome + File.separator + "jre").exists()) {
				jreHome = ahfHome + File.separator + "jre";
			} else if(new File(tfaHome + File.separator + "tfa_setup.txt").exists())
			{
				setupReader = new BufferedReader(new FileReader(tfaHome + File.separator + "tfa_setup.txt"));
				String line;
				while((line = setupReader.readLine()) != null) {
					// "JAVA_HOME=" is 10 characters, so JAVA_HOME=/opt/jre yields /opt/jre; a
					// later matching line overrides an earlier one.
					if(line.startsWith("JAVA_HOME=")) jreHome = line.substring(10);
				}
				setupReader.close();
				setupReader = null;
				if(jreHome == null)
				{
					String hn = new Host().getHostname().trim();
					// The host name is appended directly to tfaBase, with no separator added here.
					String jihome = Properties.tfaBase + hn + File.separator + "java_install.out";
					if(new File(jihome).exists())
					{
						javaInstallReader = new BufferedReader(new FileReader(jihome));
						while((line = javaInstallReader.readLine()) != null)
							if(line.startsWith("JAVA_HOME=")) jreHome = line.substring(10);
						javaInstallReader.close();
						javaInstallReader = null;
					}
				}
			}
			// Reached both when no setup file exists and when neither file had a JAVA_HOME line.
			if(jreHome == null)
				jreHome = tfaHome + File.separator + "bin" + File.separator + "java";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			// The readers are only still open here when an exception skipped their normal close,
			// which sets them to null.
			try {
				if(null != setupReader)
					setupReader.close();
				if(null != javaInstallReader)
					javaInstallReader.close();
			}catch (IOException e) {
				TFACLogger.logger.error("SecureTFA : Exception in getJavaHome while closing resources: "+e.getMessage());
			}		
		}
    		return jreHome;
	}
	
	/**
	 * Sends each keystore-related file to every other host as one request line: its name, length
	 * and content in Base64. If any required file is missing, every listed file that does exist is
	 * deleted, and nothing is sent.
	 */
	private void copyKeystoresToRemoteNodes(String dataDir, List<String> hosts)
	{
		String server =  dataDir + File.separator + "server.jks";
		String client =  dataDir + File.separator + "client.jks";
		String receiver =  dataDir + File.separator + "receiver" + File.separator + "receiver.jks";
		String sslprop_file = dataDir + File.separator + "internal" + File.separator + "ssl.properties";
		String sslprop_file_recv = dataDir + File.separator + "receiver" + File.separator + "internal" + 
				File.separator + "r.ssl.properties";
		SSLSocket socket = null;
		PrintWriter out = null;
    	
		String hostnm = null;
		String hn = new Host().getHostname().trim();
		String trustStore = Properties.trustStore;
		String ts_password = Properties.trustStorePassword;
		boolean allFilesExists = true;
		List<File> filesList = new ArrayList<File>();
		// The receiver-only case sends only the receiver keystore and its properties. Otherwise
		// server, client and ssl properties are sent, plus the receiver pair when the run mode is
		// receiver.
		if(onlyRCert) {
			filesList.add(new File(receiver));
	    		filesList.add(new File(sslprop_file_recv));
		} else {
	    		filesList.add(new File(server));
	    		filesList.add(new File(client));
	    		filesList.add(new File(sslprop_file));
	    		if(Properties.getTFARunMode().equals("receiver")) {
	    			filesList.add(new File(receiver));
	    			filesList.add(new File(sslprop_file_recv));
	    		}
		}
		// On Exadata, cellnames.txt is required and so can block the whole transfer. cellip.txt,
		// the wallet and its password file are added only when they exist, so they never count as
		// missing.
		if(Properties.isExadataConfigured())
		{
			filesList.add(new File(Properties.internalDir + File.separator + "cellnames.txt"));
			File fcellip = new File(Properties.internalDir + File.separator + "cellip.txt");
			if(fcellip.exists()) filesList.add(fcellip);
			File walletFile = new File(Properties.commonDataDir + File.separator + "wallet" + File.separator + "ewallet.p12");	
	    		if(walletFile.exists()) {
	    			filesList.add(walletFile);
	    			File walletPwd = new File(Properties.commonDataDir + File.separator + "wallet" + File.separator + ".walletpass");
	    			if(walletPwd.exists()) filesList.add(walletPwd);
	    		}	
		}	
		for(File file : filesList)
		{
			if((file != null) && (!file.exists()))
			{
				TFACLogger.logger.info("TFA Certificate "+file.getName() +" does not exist");
				allFilesExists = false;
			}
		}
		if(!allFilesExists)
		{
			for(File file: filesList)
			{
				if(file.exists())
				{	file.delete();
				}
			}
			return;
		}
		for(File file : filesList)
		{
			if((file != null) && (file.exists()))
			{
				for(String host : hosts)
				{
					try
					{
						// Built as host:zipreadyfortransferusingtag:name:length:Base64. Base64
						// contains no colon, so a 3-byte file "abc" becomes name:3:YWJj and splits
						// cleanly on the receiving side. The file is read again for every host,
						// including the local one, before the host check.
						String inputLine = hn+":"+"zipreadyfortransferusingtag"+":"+file.getName()+":"+file.length()
								+":"+Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
						hostnm = host;
				      if( !hostnm.equalsIgnoreCase(hn)){
				        TFACLogger.logger.info("remoterequest : " + inputLine);
				        TFACLogger.logger.info("Making Socket connection to :"+hostnm);
						// A new connection is opened for each file and host; 3 files and 2 remote
						// hosts make 6 connections.
						socket = SocketManager.getSecureSocketConnection(hostnm.trim(), Global.getSocketPort(), 
								trustStore,ts_password );
				        // A failed connection skips only this host for this file; the next file is
				        // still tried on it.
				        if(socket == null) 
						{
							TFACLogger.logger.info("Failed to transfer certificates to Host : "+hostnm);
							continue;
						}
						TFACLogger.logger.info("Copying "+file.getName()+" to host "+hostnm);
						// Autoflush sends the line at println; close then ends the stream before
						// the socket is closed.
						out = new PrintWriter(socket.getOutputStream(), true);
						//Send the file transfer request
			            out.println(inputLine);
			            out.close();
			            if(!socket.isClosed()){
							socket.close();
			            }
			          }
					}catch (UnknownHostException e) {
						TFACLogger.logger.info("Failed to transfer certificates to Host : "+hostnm+" "+e.getMessage());
						e.printStackTrace();
			        } catch (IOException e) {
						TFACLogger.logger.info("Failed to transfer certificates to Host : "+hostnm+" "+e.getMessage());
						e.printStackTrace();
				    }
					catch(Exception e) {
						TFACLogger.logger.info("Failed to transfer certificates to Host : "+hostnm+" "+e.getMessage());
						e.printStackTrace();
				    }
				}
			}
		}
	}
	
	/**
	 * Sends hostname:restartNode: to every host except this one over its own connection, without
	 * reading a reply. Each failure is logged and the loop goes on, so one unreachable host does
	 * not stop the others; the receiver calls Properties.restartTFA.
	 */
	private void restartRemoteNodes(List<String> hosts)
	{
		SSLSocket socket = null;  
        	PrintWriter out = null; 
		String hostnm = null;
		String hn = new Host().getHostname().trim();
		String trustStore = Properties.trustStore;
		String ts_password = Properties.trustStorePassword;
		for(String host : hosts)
		{
		  try{
			String inputLine = hn+":"+"restartNode"+":";
			hostnm = host;
		      if( !hostnm.equalsIgnoreCase(hn)){
			  TFACLogger.logger.debug("remoterequest : " + inputLine);
			  TFACLogger.logger.debug("Making Socket connection to :"+hostnm);
			  socket = SocketManager.getSecureSocketConnection(hostnm, Global.getSocketPort(), 
					  trustStore, ts_password);
			  if(socket == null) 
			    {
			       TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to restart TFA");
			       continue;
			    }
			    out = new PrintWriter(socket.getOutputStream(), true);
			    //Send the restartNode request
			    out.println(inputLine);
			    out.close();
			    if(!socket.isClosed()){
			       socket.close();
			    }
			}
		  }catch (UnknownHostException e) {
		      TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to restart TFA "+e.getMessage());
		      e.printStackTrace();
		  } catch (IOException e) {
		      TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to restart TFA "+e.getMessage());
		      e.printStackTrace();
		  }
		  catch(Exception e) {
		      TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to restart TFA "+e.getMessage());
		      e.printStackTrace();
		  }
		}
	}
    
	/**
	 * Returns false at once unless the TFA hosts equal clusterNodes, or on an ODAVMGuest contain
	 * them all. A single node passes with no network call. Otherwise each remote host is asked for
	 * its build id, and the check stops at the first host that is unreachable, fails or differs.
	 * So true means every remote host matched; for example, with nodes n1 and n2 where n2 replies
	 * X then DONE and the local id is X, the result is true.
	 */
	private boolean isClusterNodesUpgraded(){
    	Set<String> hosts = new HashSet<String>(TFAHost.getHostsInTFA());
        TFACLogger.logger.info("TFA Hosts : "+hosts);
    	boolean isUpdate = false;
		if( clusterNodes.equals(hosts) || 
				( Properties.getInstance().getNodeType().equals("ODAVMGuest") 
					&& hosts.containsAll(clusterNodes) ) ){
			if( clusterNodes.size() == 1 ){
				return true;
			} else {
				String localBuildId = Properties.getTFABuildID();
		        TFACLogger.logger.info("BuildId : "+localBuildId);
		      	SSLSocket clientSocket = null;
		      	PrintWriter out = null;
		      	BufferedReader in = null;
		      	String remoteInput;
		      	String hostnm = null;
				String trustStore = Properties.trustStore;
				String ts_password = Properties.trustStorePassword;
				String hn = new Host().getHostname().trim();			
		        for (String host : hosts) {
		        	String remoteBuildId = "";
		        	hostnm = null;
		        	try {
			        	String inputLine = hn+":"+"printbuildversion";
		                hostnm = host;
						if( !hostnm.equalsIgnoreCase(hn)){
			        		TFACLogger.logger.debug("remoterequest : " + inputLine);
			        		TFACLogger.logger.debug("Making Socket connection to :"+hostnm);
							clientSocket = SocketManager.getSecureSocketConnection(
									hostnm.trim(), Global.getSocketPort(), trustStore, ts_password );
		    			}else continue;
			        	// Any host that cannot be reached ends the whole check with false, without
			        	// asking the remaining hosts.
			        	if(clientSocket == null) 
			        	{
			        		isUpdate = false;
			        		TFACLogger.logger.info("Cannot establish Socket connection to Host : "+hostnm);
			        		TFACLogger.logger.info("isClusterNodesUpgraded :"+isUpdate);
							return isUpdate;
			        	}
		                out = new PrintWriter(clientSocket.getOutputStream(), true);
		                //Send the printbuildversion request
		                out.println(inputLine);
		                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
				        // Reads until DONE or end of stream; the last line before DONE is taken as
				        // the build id. If no such line arrives, the id stays empty and cannot
				        // match a non-empty local build id.
				        while((remoteInput = in.readLine()) != null) {
					    	if(remoteInput.equals("DONE")) break;
					    	else remoteBuildId = remoteInput;
				    	}
				    	out.close();
			        	in.close();
			        	in = null;
			        	if(!clientSocket.isClosed()){
			        		clientSocket.close();
		                }
			        	TFACLogger.logger.info("Host "+hostnm+" BuildId : "+remoteBuildId);
			        	TFACLogger.logger.info("Is localBuildId and remoteBuildId same : "+remoteBuildId.equals(localBuildId));
			        	if(remoteBuildId.equals(localBuildId)) 
			        		isUpdate = true;
			        	else
			        		isUpdate = false;
			        	
		        	}catch (UnknownHostException e) {
		        		// Any exception counts as not upgraded and stops asking further hosts.
		        		isUpdate = false;
						TFACLogger.logger.info("Don't know about host: "+hostnm);
				    	break;
				    } catch (IOException e) {
				    	isUpdate = false;
						TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+hostnm);
						break;
				    }
					catch(Exception e) {
						isUpdate = false;
						TFACLogger.logger.info("Exception in connecting to Host : "+hostnm);
						break;
				    } finally {
						try {
							if(null != in)
								in.close();
						}catch (IOException e) {
							TFACLogger.logger.error("SecureTFA : Exception in isClusterNodesUpgraded while closing resources: "+e.getMessage());
						}
					}
		        	if(!isUpdate){
		        		if( !hostnm.equalsIgnoreCase(hn) ){
		        			break;
		        		}
		        	}
		        }
		        // Only a remote host that stopped the check is reported
		        if(!isUpdate && hostnm != null && !hostnm.equalsIgnoreCase(hn)){
		        	TFACLogger.logger.info("Host Not Yet Upgraded : "+hostnm);
		        }
			}			
		}
        TFACLogger.logger.info("isClusterNodesUpgraded :"+isUpdate);

        return isUpdate;
    }
		
	/**
	 * Sends hostname:stopSecureTFAThread: to each other host, one connection per host and with no
	 * reply read. Failures are logged per host and the loop continues, so some remote threads may
	 * keep running.
	 */
	private void notifyRemoteNodes(List<String> hosts) 
    {
    	SSLSocket socket = null;  
    	PrintWriter out = null; 
    	String hostnm = null;
		String hn = new Host().getHostname().trim();			
		String trustStore = Properties.trustStore;
		String ts_password = Properties.trustStorePassword;
    	for (String host : hosts) {
           try{
   	        String inputLine = hn+":"+"stopSecureTFAThread"+":";
   	        hostnm = host;
                if( !hostnm.equalsIgnoreCase(hn)){
    	        TFACLogger.logger.debug("remoterequest : " + inputLine);
    	        TFACLogger.logger.debug("Making Socket connection to :"+hostnm);
    	        socket = SocketManager.getSecureSocketConnection(hostnm, Global.getSocketPort(), 
    	        		trustStore,ts_password);
		        if(socket == null) 
		        {
					TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to stop SecureTFA thread");
					continue;
		        }
	            out = new PrintWriter(socket.getOutputStream(), true);
	            //Send the stopSecureTFAThread request
	            out.println(inputLine);
	            out.close();
	            if(!socket.isClosed()){
	                socket.close();
	            }
                }
           }catch (UnknownHostException e) {
        	   TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to stop SecureTFA thread "+e.getMessage());
        	   e.printStackTrace();
            } catch (IOException e) {
        	   TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to stop SecureTFA thread "+e.getMessage());
               e.printStackTrace();
            }
            catch(Exception e) {
           	   TFACLogger.logger.info("Failed to notify Host : "+hostnm+" to stop SecureTFA thread "+e.getMessage());
               e.printStackTrace();
            }
       }
	}   

	/**
	 * The requests another node's SecureTFA sends: printbuildversion (the build id, DONE),
	 * stopSecureTFAThread, zipreadyfortransferusingtag:<file>:<length>:<Base64> (the file is kept
	 * where copyKeystoresToRemoteNodes takes it from) and restartNode.
	 */
	static void handleRequest(String verb, String[] args, PrintWriter out) {
		try {
			if (verb.equals("printbuildversion")) {
				out.println(Properties.getTFABuildID());
				out.println("DONE");
			} else if (verb.equals("stopSecureTFAThread") && Global.secureTFAThread != null) {
				Global.secureTFAThread.stopThread();
			} else if (verb.equals("restartNode")) {
				Properties.restartTFA();
			} else if (verb.equals("zipreadyfortransferusingtag")) {
				String dir;
				// Routes each file by name to the directory the sender read it from. Names not
				// listed here, ssl.properties among them, go to internalDir.
				switch (args[0]) {
				case "server.jks": case "client.jks": dir = Properties.dataDir; break;
				case "receiver.jks": dir = Properties.dataDir + File.separator + "receiver"; break;
				case "r.ssl.properties": dir = Properties.dataDir + File.separator + "receiver" + File.separator + "internal"; break;
				case "ewallet.p12": case ".walletpass": dir = Properties.commonDataDir + File.separator + "wallet"; break;
				default: dir = Properties.internalDir; // ssl.properties, cellnames.txt, cellip.txt
				}
				// args holds the parts after the verb, so args[0] is the name, args[1] the length
				// and args[2] the Base64. For example, YWJj decodes to 3 bytes and matches a
				// length of 3.
				byte[] content = Base64.getDecoder().decode(args[2]);
				if (content.length != Long.parseLong(args[1])) {
					TFACLogger.logger.error("SecureTFA : " + args[0] + " arrived incomplete");
					return;
				}
				File file = new File(dir, args[0]);
				// Creates directories that may not exist yet on this node, such as
				// receiver/internal.
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), content);
				// Removing read access for everyone and then granting it to the owner leaves the
				// file readable only by its owner.
				file.setReadable(false, false);
				file.setReadable(true, true);
				TFACLogger.logger.info("SecureTFA : received " + file);
			}
		} catch (Exception e) {
			TFACLogger.logger.error("SecureTFA : Exception in " + verb + " : " + e.getMessage());
		}
	}
}

/*
 * Keeps the set of cluster hosts, stored as TFAHost entities in the local Berkeley DB entity
 * store, in step with the other nodes and with the NODE_NAMES entry of the properties file. Most
 * methods walk the TFAHost primary index with read-uncommitted cursors. For each host other than
 * the local one, they open a TLS socket through SocketManager on Global's socket port and send a
 * one-line command prefixed with the local hostname: printhosts, hostsync, removehost, updatehost
 * or checkremovedhost. Replies are read line by line until a SUCCESS or DONE line, or until the
 * stream ends. Global's host-to-port map is shared state and is persisted with
 * Properties.writePortMappingToFile after changes; deleted hostnames are appended to the
 * removed-hosts file.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class TFAHostManager {
	/**
	 * Stores one host record locally without contacting any node, then reconciles NODE_NAMES. With
	 * a colon, the text before the first colon is the host and the next part is its port. For
	 * example, "nodeb:5000" maps nodeb to 5000 and rewrites the port mapping file. A non-numeric
	 * port makes Integer.valueOf throw before the record is stored.
	 */
	public static void addHostOnly(String hostnamePort,String username,String password, String tfaHome){
		TFACLogger.logger.debug("Inside addHostOnly : " + hostnamePort);
		String host = hostnamePort;
		if(hostnamePort.contains(":")){
			host = hostnamePort.split(":")[0];
			String port = hostnamePort.split(":")[1];
			Map<String,Integer> portMapping = Global.getPortMapping();
			portMapping.put(host, Integer.valueOf(port));
			TFACLogger.logger.debug("After updating port mapping in node : "+Global.getPortMapping());
			Properties.writePortMappingToFile(portMapping);
		}
		TFAHost tfaHost = new TFAHost(host.trim(),username,password,tfaHome);
		tfaHost.store();
		TFACLogger.logger.debug("Successfully added host : " + hostnamePort);
		checkAndUpdateNodesInTFASetup();
	}
	
	/**
	 * Pushes the whole local host list to every reachable peer. For each peer, a second cursor
	 * over the same index sends one hostsync line per known host and waits for a SUCCESS reply
	 * after each line. The catches sit outside the loop, so an UnknownHostException or IOException
	 * from one peer ends the walk for all remaining peers.
	 */
	private static void syncHosts(){
		PrintWriter out = null;
		BufferedReader in = null;
		SSLSocket sock = null; 
		EntityCursor<TFAHost> cursor1 = null;
		String host = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		
		String remoteHost = null;
		
		CursorConfig cc = new CursorConfig();
		// Read-uncommitted lets the cursor iterate without waiting on records locked by other
		// writers, at the cost of possibly seeing uncommitted changes.
		cc.setReadUncommitted(true);
		try{
			PrimaryIndex<String, TFAHost> pIdx = DbManager.getInstance().getAllEntities(TFAHost.class);
			cursor = pIdx.entities(null,cc);
			Iterator<TFAHost> iterator = cursor.iterator(); 
			while(iterator.hasNext()){
				TFAHost tfaHost = iterator.next();
				remoteHost = tfaHost.getHostname().trim();
				TFACLogger.logger.debug("I AM : " + host + " & TFAHOST is : " + remoteHost);
				
				//If Host in BDB is not myself
				if (!remoteHost.equalsIgnoreCase(host)){
					TFACLogger.logger.debug("Making Socket connection to :"+remoteHost);
					String keyStore = Properties.trustStore;
					String pwd = Properties.trustStorePassword;
					sock =  SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), keyStore, pwd);
					
					// A null socket means the peer could not be reached securely; it is skipped
					// and the walk continues with the next record.
					if(sock == null) {
						TFACLogger.logger.debug("Connection refused!" + remoteHost);
						continue;
					}
					
					out = new PrintWriter(sock.getOutputStream(),  true);
					in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					
					// A fresh cursor is needed because the outer cursor is mid-iteration; this one
					// re-reads every host, including the local host and the target peer itself.
					cursor1 = pIdx.entities(null,cc);
					Iterator<TFAHost> iterator1 = cursor1.iterator();	
					while(iterator1.hasNext()) {
						TFAHost syncHost = iterator1.next();
						TFACLogger.logger.debug("Sending Add for Sync Host : "+syncHost.getHostname());
						
						String node = syncHost.getHostname().trim();
						// Hosts without a port-map entry are skipped and never sent. For example,
						// if nodec has no port, the peer receives lines only for the mapped hosts.
						Integer port = Global.getPortMapping().get(node);
						if(port == null) continue;
						//Communicating with the Server
						out.println(host + ":hostsync:"+node+":"+port);
						TFACLogger.logger.debug("Sending Add for Sync Host : "+syncHost.getHostname() + " with port : "+port);
						    
						    String fromServer;
						    // Blocks until a line equal to SUCCESS (ignoring case) arrives or the
						    // peer closes the stream; any other line is only logged.
						    while((fromServer = in.readLine()) != null) {
						    	TFACLogger.logger.debug("Received from socket inputStream : "+fromServer);
						        if (fromServer.equalsIgnoreCase("SUCCESS"))
						            break;
						    }
					}
					// The cursor is closed and nulled here so the finally block does not close it
					// a second time. After a normal peer exchange, only the outer cursor remains
					// for finally.
					cursor1.close();
					cursor1 = null;
					in.close();
					in = null;
					TFACLogger.logger.debug("DONE receiving from socket inputStream. Closing it now...");
					if(!sock.isClosed()){
						sock.close();
					}
				}else{
					TFACLogger.logger.debug("Not sending Add to myself - I am : "+tfaHost.getHostname());
				}
			}
		}catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: "+remoteHost);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+remoteHost);
			e.printStackTrace();
		}finally{
			// A non-null cursor1 or reader here means an exception hit mid-exchange. Close
			// failures are logged and not rethrown.
			try{
				if(null != cursor){
					cursor.close();
				}
				if(null != cursor1){
					cursor1.close();
				}
				if(null != in){
					in.close();
				}
			}catch(Exception exception){
				TFACLogger.logger.error("TFAHostManager : Exception in syncHosts while closing resources: " + exception.getMessage());
			}
		}
	}
	
	/**
	 * 1. check to check if nodes in tfa_setup.txt are the one which are there in TFA
	 * 2. If not update it
	 */
	private static void checkAndUpdateNodesInTFASetup(){
		try{
			String propFile = Properties.tfaPropertiesFile;
			String propString = "NODE_NAMES";
			// A missing or empty NODE_NAMES marks an update as needed without building a new list
			// from the database.
			String nodes = Utilities.getpropertyValue(propString, propFile);
			boolean updateNeeded = false;
			TFACLogger.logger.debug("Nodes in tfa_setup.txt : " + nodes);
			if(nodes == null || nodes.length() <= 0){
				updateNeeded = true;
			}else{	
				List<String> listInTFA = TFAHost.getHostsInTFA();
				TFACLogger.logger.debug("Node List in TFA BDB : " + listInTFA);
				List<String> nodesInPropFile = new ArrayList<String>();
				// Entries are split on commas and trimmed, so "a, b" yields [a, b]; a value
				// without a comma becomes a single entry.
				if(nodes.indexOf(",") != -1){
					String[] list = nodes.split(",");
					for(String node : list){
						nodesInPropFile.add(node.trim());
					}
				}else{
					nodesInPropFile.add(nodes.trim());
				}
				TFACLogger.logger.debug("Node List in tfa_setup.txt : " + nodesInPropFile);
				boolean updateCheck = false;
				// Containment checked both ways compares the lists as sets, ignoring order and
				// duplicates. For example, a file value of "b,a" matches database hosts [a, b],
				// and nothing is written.
				if(listInTFA.containsAll(nodesInPropFile) && nodesInPropFile.containsAll(listInTFA))	updateCheck = true;
				TFACLogger.logger.debug("Update Check Status : " + updateCheck);
				if(! updateCheck){
					// Rebuilds the value as a comma-joined list in database order; for example,
					// [a, b, c] becomes "a,b,c".
					nodes = "";
					for(String node : listInTFA){
						if(nodes.length() == 0){
							nodes = node;
						}else{
							nodes=nodes+","+node;
						}
					}
					updateNeeded = true;
					TFACLogger.logger.debug("Nodes to update : " + nodes);
				}
			}
			if(updateNeeded){	
				boolean returnStatus = Utilities.updatePropertyFile(propString, nodes,propFile);
				TFACLogger.logger.info("Updated " + propString + " to " + nodes + " in tfa_setup.txt, Status : " + returnStatus);
			}
		}catch(Exception e){
			TFACLogger.logger.info("Exception in checkAndUpdateNodesInTFASetup : "+ e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Asks the given host for its host list, registers every reported host
	 * locally and then syncs the host list with the other nodes.
	 */
	public static String addHost(String hostname,String username,String password, String tfaHome){
		SSLSocket sock;
		// This status is what is returned when an UnknownHostException or IOException occurs.
		// Hosts stored before the failure stay stored.
		String cmdStatus= "FAILED TO ADD HOST";
		BufferedReader in = null;
		
		String localHostname=new Host().getHostname();
		String remoteHost = hostname.trim();
		
		String runMode = Properties.getTFARunMode();
		
		String keyStore = null;
		String pwd = null;
		try{	
			keyStore = Properties.trustStore;
			pwd = Properties.trustStorePassword;
			TFACLogger.logger.debug("Making a socket connection to : "+remoteHost);
			sock =  SocketManager.getSecureSocketConnection(remoteHost,Global.getSocketPort(), keyStore, pwd);
			// When the target is unreachable, nothing is stored and the message names the host.
			if(sock == null) {
				TFACLogger.logger.debug("Failed to get secure socket connection to : "+remoteHost);
				cmdStatus = "FAILED TO CONNECT SECURELY TO "+remoteHost ;
				return cmdStatus;
			}
			
			PrintWriter out = new PrintWriter(sock.getOutputStream(),  true);
			in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			
			//Communicating with the Server
			out.println(localHostname + ":printhosts");
			String line=null;
			
			// Reading data from Server and writing it to populate BDB
			while((line = in.readLine()) != null){   
					// A matching line carries the hostname after its last colon; for example,
					// "Host Name : nodec" yields "nodec". The record is built from fixed literal
					// strings, not from this method's username, password and tfaHome arguments.
					if(line.contains("Host Name")){
						line = line.substring(line.lastIndexOf(":")+1);
						TFACLogger.logger.debug("Host to Add"+line);
						String hostToAdd = line.trim();
						(new TFAHost(line.trim(),"blah","blah","/bah")).store();
						
						// A port lookup happens only for hosts not already mapped. If
						// SocketManager returns no port, that is only logged; the host record
						// remains stored but unmapped, so syncHosts will not advertise it.
						if(!Global.getPortMapping().containsKey(hostToAdd)){
							String port = SocketManager.getTFAPort(hostToAdd);
							if(port == null){
								TFACLogger.logger.debug("Could not determine the port on which TFA is running on node "+hostToAdd);
							}else{
								TFACLogger.logger.debug("Port on which TFA is listening in node "+hostToAdd+" : "+port);
								Map<String,Integer> portMapping = Global.getPortMapping();
								portMapping.put(hostToAdd, 
										Integer.valueOf(port));
								Properties.writePortMappingToFile(portMapping);
								TFACLogger.logger.debug("After determining remotePort, portMapping in Global : " +
										Global.getPortMapping());	
							}
						}
					}
	            // This check runs after the Host Name check, so a DONE line ends the reply.
	            // Without a DONE line, reading continues until the peer closes the stream.
	            if(line.contentEquals("DONE")){
	            	TFACLogger.logger.debug("Received Done for printhosts request");
	            	break;
	            }
            }
			in.close();
			in = null;
			if(!sock.isClosed()){
				sock.close();
			}
			
			// Runs only after the printhosts socket is closed: it pushes the merged list to all
			// peers and then rewrites NODE_NAMES. Both calls catch their own exceptions, so
			// SUCCESS reflects only the printhosts exchange.
			syncHosts();
			checkAndUpdateNodesInTFASetup();
			cmdStatus = "SUCCESS";
		}catch (UnknownHostException e) {
		    TFACLogger.logger.info("Don't know about host:" + remoteHost);
		} catch (IOException e1) {
		    TFACLogger.logger.info("Couldn't get I/O for the connection to: " + remoteHost);
		    e1.printStackTrace();
		}finally{
			try{
				if((null != in)){
					in.close();
				}
			}catch(IOException ex){
				TFACLogger.logger.error("TFAHostManager : Exception in addHost while closing resources: " + ex.getMessage());
			}
		}
		
		return cmdStatus;
	}
	
	
	/**
	 * Deletes a host locally. When sourceHost equals the local hostname, it first sends updatehost
	 * to the host being removed. After a successful delete, it sends removehost to the peers still
	 * in the database. The delete comes before the broadcast, so the removed host is no longer in
	 * the cursor and is not sent its own removehost.
	 */
	public static String removeHost(String hostname,String sourceHost) {
		File removedHostsList = new File(Properties.removedHostsFile);
		// The removed-hosts file is created up front if absent; a failure to create it is only
		// logged.
		if (!removedHostsList.exists()){
			try{
				removedHostsList.createNewFile();
			}catch(IOException e1){
   	     		TFACLogger.logger.debug("Error in creating "+Properties.removedHostsFile); 
			}
		}
		// Only the part before any colon is used; for example, "nodeb:5000" removes "nodeb".
		String removehost = hostname.split(":")[0].trim(); 
		TFACLogger.logger.debug("hostname to remove : "+removehost);
		String localHostname = new Host().getHostname().trim();
		String flag = "FAILED TO REMOVE HOST";
		String host = removehost.trim();
		try{
			//if the request has come from the host where user ran tfactl host remove command
			TFACLogger.logger.debug("Trying to update remote node "+host);
			if ((sourceHost.equalsIgnoreCase(localHostname)))
				updateRemovedNode(host);
			TFAHostDA h = new TFAHostDA();
			TFACLogger.logger.debug("Removing Host: "+ host);
			// The delete returns false when no record has that key; the flag then stays a failure
			// and nothing is appended.
			boolean status = h.pIdx.delete(host);			
	        if (status){
	        	TFACLogger.logger.debug("Host: "+host+" deleted");
	        	flag = "SUCCESS";	
	        	if ((sourceHost.equalsIgnoreCase(localHostname)))
	        		removeFromOtherNodes(host);
				// Opens the file in append mode and writes one hostname per line.
				BufferedWriter out = new BufferedWriter(new FileWriter(removedHostsList,true));
				out.write(host+"\n");
				out.close();
	        }else{
	        	TFACLogger.logger.debug("Host: "+host+" *NOT* deleted");
	        }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
	    // Runs whether or not the delete succeeded, so the properties file always reflects the
	    // current database.
	    checkAndUpdateNodesInTFASetup();
        return flag;
	}
	
	/**
	 * Logs every stored host at debug level. For the password, only whether it is non-null is
	 * logged.
	 */
	public static void dumpHosts() {
		 EntityCursor<TFAHost> cursor = null;
		 try {
			 	PrimaryIndex<String, TFAHost> pIdx = DbManager.getInstance().getAllEntities(TFAHost.class);
		        cursor = pIdx.entities();
		        Iterator<TFAHost> iterator = cursor.iterator(); 
		        while(iterator.hasNext()){
		            TFAHost tfaHost = iterator.next();
		            TFACLogger.logger.debug("Host: "+tfaHost.getUsername()+"@"+tfaHost.getHostname());
		            TFACLogger.logger.debug("  --> TFA Home: "+tfaHost.getTfaHomeDir());
		            if( tfaHost.getPassword() != null){
		            	TFACLogger.logger.debug("  --> password supplied");
		            }else{
		            	TFACLogger.logger.debug("  --> password *NOT* supplied");
		            }
		        }      
		 } finally {
		        try{
		        	// If the index lookup threw, the cursor is still null; the empty catch also
		        	// absorbs the resulting NullPointerException.
		        	cursor.close();
		        } catch (Exception e) { }
		    }
	}
	
	public static void main(String[] argv){
		String tfaHome;
		String flag;
		String hostname;
		String username;
		String password;
		String hostTfaHome;
		// All six arguments are required even for -l and -r, which use only some of them; fewer
		// arguments exit with status 1.
		if(argv.length < 6){
			TFACLogger.logger.info("Not Enough Arguments");
			System.exit(1);
		}
		tfaHome = argv[0];
		flag    = argv[1];
		hostname = argv[2];
		username = argv[3];
		password = argv[4];
		hostTfaHome = argv[5];
		String localhostname = new Host().getHostname().trim();
		// Initialises Properties from the given home before any add or remove work reads its trust
		// store and file paths.
		Properties.getInstance(tfaHome);
		HsJvmHeapDumper.installDumper();
		
		TFACLogger.logger.debug("Flag: *"+flag+"*");
		// Only -a, -r and -l are accepted; any other flag exits with status 1.
		if(!(flag.equals("-a") || 
				(flag.equals("-r")) ||
				(flag.equals("-l")))){
				
				TFACLogger.logger.info("you forgot the -a <add> or -r <remove> flag");
				System.exit(1);
		}

		if(flag.equals("-a")){
			addHost(hostname,username,password,hostTfaHome);
			dumpHosts();
		}else if(flag.equals("-l")){
			dumpHosts();
		}else if(flag.equals("-r")){
			// Passing the local hostname as the source makes removeHost propagate the removal to
			// the other nodes.
			removeHost(hostname,localhostname);
		}
	}
	
	/**
	 * Registers a host with empty username and password under its trimmed name.
	 */
	public static void registerHost(Host h, String tfaHome){
		TFAHost host = new TFAHost(h.getHostname().trim(),"","",tfaHome);
		//check is necessary as we need to ensure that it does not exists in the list.
		if(DbManager.getInstance().getDbGet().lookupHost(h.getHostname().trim()) == null ){
			host.store();
		}
	}
	
	
	/**
	 * Deletes every host other than the local one from the local database. Each deleted host's
	 * port mapping is dropped and persisted, and its name is appended to the removed-hosts file.
	 * The method returns DONE even when an exception stops the walk part-way.
	 */
	public static String updateHost() {
		File removedHostsList = new File(Properties.removedHostsFile);
		if (!removedHostsList.exists()){
			try{
	        	removedHostsList.createNewFile();
	        }catch(IOException e1){
	        	TFACLogger.logger.debug("Error in creating "+Properties.removedHostsFile); 
	        }
		}
		String status = "DONE";
		String localHostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try{
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cc);
			String remoteHost;
			TFACLogger.logger.debug("Trying to remove all nodes from " + localHostname );
			for (TFAHost tfaHost : cursor) {
				remoteHost = tfaHost.getHostname().trim();
				TFACLogger.logger.debug("I AM : " + localHostname + " & TFAHOST is : " + remoteHost);
				
				//If Host in BDB is not myself
				if (!remoteHost.equalsIgnoreCase(localHostname)){					
					TFAHostDA h = new TFAHostDA();
					TFACLogger.logger.debug("Removing Host: "+ remoteHost);
					// The port map and removed-hosts file change only when the delete actually
					// removed a record.
					if(h.pIdx.delete(remoteHost)) {
						Map<String,Integer> portMapping = Global.getPortMapping();
						portMapping.remove(remoteHost);
						Global.setPortMapping(portMapping);
						Properties props = Properties.getInstance();
						props.writePortMappingToFile(portMapping);
						BufferedWriter out = new BufferedWriter(new FileWriter(removedHostsList,true));
						out.write(remoteHost+"\n");
						out.close();
						} else {
						    TFACLogger.logger.debug("Could not remove " + remoteHost);
						}
				}
				else {
						TFACLogger.logger.debug("Not removing myself - I am : "+tfaHost.getHostname());
				}
		    }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try{
				cursor.close();
			}catch(Exception exception){}
		}
		    return status;
	}
	
	/**
	 * Broadcasts "local:removehost:hostname" to each reachable peer without reading any reply. The
	 * writer auto-flushes on println, so the line is sent before the socket is closed. An
	 * UnknownHostException or IOException ends the broadcast for the remaining peers.
	 */
	public static void removeFromOtherNodes(String hostname) {
		PrintWriter out = null;
		SSLSocket sock = null; 
		String localHostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		String remoteHost = null;	
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		try{
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null,cc);
			for (TFAHost tfaHost : cursor) {
				remoteHost = tfaHost.getHostname().trim();
				TFACLogger.logger.debug("I AM : " + localHostname + " & TFAHOST is : " + remoteHost);
				
				//If Host in BDB is not myself
				if (!remoteHost.equalsIgnoreCase(localHostname)){
					TFACLogger.logger.debug("Making Socket connection to :"+remoteHost);
					Properties props = Properties.getInstance();
					String keyStore = props.trustStore;
					String pwd = props.trustStorePassword;
					sock = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), keyStore, pwd);
					if(sock == null) {
					    TFACLogger.logger.debug("Unable to connect to "+remoteHost);
					    continue;
					}
					out = new PrintWriter(sock.getOutputStream(),  true);
					//Communicating with the Server
					out.println(localHostname + ":removehost:"+hostname);
					if(!sock.isClosed()){
						sock.close();
		            }
		         }
		         else {
		            TFACLogger.logger.debug("Not sending Remove to myself - I am : "+tfaHost.getHostname());
		         }
		      }
		    } catch (UnknownHostException e) {
		      TFACLogger.logger.info("Don't know about host: "+remoteHost);
		    } catch (IOException e) {
		    	TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+remoteHost);
		    	e.printStackTrace();
		    }
		    finally{
				try{
					cursor.close();
					}catch(Exception exception){}
		    }
	}
	/**
	 * Sends "local:updatehost" to the named host only and reads no reply. An unreachable host is
	 * logged at error level, and the method returns without retrying.
	 */
	public static void updateRemovedNode(String hostname) {
		PrintWriter out = null;
		SSLSocket sock = null;
		String localHostname = new Host().getHostname().trim();
		String remoteHost = hostname;	
		try{
			TFACLogger.logger.debug("Making Socket connection to :"+remoteHost);
			Properties props = Properties.getInstance();
			String keyStore = props.trustStore;
			String pwd = props.trustStorePassword;
			sock = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), keyStore, pwd);
			if(sock == null) {
			    TFACLogger.logger.error("Cannot update the host list in " + remoteHost);
			    return;
			}
		out = new PrintWriter(sock.getOutputStream(),  true);
		//Communicating with the Server
		out.println(localHostname + ":updatehost");
		if(!sock.isClosed()){
			sock.close();
        	}
		    } catch (UnknownHostException e) {
		      TFACLogger.logger.info("Don't know about host: "+remoteHost);
		    } catch (IOException e) {
		    	TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+remoteHost);
		    	e.printStackTrace();
		    }
	}
	
	/**
	 * Asks each reachable peer with checkremovedhost whether this node was removed. Each REMOVED
	 * reply makes this node delete that peer from its own database and port map and record it in
	 * the removed-hosts file. For example, if local node a asks b and b replies REMOVED, a drops
	 * b.
	 */
	public static void isLocalNodeRemovedFromTFA(){
		PrintWriter out = null;
		BufferedReader in = null;
		SSLSocket sock = null; 
		String localHostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		String remoteHost = null;
		File removedHostsList = new File(Properties.removedHostsFile);
		if (!removedHostsList.exists()) {
			try {
				removedHostsList.createNewFile();
			} catch (IOException e1) {
				TFACLogger.logger.debug("Error in creating " + Properties.removedHostsFile);
			}
		}
		
	        try {
		     // The cursor runs inside this transaction. The generic catch aborts and nulls the
		     // transaction so the finally block skips its commit; every other exit, including an
		     // I/O failure, commits. Failures to begin the transaction, close the cursor or commit
		     // reach the outer catch.
		     Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		     CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn,cc);
			try {
			Iterator<TFAHost> iterator = cursor.iterator(); 
			while(iterator.hasNext()){
				TFAHost tfaHost = iterator.next();
				remoteHost = tfaHost.getHostname();
				TFACLogger.logger.debug("I AM : " + localHostname + " & TFAHOST is : " + remoteHost);
				
				//If Host in BDB is not myself
				if (!remoteHost.trim().equalsIgnoreCase(localHostname)){
					TFACLogger.logger.debug("Making Socket connection to :"+remoteHost);
					Properties props = Properties.getInstance();
					String keyStore = props.trustStore;
					String pwd = props.trustStorePassword;
					sock =  SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), keyStore, pwd);
					if(sock == null) continue;
					out = new PrintWriter(sock.getOutputStream(),  true);
					out.println(localHostname + ":checkremovedhost:" + localHostname);
					String fromServer;
					in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					// Reads until DONE or end of stream. A repeated REMOVED line is harmless
					// because only the first delete finds the record.
					while((fromServer = in.readLine()) != null) {
				        if (fromServer.equals("DONE")) break;
				        if (fromServer.equals("REMOVED")) {
							TFAHostDA h = new TFAHostDA();
							TFACLogger.logger.debug("Removing Host: "+ remoteHost);
							// The delete key is the hostname exactly as stored, untrimmed,
							// matching the record the cursor returned.
							if (h.pIdx.delete(remoteHost)){
								TFACLogger.logger.info(remoteHost+" is removed from TFA");
								Map<String,Integer> portMapping = Global.getPortMapping();
								portMapping.remove(remoteHost);
								Global.setPortMapping(portMapping);
								Properties props1 = Properties.getInstance();
								props1.writePortMappingToFile(portMapping);
								BufferedWriter out_removedFile = new BufferedWriter(new FileWriter(removedHostsList,true));
								out_removedFile.write(remoteHost+"\n");
								out_removedFile.close();
							}
						}
			        }				
					in.close();
					if(!sock.isClosed()){
						sock.close();
					}
				} else {
					TFACLogger.logger.debug("Not sending Remove to myself - I am : "+tfaHost.getHostname());
				}
			}
		}catch (UnknownHostException e) {
			TFACLogger.logger.info("Don't know about host: "+remoteHost);
		} catch (IOException e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to Host : "+remoteHost);
			e.printStackTrace();
		} catch (Exception e) { 
		    TFACLogger.logger.error("Exception in isLocalNodeRemovedFromTFA : " + e.getMessage());
		    if(cursor != null) cursor.close();
		    if(txn != null) txn.abort();
		    txn = null;
		}finally{
			try{
				cursor.close();
			}catch(Exception exception){}
			if(txn != null) txn.commit();
		}
		} catch (Exception e) {
			TFACLogger.logger.info("Caught Exception in synchosts after restart");
		}
	}
	/**
	 * At startup, collects the printhosts list from every reachable peer and reconciles. A peer
	 * whose list lacks the local hostname is scheduled for removal. Otherwise, hosts the peer has
	 * but the local database lacks are scheduled for adding, and local hosts the peer lacks are
	 * scheduled for removal. For example, with local node a holding {a, b, c}, b reporting {a, b}
	 * schedules c for removal, and b reporting {a, b, c, d} schedules d for adding.
	 */
	public static void syncHostsOnTFAStart(){
		PrintWriter out = null;
		BufferedReader in = null;
		SSLSocket sock = null; 
		String localHostname = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		String remoteHost = null;
		try{
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn,cc);
		
		List<String> hostsToRemove = new ArrayList<String>();
		List<String> hostsToAdd = new ArrayList<String>();
		try{
		Iterator<TFAHost> iterator = cursor.iterator(); 
		while(iterator.hasNext()){
			TFAHost tfaHost = iterator.next();
			List<String> hostsInRemoteHost = new ArrayList<String>();
			remoteHost = tfaHost.getHostname();
				TFACLogger.logger.debug("I AM : " + localHostname + " & TFAHOST is : " + remoteHost);
				if (!remoteHost.trim().equalsIgnoreCase(localHostname)){
					TFACLogger.logger.debug("Making Socket connection to :"+remoteHost);
					Properties props = Properties.getInstance();
					String keyStore = props.trustStore;
					String pwd = props.trustStorePassword;
					sock =  SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), keyStore, pwd);
					if(sock == null) continue;
					out = new PrintWriter(sock.getOutputStream(),  true);
					out.println(localHostname + ":printhosts");
					String fromServer;
					in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					while((fromServer = in.readLine()) != null) {
				        if (fromServer.equals("DONE")) break;
				        // Each line containing a colon contributes its second colon-separated
				        // field, trimmed; for example, "Host Name : nodec" gives "nodec". Lines
				        // without a colon are ignored.
				        if(fromServer.contains(":")){
				        	String[] fields = fromServer.split(":");
				        	if(fields.length > 1){
				        		hostsInRemoteHost.add(fields[1].trim());	
				        	}
				        }
			        }				
					in.close();
					if(!sock.isClosed()){
						sock.close();
					}
					// Get hosts in BDB
					List<String> hostList = TFAHost.getHostsInTFA();
					// - the remote node does not know about this node.
					if(!hostsInRemoteHost.contains(localHostname)){
						hostsToRemove.add(remoteHost);
					}else{
					// -- compare the remote node's host list with the local one.
						for(String node : hostsInRemoteHost){
							if(!hostList.contains(node)){
								hostsToAdd.add(node);
							}
						}
						for(String node : hostList){
							if(!hostsInRemoteHost.contains(node)){
								hostsToRemove.add(node);
							}
						}
					}
				}
			}
			// add the new nodes and remove the stale ones.
			for(String node : hostsToAdd){
				TFACLogger.logger.debug("Add Node "+node);
				addHost(node,"blah","blah","/blah");
			}
			for(String node : hostsToRemove){
				TFAHostDA h = new TFAHostDA();
				TFACLogger.logger.debug("Removing Host: "+ node);
				// Unlike the other removal paths, this one does not append to the removed-hosts
				// file.
				if (h.pIdx.delete(node)){
					TFACLogger.logger.info(node+" is removed from TFA");
					Map<String,Integer> portMapping = Global.getPortMapping();
					portMapping.remove(node);
					Global.setPortMapping(portMapping);
					Properties.writePortMappingToFile(portMapping);
				}
			}
		}catch (UnknownHostException e) {
		      TFACLogger.logger.error("Don't know about host: "+remoteHost);
		    } catch (IOException e) {
		      TFACLogger.logger.error("Couldn't get I/O for the connection to Host : "+remoteHost);
		      e.printStackTrace();
		    }catch (Exception e) { 
		      TFACLogger.logger.error("Exception in syncHostsOnTFAStart : " + e.getMessage());
		      if(cursor != null) cursor.close();
		      if(txn != null) txn.abort();
		      txn = null;
		    }finally{
				try{
					cursor.close();
				}catch(Exception exception){}
				if(txn != null) txn.commit();
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Caught Exception in synchosts after restart");
		}
	}
	/**
	 * Returns true when no record is keyed by the exact given name. The name is not trimmed, so it
	 * must match the stored key exactly.
	 */
	public static boolean isRemoteNodeRemovedFromTFA(String remoteHost) {
		boolean isRemoved = false;
		TFAHostDA h = new TFAHostDA();
		TFAHost host = h.pIdx.get(remoteHost);
		if (host == null) {
				isRemoved = true;
		}
		return isRemoved;
	}
	/**
	 * Returns the first host in cursor order, other than the local one, that accepts a TLS
	 * connection; the probe socket is closed immediately. If no peer answers, it returns the
	 * hostname of the last record visited, which may be the local host or an unreachable one. An
	 * empty store gives null. Failures to begin the transaction or open the cursor propagate to
	 * the caller.
	 */
	public static String getARemoteNode() {		
			String remoteHost = null;
			String localHostname = new Host().getHostname().trim();
			EntityCursor<TFAHost> cursor = null;
			Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
		        PrimaryIndex<String,TFAHost> pIdx = DbManager.getInstance().getAllEntities(TFAHost.class);
			cursor = pIdx.entities(txn,cc);
			try {
			Iterator<TFAHost> iterator = cursor.iterator(); 
			while(iterator.hasNext()){
				TFAHost tfaHost = iterator.next();
				remoteHost =tfaHost.getHostname();
				 if (!remoteHost.trim().equalsIgnoreCase(localHostname)){
					 TFACLogger.logger.debug("Making Socket connection to :"+remoteHost);
					 Properties props = Properties.getInstance();
					 String keyStore = props.trustStore;
					 String pwd = props.trustStorePassword;
					 SSLSocket sock = SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), keyStore, pwd);
					 if(sock == null) continue;
					 sock.close();
						return remoteHost;
		        }
		   }
		} catch (Exception e) { 
		    if(cursor != null) cursor.close();
		    if(txn != null) txn.abort();
		    txn = null;
		}finally{
			try{
				cursor.close();
			}catch(Exception exception){}
			if(txn != null) txn.commit();
		}
		return remoteHost;
	}
	
	/**
	 * Sets Global.master_node to the first record in cursor order that is either the local host
	 * (unless skipLocalNode is set) or a reachable peer. For example, with order [a (local), b, c]
	 * and skipLocalNode false, a is chosen; with skipLocalNode true and b unreachable, c is
	 * chosen. When no record qualifies, master_node keeps its previous value.
	 */
	public static void setMasterNode(boolean skipLocalNode){
			String localHostname = new Host().getHostname().trim();
			EntityCursor<TFAHost> cursor = null;
			String remoteHost = null;
			try {
		     Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		     CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(txn,cc);
			try {
			Iterator<TFAHost> iterator = cursor.iterator(); 
			while(iterator.hasNext()){
				TFAHost tfaHost = iterator.next();
				remoteHost = tfaHost.getHostname();
				TFACLogger.logger.debug("I AM : " + localHostname + " & TFAHOST is : " + remoteHost);
				if (remoteHost.trim().equalsIgnoreCase(localHostname) && !skipLocalNode){
					Global.master_node = remoteHost;
				} else if (!remoteHost.trim().equalsIgnoreCase(localHostname)){
					TFACLogger.logger.debug("Making Socket connection to :"+remoteHost);
					Properties props = Properties.getInstance();
					String keyStore = props.trustStore;
					String pwd = props.trustStorePassword;
					SSLSocket sock =  SocketManager.getSecureSocketConnection(remoteHost.trim(),Global.getSocketPort(), keyStore, pwd);
					// Unreachable peers and, through the else branch, a skipped local host
					// continue the walk; only a chosen node reaches the break.
					if(sock == null) continue;
					Global.master_node = remoteHost;
					sock.close();
				}
				else continue;
				break;
			}
			TFACLogger.logger.info("Master node : "+Global.master_node);
		} catch (Exception e) { 
		    if(cursor != null) cursor.close();
		    if(txn != null) txn.abort();
		    txn = null;
		}finally{
			try{
				cursor.close();
			}catch(Exception exception){}
			if(txn != null) txn.commit();
		}
		} catch (Exception e) {
			TFACLogger.logger.info("Caught Exception in synchosts after restart");
		}
		TFACLogger.logger.info("Master node set is : " + Global.master_node);
	}
}

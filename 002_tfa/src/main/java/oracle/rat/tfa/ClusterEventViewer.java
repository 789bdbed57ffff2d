/*
 * Listens for Oracle Clusterware events over ONS on its own thread and turns the ones of interest
 * into handler calls, index records, critical events and mail. run calls tfaEventViewer, which
 * subscribes a second instance of this class as the handler. It then polls the subscription until
 * stopThread is set, the connection drops or the thread is interrupted, and finally unsubscribes.
 * Each delivered event reaches handleEvent, which forwards CRS resource, profile and server-pool
 * changes to CrsResource.eventHandler and handles CHA incident changes itself. For CHA incidents
 * it keeps the shared Global.chaAbnormalEvents list of raised problems so a later NORMAL event can
 * clear them, and it writes RAISED or CLEARED records to IndexGlobals.dataIndexer. Through
 * addCriticalEvent and sendEmail it also registers a critical event and mails the chatfa address.
 */
package oracle.rat.tfa;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.cha.resources.diag.ChaDiagnosisMsg;
import oracle.cha.resources.diag.ChaDiagnosisMsgKey;
import oracle.clsce.ClusterEvents;
import oracle.clsce.ClusterEventsException;
import oracle.clsce.Event;
import oracle.clsce.EventHandler;
import oracle.clsce.impl.ClusterEventsNative;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.handlers.CrsResource;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.lucene.index.CorruptIndexException;

/*
 * Cluster Event listener using ONS
 * On Cluster Events received it generates a critical event for collection
 * Also it inserts/updates the data index with record for the Cluster Event
 */

public class ClusterEventViewer extends Thread implements EventHandler {
	
	private static final String EXIT_TYPE = "EONS_TEST_QUIT";
	private static final int WAIT_MS = 60000;  // 60 seconds
	/**
	 * Chooses the wait loop in tfaEventViewer: while false, the subscribing thread polls ONS
	 * itself; when true that loop is skipped.
	 */
	private static boolean callback = false;  // Set to false to use ClusterEvents Wait Mechanism.
	/**
	 * Resolves CHA message keys to problem name, description, cause and action text inside
	 * handleEvent.
	 */
	private ChaDiagnosisMsg diagMsg = new ChaDiagnosisMsg() ;
	/**
	 * Ends the poll loop in tfaEventViewer. It is set by stopThread(), by a lost ONS connection or
	 * by interruption, and it is read after each synchronized wait, so a change made under the
	 * lock is seen.
	 */
	private boolean stopThread = false;
	
	/**
	 * Each instance registers itself with HsJvmHeapDumper, including the handler instance created
	 * inside tfaEventViewer.
	 */
	public ClusterEventViewer() {
        // Register this thread with the heap dumper
        HsJvmHeapDumper.installDumper(this);
    }
		
	/**
	 * Synchronized so that notifyAll may be called; it wakes the 500 ms wait in the poll loop, so
	 * shutdown does not have to wait out the pause.
	 */
	public synchronized void stopThread() {
		stopThread = true;
		this.notifyAll();
	}
    	
	public void run() {                 
		TFACLogger.scanlogger.info("Started Cluster Event Viewer Thread...") ;
		// Any exception from subscribing or polling is only logged; the thread then finishes
		// normally.
		try {
			tfaEventViewer();
		} catch (Exception e) {
			TFACLogger.scanlogger.info("Failed to start Cluster Event Viewer") ;
		}
		TFACLogger.alertlogger.info("Thread Completed") ;
		return;
	}
 
    public void tfaEventViewer() throws Exception {
        ClusterEvents cesSubscribe = null;
        String filter = "";
        // Events are dispatched to this separate instance rather than to the running thread
        // object, so handleEvent runs with sub's diagMsg, while this object's stopThread flag
        // governs the loop.
        ClusterEventViewer sub = new ClusterEventViewer();
        
        int subOptions = 0;
        
       	// Subscribe to ONS.
            try {
                // Subscribes with an empty filter and zero options; a subscription failure is
                // logged and the method returns without entering the loop.
                cesSubscribe = new ClusterEventsNative(0);
                cesSubscribe.subscribe(filter, sub, subOptions);
            } catch (ClusterEventsException e) {
    			TFACLogger.scanlogger.info("Error: " + e.getMessage());
    			return;
            }

            if (!callback) {
                try {
                // Wait for ONS to send us events rather than using subscribe callbacks.
        		while (!stopThread) {
            		// CHECK AGAINST STOP FLAG
        			cesSubscribe.waitEvent(100);
	            		
	            	synchronized (this) { this.wait(500); } // 500 ms

	            	// A dropped connection stops the loop, after which the thread unsubscribes and
	            	// ends rather than reconnecting.
	            	if (!cesSubscribe.isConnected()) {
	        			TFACLogger.scanlogger.info("Connection to ONS lost - CRS May be down") ;
	            		stopThread = true;
	            	}
	            }
	             } catch (InterruptedException ie) {
		    		// Interruption unsubscribes here and returns, so the unsubscribe after the
		    		// loop is not reached a second time.
		    		TFACLogger.scanlogger.info("Thread  Interrupted") ;
		    		stopThread = true;
		    		cesSubscribe.unsubscribe();
		    		return;
	             }
            }

        // Unsubscribe from ONS.
		TFACLogger.scanlogger.info("Unsubscribe from ONS") ;
            // Reached once the loop ends through the flag or a lost connection.
            cesSubscribe.unsubscribe();
       
	}

	/**
	 * Event handling, called when asynchrous events are received.
	 */
	public void handleEvent(Event e, int flags) {
        // Stays empty unless addCriticalEvent runs; an empty value keeps collectionid out of the
        // RAISED record.
        String collectionId = "";
        
        // Only normal events are handled here; any flag set means the event is skipped.
        if (0 != flags) {
        		return;
        }

        // Shutdown event
        if (e.getType().equals(EXIT_TYPE)) {
        	TFACLogger.scanlogger.info("Got shutdown event") ;
			return;
        }

 		// Local host name, compared case-insensitively with the event's HOST_NAME to decide
 		// whether this node acts on a CHA incident.
 		String hostname = new Host().getHostname().trim();
		
        TFACLogger.scanlogger.debug("ClusterEventViewer EVENT TYPE " + e.getType());

        // Both maps are logged in full at debug level before dispatch; the data map supplies every
        // field the branches below test.
        Map properties = e.getPropertyMap();
        TFACLogger.scanlogger.debug(" Properties:");
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            TFACLogger.scanlogger.debug("  " + entry.getKey() + " = '" + entry.getValue() + "'");
        }

        Map data = e.getDataMap();
        TFACLogger.scanlogger.debug(" Data:");
        for (Iterator i = data.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            TFACLogger.scanlogger.debug("  " + entry.getKey() + " = '" + entry.getValue() + "'");
        }
    
        // Forwarded as MODIFY only when PREVIOUS_STATE differs from CURRENT_STATE or from
        // DERIVED_STATE, with each pair non-null. For example, PREVIOUS_STATE ONLINE with
        // CURRENT_STATE ONLINE and DERIVED_STATE INTERMEDIATE still qualifies, while an unchanged
        // state ends in the final else log.
        if (e.getType().contentEquals("CRS_RESOURCE_STATE_CHANGE") && ( data.get("PREVIOUS_STATE") != null && data.get("CURRENT_STATE") != null && !data.get("PREVIOUS_STATE").equals(data.get("CURRENT_STATE"))
            || (data.get("PREVIOUS_STATE") != null && data.get("DERIVED_STATE") != null && !data.get("PREVIOUS_STATE").equals(data.get("DERIVED_STATE")))
            )) {
        	TFACLogger.scanlogger.debug("ClusterEventViewer ATTR MONITOR EVENT, CRS_RESOURCE_STATE_CHANGE");
        	
        	CrsResource.eventHandler(e.getType(), properties, data, "MODIFY");   // --> call EVENT Handler

        } else if (e.getType().contentEquals("CRS_RESOURCE_PROFILE_CHANGE") && data.get("PROFILE_OPERATION") != null 
            && (data.get("PROFILE_OPERATION").equals("ADD") || data.get("PROFILE_OPERATION").equals("DELETE"))) {
        	TFACLogger.scanlogger.debug("ClusterEventViewer ATTR MONITOR EVENT, CRS_RESOURCE_PROFILE_CHANGE ADD/DELETE");

        	CrsResource.eventHandler(e.getType(), properties, data, ((String)data.get("PROFILE_OPERATION")));   // --> call EVENT Handler 
        	
        } else if (e.getType().contentEquals("CRS_SERVER_POOL_STATE_CHANGE")) {
        	TFACLogger.scanlogger.debug("ClusterEventViewer ATTR MONITOR EVENT, CRS_SERVER_POOL_STATE_CHANGE");
        	
        	CrsResource.eventHandler(e.getType(), properties, data, "CRS_SERVER_POOL_STATE_CHANGE");   // --> call EVENT Handler

        } else if (e.getType().contentEquals("CHA_INCIDENT_STATE_CHANGE")) {

            String problemKey=(String)data.get("PROBLEM_KEY");
            String targetName=(String)data.get("TARGET_NAME");
            String targetType=(String)data.get("TARGET_TYPE");
            String targetHost=(String)data.get("HOST_NAME");
            String timeRaised=(String)data.get("TIMESTAMP");
            String instanceName=(String)data.get("INSTANCE_NAME");

            // key of this event in the abnormal events list
            String hash = problemKey+targetHost;
            hash = hash.toLowerCase();
            
            // The description, cause and action keys derived from the problem key are resolved
            // through diagMsg for the log, the index content and the mail.
            ChaDiagnosisMsgKey problemKeys = ChaDiagnosisMsgKey.valueOf(problemKey);

            ChaDiagnosisMsgKey descriptionKey  = problemKeys.getDescription();
            ChaDiagnosisMsgKey causeKey  = problemKeys.getCause();
            ChaDiagnosisMsgKey actionKey = problemKeys.getAction();

            String problemName = diagMsg.getString(problemKeys.toString());
            String problemDescription = diagMsg.getString(descriptionKey.toString());
            String problemCause = diagMsg.getString(causeKey.toString());
            String problemAction = diagMsg.getString(actionKey.toString());

            String chaIncidentState = (String)data.get("STATE") ;

        String defaultFormatStr = "yyyy-MM-dd HH:mm:ss";
            Date estamp = null;
           
            // TIMESTAMP must match yyyy-MM-dd HH:mm:ss; if it cannot be parsed the current time is
            // used, so the records and the critical event still get a time.
            try {
                 estamp = (new SimpleDateFormat(defaultFormatStr)).parse((String)data.get("TIMESTAMP"));
                
            } catch (ParseException pe) {
                TFACLogger.scanlogger.debug("Bad Date") ;
                estamp = new Date();
            }


            // a NORMAL event only matters if it clears a known ABNORMAL event
            if (Global.chaAbnormalEvents.contains(hash) || !chaIncidentState.equalsIgnoreCase("NORMAL")) {

                // NORMAL for a tracked hash clears it: the hash is removed and a CLEARED record is
                // indexed on every node that receives the event, since no host check comes before
                // this step.
                if (Global.chaAbnormalEvents.contains(hash) && chaIncidentState.equalsIgnoreCase("NORMAL")) {
                    Global.chaAbnormalEvents.remove(hash);
                    TFACLogger.scanlogger.debug("ABNORMAL Event removed from List due to event CLEAR" + hash);

                    // index a record for the cleared CHA event
                    String status = "CLEARED";
                    // The timestamp is written as seventeen digits in yyyyMMddHHmmssSSS form and
                    // left unquoted, so the record holds it as a number.
                    DateFormat indexDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                    // The database field is the target name for database targets and the literal
                    // CHAOSEVT for all others.
                    String db = "CHAOSEVT";
                    if (targetType.equalsIgnoreCase("database")) {
                        db = targetName;
                    }
                    String pmessage = "CHA Event " + problemName + " Cleared on " + targetHost;
                    // Carries the same fields as the RAISED record below, with alertlevel 1 and no
                    // collectionid.
                    String rec = "{\"data_type\": \"event\","
                                     +"\"hostname\": \""+targetHost+"\","
                                     +"\"timestamp\": "+indexDateFormat.format(estamp)+","
                                     +"\"event_id\": \"CHAEVT\","
                                     +"\"name\": \""+problemKey+"\","
                                     +"\"content\": \""+pmessage+"\","
                                     +"\"source\": \"CHAEVT\","
                                     +"\"source_path\": \"\","
                                     +"\"source_type\": \"CHAEVT\","
                                     +"\"component\": \"CHA\","
                                     +"\"chaincidentstate\": \""+status+"\","
                                     +"\"database\": \""+db+"\","
                                     +"\"instance\": \""+instanceName+"\","
                                     +"\"alertlevel\": 1"+"}";
                    try {                
                        TFACLogger.scanlogger.debug("Indexing the record - "+rec);

                        IndexGlobals.dataIndexer.indexRecord(rec);
                        IndexGlobals.dataIndexer.commit();
                    } catch (CorruptIndexException io) {
                        // On a corrupt index the record is not added; the repair flag is set and
                        // the shared indexer reference is set to null.
                        Global.fixIndexCorruption=true;
                        IndexGlobals.dataIndexer= null;
                        TFACLogger.scanlogger.error("CorruptIndexException: Failed to add document to the index");
                        io.printStackTrace();
                    }


                } else if (Global.chaAbnormalEvents.contains(hash) && chaIncidentState.equalsIgnoreCase("ABNORMAL")) {
                    TFACLogger.scanlogger.debug("Duplicate ABNORMAL Event received"+hash);
                } else {
                    // Any untracked state other than NORMAL, or a tracked state that is neither
                    // NORMAL nor ABNORMAL, adds the hash so that a later NORMAL can clear it.
                    Global.chaAbnormalEvents.add(hash);
                    TFACLogger.scanlogger.debug("Added ABNORMAL Event received to List"+hash);
                }


                TFACLogger.scanlogger.debug("+++++++ CHA EVENT ++++++++");
                TFACLogger.scanlogger.debug("Time        : "+timeRaised);
                TFACLogger.scanlogger.debug("Target      : "+targetName);
                TFACLogger.scanlogger.debug("Problem Key : "+problemKey);
                TFACLogger.scanlogger.debug("Problem     : "+problemName);
                TFACLogger.scanlogger.debug("Description : "+problemDescription);
                TFACLogger.scanlogger.debug("Cause       : "+problemCause);
                TFACLogger.scanlogger.debug("Action      : "+problemAction);
                TFACLogger.scanlogger.debug("State       : "+chaIncidentState);
                TFACLogger.scanlogger.debug("++++++++++++++++++++++++++");

            	// Collection, RAISED indexing and mail happen only on the node whose host name
            	// matches the event's HOST_NAME.
            	if (hostname.equalsIgnoreCase(targetHost)) {
                	if ((Global.isChaAutoCollect())) {
                    
                       // This is an exact, case-sensitive match on ABNORMAL, unlike the
                       // equalsIgnoreCase checks elsewhere; the id it returns becomes
                       // collectionid.
                       if (((String)data.get("STATE")).contentEquals("ABNORMAL")) {
                            TFACLogger.scanlogger.info("setting up Critical Event for CHA Event");
                            collectionId = addCriticalEvent(estamp, data);
                       }
                    } else {
                        TFACLogger.scanlogger.info("Not setting up Critical Event for CHA Event "+problemName+"- CHA Autocollect disabled");
                    }

                    if (chaIncidentState.equalsIgnoreCase("ABNORMAL")) {

                        // index a record for the raised CHA event
                        String status = "RAISED";
                        DateFormat indexDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                        
                        String db = "CHAOSEVT";
                        if (targetType.equalsIgnoreCase("database")) {
                            db = targetName;
                        }

                        // The RAISED content adds description, cause and action, which the CLEARED
                        // record leaves out.
                        String pmessage = "CHA Event " + problemName + " Raised on " + targetHost + ": Desription " + problemDescription + ": Cause " + problemCause + ": Action " + problemAction;
                        String rec = "{\"data_type\": \"event\","
                                         +"\"hostname\": \""+targetHost+"\","
                                         +"\"timestamp\": "+indexDateFormat.format(estamp)+","
                                         +"\"event_id\": \"CHAEVT\","
                                         +"\"name\": \""+problemKey+"\","
                                         +"\"content\": \""+pmessage+"\","
                                         +"\"source\": \"CHAEVT\","
                                         +"\"source_path\": \"\","
                                         +"\"source_type\": \"CHAEVT\","
                                         +"\"component\": \"CHA\","
                                         +"\"chaincidentstate\": \""+status+"\","
                                         +"\"database\": \""+db+"\","
                                         +"\"instance\": \""+instanceName+"\","
                                         +"\"alertlevel\": 1";

                        // With no collection id the record is simply closed; otherwise
                        // collectionid is the id followed by
                        // StringUtil.getReplacementFor(targetHost).
                        if (collectionId.length() == 0) {
                            rec += "}";
                        } else {
                            rec += ","
                                    +"\"collectionid\": \""+collectionId+StringUtil.getReplacementFor(targetHost)+"\"}";
                        }
                    
                        try {
                            TFACLogger.scanlogger.debug("Indexing the record - "+rec);

                            IndexGlobals.dataIndexer.indexRecord(rec);
                            IndexGlobals.dataIndexer.commit();
                        } catch (CorruptIndexException io) {
                            Global.fixIndexCorruption=true;
                            IndexGlobals.dataIndexer= null;
                            TFACLogger.scanlogger.error("CorruptIndexException: Failed to add document to the index");
                            io.printStackTrace();
                        }
                        
                    }
        
                    // Mail goes out for both raised and cleared incidents on this host; sendEmail
                    // picks its wording from STATE.
                    if (Global.isChaNotification()) {
                        TFACLogger.scanlogger.debug("Sending email for CHA Event");
                        sendEmail(estamp, problemName, problemDescription, problemCause, problemAction,
                                  (String) data.get("STATE"), targetHost, targetName, targetType, instanceName);
                    } else {
                        TFACLogger.scanlogger.debug("Not Sending email for CHA Event - Notification Disabled");
                    }

                } else {
                    TFACLogger.scanlogger.debug("++++ CHA Event from " + targetHost + " Not "+ hostname + " ++++");
                }
            } else {
                TFACLogger.scanlogger.debug("NORMAL Event received but no ABORMAL event to CLEAR");
            }

        } else {
            TFACLogger.scanlogger.debug("++++ Not CHA/CRS Event ++++");
        }


    } // handleEvent() End
    
    /**
     * Registers a critical event for a CHA incident and returns the value from
     * Global.addToCriticalEvents, which handleEvent uses as the collection id. The lookup key is
     * built from the timestamp, the data map's toString and CHA_EVENT, so an identical event at
     * the same time finds the stored entity. New entities are stored with notify false and
     * existing ones are stored again with notify true; both are then passed to
     * addToCriticalEvents.
     */
    private String addCriticalEvent(Date timestamp, Map<String,String> data) {
 
		EventMapKey eventMapKey = new EventMapKey(timestamp, "CHA_EVENT", data.toString(), "CHA_EVENT");
		// The instance list is passed to the new entity as null.
		List<String> instanceslist = null;
        EventMapEntity elem = new EventMapDA().pIdx.get(eventMapKey);
        
		if (elem == null) {

			elem = new EventMapEntity (
					timestamp,
			                data.toString(),
			                "CHA_EVENT",
					3600000L,
					0L,
			                "CHA_EVENT",
					instanceslist);

			TFACLogger.scanlogger.debug("SearchString " + "CHA_EVENT");

			TFACLogger.scanlogger.info("Adding critical event to criticalEvents at : "+ elem.getTimestamp() + ":" + data.toString());
			TFACLogger.scanlogger.debug("Storing eventMapEntity");
			elem.setNotify(false);
			elem.setClusterwide(false);
			elem.store();
			return Global.addToCriticalEvents(elem);
		} else {
			TFACLogger.scanlogger.debug("eventMapEntity already exists in BDB");
			TFACLogger.scanlogger.debug("SearchString " + "CHA_EVENT");
			TFACLogger.scanlogger.info("Adding critical event to criticalEvents at : "+ elem.getTimestamp() + ":" +  data.toString() + ":" + "CHA_EVENT");
			elem.setNotify(true);
			elem.setClusterwide(false);
			elem.store();
			return Global.addToCriticalEvents(elem);
		}                        
    }
  
    /**
     * Builds a plain-text message and hands it to a Notification thread addressed to the chatfa
     * user. An exact ABNORMAL state selects the detected wording and any other state the cleared
     * wording; clusterware targets show the cluster name, others the database and instance. Any
     * exception, including one from a null state, is logged and swallowed so that handleEvent
     * carries on.
     */
    private void sendEmail(Date timestamp, String problemName, String problemDescription,
                           String problemCause, String problemAction, String state, String host,
                           String targetName, String targetType, String instanceName) {
        String subject = "";
        String body = "";
        try {
            if (state.contentEquals("ABNORMAL")) {
                subject = "TFA CHA Event " + problemName + " on " + host;
                body = "At " + timestamp.toString() + " Oracle Cluster Health Analyzer detected " + problemName + " on host " + host +"\n";
            } else {
                subject = "TFA CHA Event " + problemName + " Cleared on "+host;
                body = "At " + timestamp.toString() + " Oracle Cluster Health Analyzer cleared " + problemName + " on host " + host +"\n";
            }
            if (targetType.equalsIgnoreCase("clusterware")) {
                body += "Cluster: "+targetName+"\n\n";
            } else {
                body += "Database: "+targetName+" Instance: "+instanceName+"\n\n";
            }
            body += "CHA Problem Description : "+problemDescription+"\n\n";
            body += "CHA Problem Cause : "+problemCause+"\n\n";
            body += "CHA Problem Action : "+problemAction+"\n\n";
                        // The recipient comes from Global.userAddresses under chatfa; without one,
                        // no mail is sent and only the subject is logged.
                        String chatfa_address = Global.userAddresses.get("chatfa");
                        TFACLogger.scanlogger.info("CHA EVT: chatfa  User Address: " + chatfa_address);
            if (chatfa_address != null) {
                    TFACLogger.scanlogger.info("Sending Mail to " + chatfa_address + " subject " + subject);
                    (new Notification("tfa", chatfa_address, null, null, subject,
                                      body)).start();
                } else {
                    TFACLogger.scanlogger.info("Mail Address not set for subject " + subject);
                }
        } catch (Exception e) {
            TFACLogger.scanlogger.error("Exception while sending a mail : "+e.getMessage());
            e.printStackTrace();
        }
    }
    
}

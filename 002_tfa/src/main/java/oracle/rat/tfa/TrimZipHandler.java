/*
 * Runs as a background thread that waits for critical events to build up in the shared Global
 * queue, groups them, and turns them into diagnostic collection requests. run() sleeps for the
 * configured minimum wait and widens the gathering window while new events keep arriving close
 * together. It then coordinates a merged collection with the initiating node and the master node
 * through remote requests. processEvents sends events that have an auto-SRDC mapping into
 * Global.srdcBucket, keyed by database, and clusters the rest into solitary or composite groups by
 * how close their timestamps are. processSRDCS runs tfactl diagcollect -srdc through
 * fireSrdcCollection, and fireTrimZips stores one startdiagcollection Action per group. The
 * isNotify and isClusterwide flags are never cleared in this class, so once any event sets them
 * they hold for the rest of the thread.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.autosrdcs.SrdcEvent;
import oracle.rat.tfa.autosrdcs.SrdcMergeManager;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.AutoSRDCMappings;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Notification;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.SrdcXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

public class TrimZipHandler extends Thread {
    /**
     * Seconds. run() overwrites the default before the first sleep. processEvents also uses it as
     * the largest gap, in seconds, that still chains an event onto the previous group, and as the
     * number of minutes (value / 60) by which the comparison point is shifted.
     */
    private long zip_min_wait_time = 300;
    /**
     * Seconds between re-checks of the queue while gathering. run() raises it to 300 when the
     * first event is at least 30 minutes old. processEvents also uses it as the second-phase
     * chaining window.
     */
    private long zip_event_check_time = 30;
    /**
     * Seconds. While gathering, it bounds the span from the first event to the head of the queue.
     * In processEvents it bounds the span from the last reference event to the current one.
     */
    private long zip_max_wait_time = 600;
    /**
     * Set to true by any processed event that asks for notification, and never reset here. Every
     * later group handled by the same thread therefore also sends mail.
     */
    private boolean isNotify = false;
    /**
     * Set to true by any clusterwide event and never reset here. It switches the collection to
     * -node all -copy and turns on the check against running auto collections.
     */
    private boolean isClusterwide = false;
    /**
     * Passed as the extra argument to the logger calls that tag collection messages.
     */
    private final String tracefac = "COLLECT";
    /**
     * Read from Global at the start of run(). On the initiating node of a merged collection it is
     * replaced by the merged collection ID. It becomes -logid; when it is empty, fireTrimZips uses
     * the current time in milliseconds instead.
     */
    private String criticalEventsID = "";
    
    /**
     * Registers this thread with HsJvmHeapDumper when the handler is constructed, before start()
     * is called.
     */
    public TrimZipHandler() {
      HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Gathers events in three stages: an initial sleep, an optional extension loop, then
     * merged-collection coordination. It then hands the gathered list to processEvents. Any
     * InterruptedException from the sleeps ends the method through the catch at the bottom.
     */
    public void run() {
	try {
	    
	    // The configured value replaces the field default, so both this sleep and the chaining
	    // threshold in processEvents use it. It is in seconds and multiplied by 1000 for
	    // Thread.sleep.
	    this.zip_min_wait_time = Global.getMinTimeForAutoDiagCollection();
	    this.criticalEventsID = Global.getCriticalEventsID();
	    TFACLogger.logger.info("Starting : criticalEventsID : " + criticalEventsID);

            // Integer division: a wait of 330 seconds is logged as 5 minutes.
            TFACLogger.logger.info ("Sleeping for " + zip_min_wait_time / 60 + " minutes to collect events");
            Thread.sleep(zip_min_wait_time * 1000);

            // The first element is read right away, so the list must hold at least one event when
            // the thread starts. It becomes the base list that further queued events are appended
            // to.
            List<EventMapEntity> eventsWithLapsedSync = Global.getCriticalEvents();
            EventMapEntity firstEvent = eventsWithLapsedSync.get(0);
            TFACLogger.logger.debug("First event at : " + firstEvent.getTimestamp());
            TFACLogger.logger.info("Getting all critical events now : " + eventsWithLapsedSync.size());

            boolean isLongWait = false;
            boolean continueCollecting = true;

            // If the first event is already 30 minutes (1,800,000 ms) old, switch to long-wait
            // mode with 300-second checks. For example, an event 40 minutes old selects long wait;
            // one 10 minutes old keeps the 30-second checks.
            if (Calendar.getInstance().getTimeInMillis() - firstEvent.getTimestamp().getTime() >= 30 * 60 * 1000) {
                this.zip_event_check_time = 300;
                isLongWait = true;
            }

            TFACLogger.logger.debug("Sleeping for " + zip_event_check_time + " seconds to check for more events");
            Thread.sleep(zip_event_check_time * 1000);

            // Only events queued since the gathered list was taken are looked at. With an empty
            // queue both extension loops are skipped.
            if (Global.criticalEvents.size() > 0) {
                if (isLongWait) {
                    // Long-wait mode moves one queued event per pass while the newest gathered
                    // event is still at least 30 minutes old. Because the polled event is
                    // appended, the next pass tests that event's age. The loop ends once a recent
                    // event has been added or the queue is empty.
                    while (continueCollecting) {
                        EventMapEntity lastEventSoFar = eventsWithLapsedSync
                                .get(eventsWithLapsedSync.size() - 1);
                        Date lastEventSoFarDate = lastEventSoFar.getTimestamp();
                        if (Calendar.getInstance().getTimeInMillis() - lastEventSoFarDate.getTime() >= 30 * 60
                                * 1000) {
                            if (Global.criticalEvents.size() > 0) {
                                EventMapEntity event = Global.criticalEvents.poll();
                                TFACLogger.logger.info("Adding this critical event : " + event.getTimestamp());
                                eventsWithLapsedSync.add(event);
                                TFACLogger.logger.info("Sleeping for " + zip_event_check_time
                                        + " seconds to check for more events");
                                Thread.sleep(zip_event_check_time * 1000);
                            } else {
                                continueCollecting = false;
                            }
                        } else {
                            continueCollecting = false;
                        }
                    }
                } else {
                    // Short-wait mode measures from the first gathered event to the head of the
                    // queue. The loop runs only while that span is at most zip_max_wait_time
                    // seconds (600 s = 600,000 ms).
                    long timeDiff = Global.criticalEvents.peek().getTimestamp().getTime()
                            - firstEvent.getTimestamp().getTime();
                    TFACLogger.logger.debug("initial diff in minutes : " + timeDiff / 60000);
                    while (continueCollecting && timeDiff <= zip_max_wait_time * 1000) {
                        TFACLogger.logger.debug("diff in minutes : " + timeDiff / 60000);

                        EventMapEntity lastEventSoFar = eventsWithLapsedSync
                                .get(eventsWithLapsedSync.size() - 1);
                        Date lastEventSoFarDate = lastEventSoFar.getTimestamp();
                        if (Global.criticalEvents.size() > 0) {
                            // Gap in whole seconds between the queued head and the newest gathered
                            // event. Example: newest at 12:00:00 and head at 12:00:25 gives 25, so
                            // the head is absorbed; a head at 12:00:40 gives 40 and ends
                            // gathering.
                            long eventGap = (Global.criticalEvents.peek().getTimestamp().getTime()
                                    - lastEventSoFarDate.getTime()) / 1000;
                            if (eventGap <= 30) {
                                EventMapEntity event = Global.criticalEvents.poll();
                                TFACLogger.logger.info("Adding this critical event : " + event.getTimestamp());
                                eventsWithLapsedSync.add(event);
                                TFACLogger.logger.info("Sleeping for " + zip_event_check_time
                                        + " seconds to check for more events");
                                Thread.sleep(zip_event_check_time * 1000);
                            } else {
                                continueCollecting = false;
                            }
                        } else {
                            continueCollecting = false;
                        }
                        // The span is recomputed from the new queue head, so the 600-second bound
                        // always measures from the first event. An empty queue ends the loop.
                        if (Global.criticalEvents.size() > 0) {
                            timeDiff = Global.criticalEvents.peek().getTimestamp().getTime()
                                    - firstEvent.getTimestamp().getTime();
                        } else {
                            continueCollecting = false;
                        }
                    }
                }
            }

            TFACLogger.logger.info("Collection wait time is done");
            // Trimmed host name, compared against Global.MCInitiatingNode to decide this node's
            // role in a merged collection.
            String nodeName = new Host().getHostname().trim();
            
            // A known initiating node means this node is already part of a merged collection
            // started from elsewhere or from itself.
            if (null != Global.MCInitiatingNode) {
            	
            	TFACLogger.logger.info("Merged Collection initiating node - "+ Global.MCInitiatingNode);
            	
            	if (Global.MCComponentsNotCollected)
            		TFACLogger.logger.info("Components not yet Collected by Initiating Node");
            	else
            		TFACLogger.logger.info("Components have been Collected by Initiating Node");
            	
            	// A non-initiating node whose components are still pending asks the initiating
            	// node for the merged collection. A literal "NULL" reply makes this node ask the
            	// master to reset its merged-collection state, then register again under the same
            	// collection ID.
            	if (!nodeName.equals(Global.MCInitiatingNode) && Global.MCComponentsNotCollected) {
            		
            			// Request format is "<node>:getMergedCollection"; the remote side parses
            			// this colon-separated form.
            			String request = nodeName + ":getMergedCollection";
		            		String mergeMCnode = Utilities.processRequestOnRemoteNode(Global.MCInitiatingNode, request);
		            		if (mergeMCnode.equals("NULL"))
		            		{	
		            			String req = nodeName + ":resetMasterNodeMCVariables:" + Global.MCCollectionID;
		            			Utilities.processRequestOnRemoteNode(Global.master_node, req);
		            			Global.registerForMergedCollection(Global.MCCollectionID);
		            		}
		            		else
		            		{
		            			TFACLogger.logger.info("Initiating node is active");
		            		}
		            	
            		TFACLogger.logger.info("Final Merged Collection Initiating node "+ Global.MCInitiatingNode);
            		TFACLogger.logger.info("Final Merged Collection collection id "+ Global.MCCollectionID);
            	}
            }
            else {
            	//check for merged collection for local events
            	
            	TFACLogger.logger.info("Check for merged collection for local events");
            	// With no initiating node known, this node tries to register its own events' ID as
            	// a merged collection. That call may set MCInitiatingNode, which the check below
            	// reads.
            	Global.registerForMergedCollection(criticalEventsID);
            	TFACLogger.logger.info("Found merged collection and initiating node is " + Global.MCInitiatingNode);
            	
            }
            
            // Set to true on every path before the role check, so the pending flag starts as true
            // for the next handler.
            Global.MCComponentsNotCollected = true;
            TFACLogger.logger.info("MCComponentsNotCollected set to True");
            
            if (null != Global.MCInitiatingNode)  {
            	//merge collection here
            	if (nodeName.equals(Global.MCInitiatingNode))
            	{
            		TFACLogger.logger.info("Merged collection - Initiating node");
            		
            		// Read-uncommitted lets the host scan see records that other transactions have
            		// not yet committed.
            		CursorConfig cursorConfig = new CursorConfig();
            		cursorConfig.setReadUncommitted(true);

            		EntityCursor<TFAHost> allHosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, cursorConfig);
            			// The same request "<node>:getComponentsForMC:<id>" goes to every other
            			// known host.
            			String request = nodeName + ":getComponentsForMC:" + Global.MCCollectionID;
            			String allComponents = null;
					String components = null;
					TFACLogger.logger.info("Getting component list from remote nodes"); 
            			for (TFAHost tfahost : allHosts) {
            				String hostname = tfahost.getHostname();
            				
            				// The local host is skipped. Hosts that answer "NULL" add nothing.
            				// Other replies are joined with commas, so "asm,crs" and "os" give
            				// "asm,crs,os".
            				if(!hostname.equalsIgnoreCase(nodeName)) { 
            					
            					components = Utilities.processRequestOnRemoteNode(hostname, request);
            					if (!components.equals("NULL"))
            					{
            						if (null == allComponents) {
                						allComponents = components;
            					}
            					else {
            						allComponents = allComponents + "," + components;
            					}
            				}
            				}
            			}
            			// The entity cursor is closed explicitly once the loop is done; the
            			// for-each does not close it.
            			allHosts.close();
            			TFACLogger.logger.info("MC remote components list - " + allComponents);
            		
            		if (null != allComponents) {
            			if (null != eventsWithLapsedSync) {
            				TFACLogger.logger.info("Merging componets from all nodes for the merged collection");
                    			// Remote components are attached only to the first gathered event.
                    			// fireTrimZips reads extra components per event, so they reach the
                    			// group that contains that event.
                    			mergeComponentsFromAllNodes(eventsWithLapsedSync.get(0),allComponents);
                    			}
                    		} 
            			TFACLogger.logger.info("Queue size on Initiating node since components are added to 1st evnt:" + eventsWithLapsedSync.size());
            			// On the initiating node the -logid used for the collections becomes the
            			// merged collection ID.
            			if (null != Global.MCCollectionID) {
            				criticalEventsID = Global.MCCollectionID;
            			}
            			TFACLogger.logger.info("Reset master node variables from initiating node");
            			// Asks the master node to clear its merged-collection state for this ID.
            			resetMasterNodeMCVariables(Global.MCCollectionID);
            	}
            	
            	
            	else {
            		//keep only the srdc events of the merged collection
            		TFACLogger.logger.info("Merged collection - Non Initiating node. Clearnig events...");
            		Thread.sleep(10000);
            		// A non-initiating node keeps only events that have an auto-SRDC mapping, so
            		// plain trim-zip collections are not started here for a merged collection.
            		eventsWithLapsedSync = removeNonSrdcEventsFromCriticalEvents(eventsWithLapsedSync,Global.MCCollectionID);
                	}
            	//reset merged collections variables
            	Global.resetMergedCollectionVariables(Global.MCCollectionID);
    		}
            else
            {
            	// Not merged: only the local-events entry kept for a possible merged collection is
            	// dropped, through the overload that names the map.
            	TFACLogger.logger.info("Collection is not merged collection");
            	//remove local events for MC
            	Global.resetMergedCollectionVariables(criticalEventsID, "localEventsForMC");
            }
            

            

            TFACLogger.logger.debug("Out of while loop, now we can process events");
            TFACLogger.logger.info("Resetting CriticalEventsId prior to Starting AutoCollection");
            // Only the shared Global ID is cleared; the local criticalEventsID field keeps its
            // value for the -logid arguments built below.
            Global.setCriticalEventsID("");
            TFACLogger.logger.info("No of events to process - " + eventsWithLapsedSync.size());
            // processEvents is called only with a non-empty list; after the non-initiating filter
            // the list may be empty.
            if (eventsWithLapsedSync.size() > 0)
                processEvents(eventsWithLapsedSync);
        
            TFACLogger.logger.info("Done processing events");

	    // Events that arrived during processing get a new handler thread, registered in Global.
	    // Otherwise the registration is cleared so a new handler can be created later.
	    if (Global.criticalEvents.size() > 0) {
                TFACLogger.logger.info("Critical events still present in the queue.. Starting a new TrimZipHandler Thread.");
                TrimZipHandler tzh = new TrimZipHandler();
                Global.setTrimzipHandlerThread(tzh);
                tzh.start();
            } else
                Global.setTrimzipHandlerThread(null);

		
	} catch (InterruptedException e) {
	    // Interruption skips the restart and the clearing of the Global handler reference above.
	    e.printStackTrace();
	}

}

    /**
     * Sends "<localNode>:resetMasterNodeMCVariables:<collectionId>" to Global.master_node and
     * ignores the reply.
     */
    public void resetMasterNodeMCVariables(String collectionId){
    	String localNode = new Host().getHostname().trim();
		String request = localNode + ":resetMasterNodeMCVariables:" + collectionId;
		TFACLogger.logger.info("Request to master " + request);
		Utilities.processRequestOnRemoteNode(Global.master_node, request);
		
	}
    
    /**
     * Builds a new list of only the events whose name is a key in the auto-SRDC mappings. If the
     * mapping table is empty, the result is empty. Each kept event is also removed from the
     * local-events list stored for the merged collection.
     */
    public List<EventMapEntity> removeNonSrdcEventsFromCriticalEvents(List<EventMapEntity> criticalEventsNew, String mergedCollectionId) {
    	List<EventMapEntity> eventsWithLapsedSync = new ArrayList<EventMapEntity>();
    	// May be null when no local events were recorded for this collection; the removal and the
    	// write-back are then skipped.
    	List<EventMapEntity> localEvents = Global.localEventsForMC.get(mergedCollectionId);
    	TFACLogger.logger.info("Events in criticalEvents before removing non srdc events - " + criticalEventsNew.size());
    	AutoSRDCMappings srdcMappingsInstance = AutoSRDCMappings.getInstance();
		
		HashMap<String, AutoSRDCType> autoSrdcs = srdcMappingsInstance.getAutoSrdcs();
		for (EventMapEntity event : criticalEventsNew) {
			// contains and remove rely on EventMapEntity equality, so only an equal entry in the
			// stored list is dropped.
			if (!autoSrdcs.isEmpty() && autoSrdcs.containsKey(event.getEventName())) {
				if (null != localEvents && localEvents.contains(event))
				{
					localEvents.remove(event);
				}
				eventsWithLapsedSync.add(event);
			}
		}
		// The edited list is stored back under the same collection ID.
		if (null != localEvents) {
		Global.localEventsForMC.put(mergedCollectionId, localEvents);
		}
		TFACLogger.logger.info("Events in criticalEvents after removing non srdc events - " + eventsWithLapsedSync.size());
    	return eventsWithLapsedSync;
    }
    
    /**
     * Merges the comma-separated remote component list with the first event's existing extra
     * components and stores the union back on that event.
     */
    public void mergeComponentsFromAllNodes(EventMapEntity firstDmsEvent, String remoteComponentList) {
    	Set<String> hs = new HashSet<String>();
    	List<String> finalComps = new ArrayList<String>();
    	// Spaces are stripped before splitting, so "asm, crs" yields "asm" and "crs".
    	remoteComponentList =  remoteComponentList.replace(" ", "");
    	
    	String [] remoteArray = remoteComponentList.split(",");
    	// A HashSet removes duplicates but gives no order. For example, "asm,crs,asm" plus
    	// existing [os] becomes asm, crs and os in any order.
    	hs.addAll(Arrays.asList(remoteArray));
    	
    	if (null != firstDmsEvent && null != firstDmsEvent.getExtraComponents() && !firstDmsEvent.getExtraComponents().isEmpty()) {
            TFACLogger.logger.info("Existing components:" + firstDmsEvent.getExtraComponents());
            hs.addAll(firstDmsEvent.getExtraComponents());   
            }
    	finalComps.addAll(hs);
    	TFACLogger.logger.info (" final list of comps: " + finalComps);
    	firstDmsEvent.setExtraComponents(finalComps);
        
    }

    /**
     * Splits events into two paths. Mapped auto-SRDC events go into Global.srdcBucket, one set per
     * database. All other events go into processedEvents, where each entry is either a single
     * EventMapEntity or a List of events forming a composite group. Both outputs are acted on only
     * when Global.allowZips is set.
     */
    private void processEvents(List<EventMapEntity> critEvents) {
        boolean lookingForReferences = true;
        Date timestampOfLastEventInProcessedEvents = null;
        LinkedList processedEvents = null;
        AutoSRDCMappings srdcMappings = AutoSRDCMappings.getInstance();
        HashMap<String, AutoSRDCType> autosrdcs = srdcMappings.getAutoSrdcs();
        // A fresh bucket map is made for every call; processSRDCS clears it again after use.
        Global.srdcBucket = new HashMap<>();
        // Blackout.size is filled here and checked below before each event is tested.
        Blackout.setSize();

        // Adding events to Processed events
        for (int k = 0; k < critEvents.size(); k++) {
            TFACLogger.logger.info(
                    "Processing event " + critEvents.get(k).getStr() + " at .... " + critEvents.get(k).getTimestamp());

            EventMapEntity currentEvent = critEvents.get(k);
	    // Null events and events without a file name are skipped without being stored.
	    if(currentEvent == null){
	    	TFACLogger.logger.error("Not Processing event as it is null.");
		continue;
	    } else if(currentEvent.getFileName() == null){
	    	TFACLogger.logger.error("Not Processing event as FileName is null.");
		continue;
	    }

            // An event covered by a blackout is stored as processed with status false and goes no
            // further.
            if (Blackout.size > 0 && Blackout.isValidBlackout(currentEvent)) {
                TFACLogger.logger.info("Not Processing event as Blackout is set : " + currentEvent.getStr());
                currentEvent.setProcessTime(new Date());
                currentEvent.setProcessStatus(false);
                currentEvent.store();

                continue;
            }
            Date ts = currentEvent.getTimestamp();
            // Events whose name has an auto-SRDC mapping go to the SRDC bucket instead of trim-zip
            // grouping.
            if (autosrdcs.containsKey(currentEvent.getEventName())) {
                // Get DB information
                FileEntityDA da = new FileEntityDA();
                // The file entity is looked up by the event's file name through the primary index;
                // it supplies the database name.
                FileEntity file = da.pIdx.get(currentEvent.getFileName());
                if (file != null) {
                    String db = file.getDatabase();
                    // A blank database name is derived from the instance name: an instance
                    // containing "+ASM" gives "+ASM", and likewise for "+APX" and "+IOS". Other
                    // instances leave db blank or null, and that value still serves as the bucket
                    // key.
                    if (db == null || db.equals("")) {
                        if (file.getInstance().contains("+ASM"))
                            db = "+ASM";
                        else if (file.getInstance().contains("+APX"))
                            db = "+APX";
                        else if (file.getInstance().contains("+IOS"))
                            db = "+IOS";
                    }
                    TFACLogger.logger.info("Trying to add " + currentEvent.getEventName() + " with db " + db);
                    if (Global.srdcBucket.containsKey(db)) {
                        Set<SrdcEvent> evs = Global.srdcBucket.get(db);
                        // add fails when an equal SrdcEvent is already in this database's set. The
                        // current event's metadata is then attached to the first member with the
                        // same event name, and the current event is stored as processed.
                        if (!evs.add(new SrdcEvent(currentEvent))) {
                            TFACLogger.logger.info("Event " + currentEvent.getEventName() + " db " + db
                                    + ". Failed to be added as another exists ", tracefac);
                            for (SrdcEvent p : evs) {
                                if (p.getEvent().getEventName().equals(currentEvent.getEventName())) {
                                    p.addMetadata(currentEvent);
				    break;
                                }
                            }

                            currentEvent.setProcessTime(new Date());
                            currentEvent.setProcessStatus(false);
                            currentEvent.store();
                        } else {
                            TFACLogger.logger.info("Event " + currentEvent.getEventName() + " db " + db
                                    + ". Successfully added to the set", tracefac);
                            Global.srdcBucket.put(db, evs);
                        }
                    } else {
                        Set<SrdcEvent> evs = new HashSet<>();
                        TFACLogger.logger.info("Creating first Event " + currentEvent.getEventName() + " db " + db
                                + " Successfully added to the set", tracefac);
                        evs.add(new SrdcEvent(currentEvent));
                        Global.srdcBucket.put(db, evs);
                    }

                    // SRDC events also move the last-event timestamp, which affects how later
                    // non-SRDC events are chained.
                    timestampOfLastEventInProcessedEvents = currentEvent.getTimestamp();
                } else {
                    TFACLogger.logger.error("Not Processing event as FileEntity is null.");
                }
            } else {
                // The first non-SRDC event starts the list as a solitary entry and becomes the
                // timestamp reference.
                if (processedEvents == null) {
                    TFACLogger.logger.info("Adding the first event to processedEvents : " + currentEvent.getTimestamp());
                    processedEvents = new LinkedList();
                    processedEvents.add(currentEvent);
                    timestampOfLastEventInProcessedEvents = currentEvent.getTimestamp();
                } else {
                    // Reset each pass from the last reference timestamp, so a shift made in an
                    // earlier pass does not carry over.
                    Date timestampToCompare = timestampOfLastEventInProcessedEvents;
                    long waitTimeInSecs = 0;

                    if (lookingForReferences) {
                        // Phase one: an event within zip_min_wait_time seconds of the reference
                        // joins the last group. For example, with 300 s, events at 12:00:00 and
                        // 12:03:00 (180 s apart) form one composite, and 12:03:00 becomes the
                        // reference.
                        if ((ts.getTime() - timestampToCompare.getTime()) / 1000 <= zip_min_wait_time) {
                            TFACLogger.logger.info("Creating a composite event at " + ts);
                            /**
                             * Adding the lastEvent and current event together, removing the last event
                             * first and adding it back after the current event is added.
                             */
                            List compositeEvents = new ArrayList();
                            // The last entry is replaced by a flat list. An existing composite is
                            // copied member by member and a single event is wrapped, so groups
                            // never nest.
                            Object lastEvent = processedEvents.removeLast();

                            if (lastEvent != null) {
                                if (lastEvent instanceof List)
                                    compositeEvents.addAll((List) lastEvent);
                                else
                                    compositeEvents.add(lastEvent);
                            }
                            compositeEvents.add(currentEvent);
                            timestampOfLastEventInProcessedEvents = currentEvent.getTimestamp();
                            processedEvents.add(compositeEvents);
                        } else {
                            // Phase two starts when the gap exceeds the threshold. The comparison
                            // point moves forward by zip_min_wait_time / 60 whole minutes (300 s
                            // gives 5 minutes) for the check below in the same pass.
                            lookingForReferences = false;

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(timestampToCompare);

                            calendar.add(Calendar.MINUTE, (int) (zip_min_wait_time / 60));
                            timestampToCompare = calendar.getTime();

                            TFACLogger.logger.info("Added " + ((int) (zip_min_wait_time / 60))
                                    + " min to timestamp of last event in processedEvents : " + timestampToCompare);
                        }
                    }

                    // Phase two: the event joins the last group only if it is within
                    // zip_event_check_time seconds of the shifted point and within
                    // zip_max_wait_time seconds of the reference. Example: reference 12:03:00
                    // shifted to 12:08:00, event at 12:08:20 is 20 s after the shift and 320 s
                    // after the reference, so it joins.
                    if (!lookingForReferences) {
                        waitTimeInSecs = zip_event_check_time;
                        if ((ts.getTime() - timestampToCompare.getTime()) / 1000 < waitTimeInSecs
                                && (ts.getTime() - timestampOfLastEventInProcessedEvents.getTime()) / 1000 <= zip_max_wait_time) {
                            TFACLogger.logger.info("Creating a composite event at : " + ts);
                            /**
                             * Adding the lastEvent and current event together, removing the last event
                             * first and adding it back after the current event is added.
                             */
                            List compositeEvents = new ArrayList();
                            timestampToCompare = ts;
                            Object lastEvent = processedEvents.removeLast();

                            if (lastEvent != null) {
                                if (lastEvent instanceof List)
                                    compositeEvents.addAll((List) lastEvent);
                                else
                                    compositeEvents.add(lastEvent);
                            }
                            compositeEvents.add(currentEvent);
                            processedEvents.add(compositeEvents);
                        } else {
                            // Otherwise the event starts a new solitary entry, becomes the
                            // reference, and phase one applies to the next event.
                            lookingForReferences = true;
                            processedEvents.add(currentEvent);
                            timestampOfLastEventInProcessedEvents = currentEvent.getTimestamp();
                        }
                    }
                }
            }
        }
        // SRDC runs and trim-zip collections both require Global.allowZips; without it the
        // gathered events are left unfired.
        if (Global.allowZips) {
            if (Global.srdcBucket.size() > 0)
                processSRDCS();
        }

        if (null != processedEvents && Global.allowZips) {
            fireTrimZips(processedEvents);
        } else {
            TFACLogger.logger.debug("No auto diag collection as processedEvents is null");
        }
    }

    /**
     * Handles each database bucket separately. A bucket with several events merges their SRDC
     * definitions into one XML file and runs it as "-srdc autosrdc". A single event runs its own
     * SRDC by name. Every event handled is stored as processed, and the bucket map is cleared at
     * the end.
     */
    private void processSRDCS() {
        AutoSRDCMappings srdcMappings = AutoSRDCMappings.getInstance();
        HashMap<String, AutoSRDCType> autosrdcs = srdcMappings.getAutoSrdcs();
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");

        String node = new Host().getHostname().trim();
        TFACLogger.logger.info("Process SRDC function");
        for (String key : Global.srdcBucket.keySet()) {
            Set<SrdcEvent> value = Global.srdcBucket.get(key);
            Date latestTS = null;
            String latestFileName = "";
            String event = null;
            // Composite path. Parameters, metadata and collection definitions from every event in
            // the bucket are combined.
            if (value.size() > 1) {
                List<SrdcCollection> sources = new ArrayList<SrdcCollection>();
                Set<String> params = new HashSet<>();
                for (SrdcEvent p : value) {
                    TFACLogger.logger.info(p.getEvent().getEventName());
                    FileEntityDA da = new FileEntityDA();
                    FileEntity fe = da.pIdx.get(p.getEvent().getFileName());
		    // latestTS and latestFileName come from the first event in HashSet iteration order,
		    // which need not be the latest one.
		    if(latestTS == null) {
                        latestTS = p.getEvent().getTimestamp();
                        latestFileName = fe.getFileName();
		    }
                    AutoSRDCType srdc = autosrdcs.get(p.getEvent().getEventName());
                    // Metadata goes into the shared Global.autoSrdcMetadata list, which
                    // fireSrdcCollection reads for the mail and then clears.
                    Global.autoSrdcMetadata.addAll(p.getMetadata());
                    // The union of all parameter names decides whether -database and -event_time
                    // are added below.
                    params.addAll(srdc.getParameters());
                    SrdcCollection src = SrdcXMLReader.getInstance()
                            .processXML(Properties.resourcesDir + File.separator + srdc.getFileName());
                    if (src != null) {
                        sources.add(src);
                    } else {
                        TFACLogger.logger
                                .info("Trying to get collection for " + srdc.getFileName() + " Failed! ");
                    }
                    if (!isNotify) {
                        if (p.getEvent().isNotify())
                            isNotify = true;
                    }
                    p.getEvent().setProcessTime(new Date());
                    p.getEvent().setProcessStatus(false);
                    p.getEvent().store();

                    // After the loop this holds the string of the last event iterated; that
                    // event's arguments become -eventargs.
                    event = p.getEvent().getStr();
                }
                // A null merge result skips the run, but the events were already stored as
                // processed in the loop above.
                SrdcCollection src = SrdcMergeManager.merge(sources);
                if (src != null) {
                    String path = Properties.resourcesDir + File.separator + "srdc_autosrdc.xml";
                    boolean success = false;
                    // try-with-resources closes the writer even when write fails. On failure
                    // success stays false and no command is run.
                    try (BufferedWriter out = new BufferedWriter(new FileWriter(path))) {
                        out.write(src.toString());
                        TFACLogger.logger.info("autosrdc.xml file " + src.toString());
                        success = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (success) {
                        String args = "-srdc autosrdc ";
                        for (String param : params) {
                            // "database" adds "-database <bucket key> ". "event_time" adds a
                            // quoted MMM/dd/yyyy HH:mm:ss time with no trailing space.
                            if (param.equals("database"))
                                args += "-database " + key + " ";
                            else if (param.equalsIgnoreCase("event_time"))
                                args += "-event_time \"" + new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(
                                        latestTS) + "\"";
                        }
                        String tagname = "auto_srdcComposite";
                        // Tag is "auto_srdcComposite" followed directly by the
                        // yyyy_MM_dd'T'HH_mm_ss time and "_node_<host>", with no separator after
                        // Composite.
                        tagname += (df.format(latestTS)) + "_node_" + node;

                        args += " -tag " + tagname;
                        if (criticalEventsID.length() > 0)
                            args += " -logid " + criticalEventsID;
                        // Only event strings containing "arguments" pass -eventargs. Brackets are
                        // stripped, any text after the first ";" is logged and dropped, and the
                        // rest is single-quoted. For example, "[arguments x;tail]" becomes
                        // 'arguments x'.
                        if (event.contains("arguments")) {

                            String eventStr = event.replaceAll("\\[", "").replaceAll("\\]", "");
                            if (eventStr.indexOf(";") >= 0) {
                                String removedExtraData = eventStr.split(";", -1)[1];
                                TFACLogger.logger.info("Removed extra event data from string : " + removedExtraData);
                                eventStr = eventStr.split(";")[0];
                            }
                            args += " -eventargs " + quoteShellArg(eventStr);
                            
                            TFACLogger.logger.debug("Event name String : "+eventStr);
                        }
                        TFACLogger.logger.debug("Args for composite srdc :" + args);
                        fireSrdcCollection(args, latestFileName, node, tagname);
                        // The merged XML file is deleted after the run; a failed delete is only
                        // logged.
                        File delete = new File(path);
                        if (!delete.delete()) {

                            TFACLogger.logger.info("File " + path + "was not able to be deleted", tracefac);
                        }
                    }
                } else {
                    TFACLogger.logger.info("Unable to run auto collection merge was null", tracefac);
                }
            } else {
                // Single-event bucket: the set's one element decides the SRDC name and the
                // parameters.
                Iterator<SrdcEvent> it = value.iterator();
                SrdcEvent p = it.next();
                TFACLogger.logger.info(p.getEvent().getEventName());
                AutoSRDCType srdc = autosrdcs.get(p.getEvent().getEventName());
                Global.autoSrdcMetadata.addAll(p.getMetadata());

                event = p.getEvent().getStr();
                TFACLogger.logger.debug("Event name String: " + event);
                String args = "-srdc " + srdc.getName() + " ";
                for (String param : srdc.getParameters()) {
                    if (param.equals("database"))
                        args += "-database " + key + " ";
                    else if (param.equalsIgnoreCase("event_time"))
                        args += "-event_time \"" + new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(
                                p.getEvent().getTimestamp()) + "\"";
                }
                // Spaces in the event name become underscores. The tag is
                // auto_srdc<name>_<time>_node_<host>.
                String tagname = "auto_srdc" + p.getEvent().getEventName().trim().replaceAll(" ", "_");
                tagname += ("_" + df.format(p.getEvent().getTimestamp())) + "_node_" + node;

                args += " -tag " + tagname;

                if (criticalEventsID.length() > 0) {
                    args += " -logid " + criticalEventsID;
                }

                if (event.contains("arguments")) {
                    String eventStr = event.replaceAll("\\[", "").replaceAll("\\]", "");
                    if (eventStr.indexOf(";") >= 0) {
                        String removedExtraData = eventStr.split(";", -1)[1];
                        TFACLogger.logger.info("Removed extra event data event string : " + removedExtraData);
                        eventStr = eventStr.split(";")[0];
                    }
                    
                    args += " -eventargs " + quoteShellArg(eventStr);
                }

                TFACLogger.logger.info("Args :" + args);
                if (!isNotify) {
                    TFACLogger.logger.info("This was not notify");
                    if (p.getEvent().isNotify()) {
                        TFACLogger.logger.info("IsNotifiy set to true");
                        isNotify = true;
                    }
                }

                // The event is stored as processed before the command runs, so it is marked even
                // if the command fails.
                p.getEvent().setProcessTime(new Date());
                p.getEvent().setProcessStatus(false);
                p.getEvent().store();

                // The event's own file name is passed so the command can run as that file's owner.
                fireSrdcCollection(args, p.getEvent().getFileName(), node, tagname);
            }
        }
        Global.srdcBucket.clear();
    }

    /**
     * On Windows, tfactl.bat runs directly. Elsewhere the command runs as the owner of the event's
     * file, and only if TFAAccessManager grants that user access. Either way ExecUtil gets a
     * 600-second limit. Notification mail follows when isNotify is set.
     */
    private void fireSrdcCollection(String args, String fileName, String node, String tagname) {
        String tfactlCommand;

        String execdir = "";

        if (Properties.isWindows())
            execdir = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl.bat";
        else
            execdir = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";

        tfactlCommand = execdir + " diagcollect " + args;

        boolean accessGranted = false;
        String username = "";
        TFACLogger.logger.info("Command :" + tfactlCommand);
        if (Properties.isWindows()) {
            ExecUtil.execCommand(tfactlCommand, 600, TimeUnit.SECONDS);
        } else {
            // An IOException while reading the owner skips the command and leaves accessGranted
            // false; the mail then reports that the user lacks permission.
            Path path = Paths.get(fileName);
            try {
                username = Files.getOwner(path).getName();
                if (TFAAccessManager.checkUserAccess(username)) {
                    accessGranted = true;
                    ExecUtil.execCommand(username, tfactlCommand, 600, TimeUnit.SECONDS);
                } else {
                    TFACLogger.logger.info("AutoSRDC: User " + username + " does not have access to TFA");
                }
            } catch (IOException e) {
                TFACLogger.logger.info("Exception while executing SRDC command : " + e.getMessage());
                e.printStackTrace();
            }
        }

        // The mail body has one block per metadata map gathered in processSRDCS: event, time, file
        // and matching string.
        if (isNotify) {
            String groupAddr = Global.notificationAddress;
            String subject = "TFA Event Notification from " + node;
            String body = "";
            String addr = "";
            TFACLogger.logger.info("Notification from AutoSRDC's");
            for (Map metadata : Global.autoSrdcMetadata) {
                body += "Event: " + metadata.get("searchString") + "\n";
                body += "Event time: " + metadata.get("timestamp") + "\n\n";
                body += "File containing event: " + metadata.get("fileName") + "\n\n";
                body += "String containing event: " + metadata.get("str") + "\n\n";
            }

            // The results file is looked for under the repository directory, in a folder named
            // after the tag.
            String resultsFile = RepositoryManager.getInstance().getDirectory() + File.separator +
                    tagname + File.separator + "results.txt";
            try {

                if (new File(resultsFile).exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(resultsFile));
                    String fileLine = "";
                    String results = "\n";
                    while ((fileLine = br.readLine()) != null) {
                        results += fileLine + "\n";
                    }
                    br.close();
                    body += results;
                } else {
                    TFACLogger.logger.error("Result file not found");
                }

            } catch (Exception e) {
                TFACLogger.logger.error("Exception while reading result file : " + e.getMessage());
                e.printStackTrace();
            }

            // Mail goes out only when metadata was gathered. The single recipient address is
            // chosen from the owner of the first metadata entry's file, through
            // Global.userAddresses.
            if (Global.autoSrdcMetadata.size() > 0) {
                try {
                    if (accessGranted)
                        body += "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory()
                                + File.separator
                                + tagname;
                    else
                        body += "TFA was not able to generate the auto  collection. User "
                                + username
                                + " does not have permissions to run TFA.";
                    if (new File(resultsFile).exists()) {
                        BufferedReader br = new BufferedReader(new FileReader(resultsFile));
                        String fileLine = "";
                        String results = "\n";
                        while ((fileLine = br.readLine()) != null) {
                            results += fileLine + "\n";
                        }
                        br.close();
                        body += results;
                    } else {
                        TFACLogger.logger.error("Result file not found");
                    }

                    Path path = Paths.get((String) Global.autoSrdcMetadata.get(0).get("fileName"));
                    username = Files.getOwner(path).getName();
                    addr = Global.userAddresses.get(username);
                    TFACLogger.logger.info("File Owner: " + username + " User Address: " + addr);

                    if (addr != null) {
                        new Notification("tfa",
                                addr,
                                null, null, subject, body).start();
                    }
                } catch (Exception e) {
                    TFACLogger.logger.error("Exception while sending a mail : " + e.getMessage());
                    e.printStackTrace();
                }
                // The group address list is split on commas and each address gets its own
                // notification.
                if (groupAddr != null) {
                    String[] address = groupAddr.split(",");
                    for (String str : address) {
                        new Notification("tfa",
                                str,
                                null, null, subject, body).start();
                    }
                }
            }
        }
        // Metadata is cleared on every call, so the next SRDC run starts with an empty list.
        Global.autoSrdcMetadata.clear();
    }

    /**
     * For each processedEvents entry (a solitary event or a composite list), builds metadata maps,
     * a time window, a component set and tfactl arguments. Each entry is stored as a
     * startdiagcollection Action unless a running clusterwide collection already covers it.
     */
    private void fireTrimZips(LinkedList list) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
        String existingUploadID = "";

        String node = new Host().getHostname().trim();

        for (Object obj : list) { // one will be set list, others single object
            List<Map> metadata = new ArrayList();
            long trimStart = 0;
            long trimEnd = 0;
            Date ts = null;

            Date startTime = null;
            Date endTime = null;

            String zipFilename = "";
            if (obj instanceof List) {

                List eventList = (List) obj;

                for (EventMapEntity event : (List<EventMapEntity>) eventList) {
                    TFACLogger.logger.info("compositeEvents: " + event.getTimestamp());
                }

                // The TreeSet orders the group by EventMapEntity's natural ordering and drops
                // members that compare equal.
                Set<EventMapEntity> events = new TreeSet(eventList);
                Iterator<EventMapEntity> i = events.iterator();
                int count = 0;

                while (i.hasNext()) {
                    EventMapEntity event = i.next();

                    if (event == null || event.getTimestamp() == null)
                        continue;

                    Map temp = new HashMap();
                    // Checking if CHA
                    if (event.getSearchString().contentEquals("CHA_EVENT")) {
                        temp.put("str", event.getStr());
                        temp.put("timestamp", event.getTimestamp());
                        temp.put("searchString", event.getSearchString());
                        temp.put("fileName", "CHA_EVENT");
                        temp.put("host", new Host().getHostname().trim());
                        temp.put("database", "mydb");
                        temp.put("instance", "mydb1");
                        temp.put("component", "CHA");
                        temp.put("alsoCollectFor", null);
                        temp.put("requestClient", "CHA_EVENT");
                    } else {
                        FileEntityDA da = new FileEntityDA();
                        FileEntity file = da.pIdx.get(event.getFileName());
                        if (file == null) {
                            TFACLogger.logger.error("Not processing Composite Event as FileEntity was null. str  : "
                                    + event.getStr());
                            continue;
                        }

                        temp.put("str", event.getStr());
                        temp.put("timestamp", event.getTimestamp());
                        temp.put("searchString", event.getSearchString());
                        temp.put("fileName", event.getFileName());
                        temp.put("host", file.getHostname());
                        temp.put("database", file.getDatabase());
                        temp.put("instance", file.getInstance());
                        temp.put("component", file.getComponent());
                        temp.put("alsoCollectFor", file.getAlsoCollectFor());
                    }

                    // A composite window uses the largest start and end trim buffers found among
                    // its members.
                    trimStart = getMax(trimStart, event.getEventStartTrimBuffer());
                    trimEnd = getMax(trimEnd, event.getEventEndTrimBuffer());

                    if (event.getExtraComponents() != null && event.getExtraComponents().size() > 0) {
                        temp.put("extraFilesToCollect", event.getExtraComponents());
                    }
                    temp.put("collectionType", "auto");
                    if (event.getCellIdentifier() != null)
                        temp.put("cellip", event.getCellIdentifier());

                    metadata.add(temp);

                    if (!isNotify || !isClusterwide) {
                        if (event.isNotify())
                            isNotify = true;
                        if (event.isClusterwide())
                            isClusterwide = true;
                    }
                    TFACLogger.logger.debug("compositeEvent " + event.getSearchString() + " "
                            + event.getFileName() + " " + event.getTimestamp());
                    TFACLogger.logger.debug("compositeEvent " + count++ + " timestamp : " + event.getStr());
                    event.setProcessTime(new Date());
                    event.setProcessStatus(false);
                    event.store();
                }

                // The window is centred on the first event in list insertion order, not the
                // TreeSet's first. Buffers are in milliseconds: a start buffer of 3,600,000 with
                // an event at 12:00 starts the window at 11:00.
                ts = ((EventMapEntity) eventList.get(0)).getTimestamp();
                long timeFrom = ts.getTime() - trimStart;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeFrom);
                startTime = calendar.getTime();

                calendar.setTimeInMillis(ts.getTime() + trimEnd);
                endTime = calendar.getTime();

                if (Global.allowZips) {
                    // For an event from the last 30 minutes the window ends now, because the trim
                    // end would lie in the future.
                    if (ts.getTime() > Calendar.getInstance().getTimeInMillis() - 1000 * 60 * 30) {
                        endTime = Calendar.getInstance().getTime();
                    }
                }

                zipFilename = "tfa_" + df.format(ts) + ".zip";

            } else {
                TFACLogger.logger.info("Solitary Event : " + ((EventMapEntity) obj).getTimestamp());
                // A solitary event uses its own trim buffers unchanged.
                trimStart = ((EventMapEntity) obj).getEventStartTrimBuffer();
                trimEnd = ((EventMapEntity) obj).getEventEndTrimBuffer();

                ts = ((EventMapEntity) obj).getTimestamp();
                long timeFrom = ts.getTime() - trimStart;

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeFrom);
                startTime = calendar.getTime();

                calendar.setTimeInMillis(ts.getTime() + trimEnd);
                endTime = calendar.getTime();

                if (Global.allowZips) {
                    if (ts.getTime() > Calendar.getInstance().getTimeInMillis() - 1000 * 60 * 30) { // event within the
                                                                                                     // last 30 min:
                                                                                                     // collect up to now
                        endTime = Calendar.getInstance().getTime();
                    }
                }

                EventMapEntity event = ((EventMapEntity) obj);
                FileEntityDA da = new FileEntityDA();
                FileEntity file = da.pIdx.get(event.getFileName());

                zipFilename = "tfa_" + df.format(ts) + ".zip";

                Map temp = new HashMap();
                // CHA and BOOT_IMAGE events are filled from fixed values without a file entity;
                // BOOT_IMAGE maps to component OS. Other events are skipped when their file entity
                // is missing.
                if (event.getSearchString().contentEquals("CHA_EVENT")) {
                    temp.put("str", event.getStr());
                    temp.put("timestamp", event.getTimestamp());
                    temp.put("searchString", event.getSearchString());
                    temp.put("fileName", "CHA_EVENT");
                    temp.put("host", new Host().getHostname().trim());
                    temp.put("database", "mydb");
                    temp.put("instance", "mydb1");
                    temp.put("component", "CHA");
                    temp.put("alsoCollectFor", null);
                    temp.put("requestClient", "CHA_EVENT");
                } else if (event.getSearchString().contentEquals("BOOT_IMAGE")) {
                    temp.put("str", event.getStr());
                    temp.put("timestamp", event.getTimestamp());
                    temp.put("searchString", event.getSearchString());
                    temp.put("fileName", event.getFileName());
                    temp.put("host", new Host().getHostname().trim());
                    temp.put("database", "");
                    temp.put("instance", "");
                    temp.put("component", "OS");
                    temp.put("alsoCollectFor", null);
                    temp.put("requestClient", "SYS_REBOOT");
                } else if (file == null) {
                    TFACLogger.logger.error("Not processing Solitary Event as FileEntity was null. str  : "
                            + event.getStr());
                    continue;
                } else {

                    // This branch does not set "host", unlike the composite branch.
                    temp.put("str", event.getStr());
                    temp.put("timestamp", event.getTimestamp());
                    temp.put("searchString", event.getSearchString());
                    temp.put("fileName", event.getFileName());
                    temp.put("database", file.getDatabase());
                    temp.put("instance", file.getInstance());
                    temp.put("component", file.getComponent());
                    temp.put("alsoCollectFor", file.getAlsoCollectFor());
                    temp.put("requestClient", "TFAScanning");
                }

                if (event.getExtraComponents() != null
                        && event.getExtraComponents().size() > 0) {
                    temp.put("extraFilesToCollect", event.getExtraComponents());
                }
                temp.put("collectionType", "auto");
                if (event.getCellIdentifier() != null)
                    temp.put("cellip", event.getCellIdentifier());
                metadata.add(temp);

                if (!isNotify || !isClusterwide) {
                    if (event.isNotify())
                        isNotify = true;
                    if (event.isClusterwide())
                        isClusterwide = true;
                }
                // Each handled event is stored as processed before its Action is created.
                event.setProcessTime(new Date());
                event.setProcessStatus(false);
                event.store();
            }

            TFACLogger.logger.info("Starting Auto Collect with start : " + startTime + " and end : " + endTime);
            String fromDate = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(startTime);
            String toDate = null;

            if (endTime != null) {
                toDate = new SimpleDateFormat("MMM/dd/yyyy HH:mm:ss").format(endTime);
            }

            // Tag and zip name both use the event time in yyyy_MM_dd'T'HH_mm_ss form.
            String tagName = "collection_" + df.format(ts) + "_node_" + node;

            String logid = "";
            Calendar cal = Calendar.getInstance();
            // Without an ID the logid is the current time in milliseconds, taken once per group.
            if (criticalEventsID.length() == 0)
                logid = "" + cal.getTimeInMillis();
            else
                logid = criticalEventsID;

            if (logid == existingUploadID) {
                cal.add(Calendar.SECOND, 1); // add if same event trigger equal upload ID
                logid = "" + cal.getTimeInMillis();
            }

            TFACLogger.logger.debug("tagName : " + tagName + " logid  : " + logid);

            Set<String> allCompsToCollect = new HashSet<String>();
            Set<String> dbsToCollect = new HashSet<>();
            StringBuffer cellIps = new StringBuffer();
            // Components are lowercased before they are collected. An "RDBMS" component also adds
            // its trimmed database name, so rdbms can later expand to specific databases.
            for (Map m : metadata) {
                String theComp = ((String) m.get("component")).toLowerCase();
                if (theComp.equalsIgnoreCase("RDBMS"))
                    dbsToCollect.add(((String) m.get("database")).trim());

                allCompsToCollect.add(theComp);
                // Extra components from merged collections are lowercased too and added to the
                // same set, so duplicates collapse.
                List extraComps = (List) m.get("extraFilesToCollect");

                if (extraComps != null) {
                    Iterator it = extraComps.iterator();
                    while (it.hasNext()) {
                        String compsToAdd = ((String) it.next()).toLowerCase();
                        allCompsToCollect.add(compsToAdd);
                    }
                }
                // Cell identifiers are joined with a trailing comma, which is removed before use.
                if (m.get("cellip") != null)
                    cellIps.append(m.get("cellip") + ",");
            }
            TFACLogger.logger.debug("Components to collect : " + allCompsToCollect);
            TFACLogger.logger.debug("dbsToCollect: " + dbsToCollect);

            String node_ext = " -node local";
            boolean performAutoCollect = true;
            // A clusterwide group is skipped if any running auto collection already covers all its
            // components and ends at or after 80% of the new window. Example: window 11:00 to
            // 12:00 gives a cutoff of 11:48, so an existing collection ending 11:50 causes the
            // skip.
            if (isClusterwide) {
                node_ext = " -node all -copy";
                List<String> autoCollectionIDList = Action.getRunningAutoCollections();
                TFACLogger.logger.info("RunningAutoCollections: " + autoCollectionIDList);
                for (String autoCollectionID : autoCollectionIDList) {
                    Collection existingCollection = CollectionManager.getCollection(autoCollectionID);
                    TFACLogger.logger.info("Current Components to collect : " + allCompsToCollect);
                    TFACLogger.logger.info("Running autocollection components : "
                            + existingCollection.getComponentList());
                    if (existingCollection.getComponentList().containsAll(allCompsToCollect)) {
                        TFACLogger.logger.debug("current end time: " + endTime.getTime());
                        TFACLogger.logger.debug("current start time: " + startTime.getTime());
                        double diff = (endTime.getTime() - startTime.getTime()) * 0.80;
                        TFACLogger.logger.debug("cutoff range: " + diff);
                        long cutoff = startTime.getTime() + (long) diff;
                        TFACLogger.logger.info("cutoff: " + cutoff);
                        TFACLogger.logger.info("Previous end time: " + existingCollection.getEndTime().getTime());
                        if (existingCollection.getEndTime().getTime() >= cutoff) {
                            performAutoCollect = false;
                            TFACLogger.logger.info("Ignoring AutoCollect");
                            break;
                        }
                    }
                }
            }
            // Only this group is skipped; groups later in the list are still collected.
            if (!performAutoCollect)
                continue;

            // Example argument start: " -from <from> -to <to> -z tfa_<time>.zip -node local -tag
            // collection_<time>_node_<host> -logid <id>".
            String args = " -from " + fromDate + " -to " + toDate + " -z " + zipFilename + node_ext + " -tag "
                    + tagName + " -logid " + logid;

            // Each component becomes a "-<comp>" flag, except rdbms. It becomes "-database"
            // followed by each collected database name and a comma, or "-database all" when none
            // was recorded.
            for (String comp : allCompsToCollect) {
                if (comp.equalsIgnoreCase("rdbms")) {
                    if (dbsToCollect.size() > 0) {
                        args += " -database ";
                        for (String db : dbsToCollect) {
                            args += db + ",";
                        }
                        TFACLogger.logger.info("Replaced rdbms component with databases " + dbsToCollect.toString());
                    } else {
                        args += " -database all";
                        TFACLogger.logger.info("Replaced rdbms component with database -all");
                    }
                } else {
                    args += " -" + comp;
                }
            }

            if (cellIps.length() > 0) {
                StringBuffer usefulIPs = cellIps.deleteCharAt(cellIps.length() - 1);
                args += " -cell " + usefulIPs.toString();
            }

            // The upload ID is logid plus StringUtil's replacement for the host name. It is
            // appended after a colon at the end of the arguments.
            String repl = StringUtil.getReplacementFor(node);
            String uploadID = logid + repl;

            args += ":" + uploadID;
            TFACLogger.logger.info("Args for AutoCollect : " + args);

            // The body grows across the loop, so each owner's mail carries every event up to and
            // including its own. The group address gets the whole body once, without splitting on
            // commas.
            if (isNotify) {
                String groupAddr = Global.notificationAddress;
                String subject = "TFA Event Notification from " + node;
                String body = "";
                String addr = "";

                for (Map metadataString : metadata) {
                    body += "Event: " + metadataString.get("searchString") + "\n";
                    body += "Event time: " + metadataString.get("timestamp") + "\n\n";
                    body += "File containing event: " + metadataString.get("fileName") + "\n\n";
                    body += "String containing event: " + metadataString.get("str") + "\n\n";
                    body += "Logs will be collected at: " + RepositoryManager.getInstance().getDirectory()
                            + File.separator + tagName;

                    try {
                        Path path = Paths.get((String) metadataString.get("fileName"));
                        String username = Files.getOwner(path).getName();
                        addr = Global.userAddresses.get(username);
                        TFACLogger.logger.info("File Owner: " + username + " User Address: " + addr);

                        if (addr != null) {
                            new Notification("tfa",
                                    addr,
                                    null, null, subject, body).start();
                        }
                    } catch (Exception e) {
                        TFACLogger.logger.error("Exception while sending a mail : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                if (groupAddr != null)
                    new Notification("tfa",
                            groupAddr,
                            null, null, subject, body).start();
            }

            // The collection is not run here. The stored Action carries the arguments and metadata
            // under the startdiagcollection name.
            Action a = new Action("startdiagcollection", node, "TFAScanning", args);
            a.setMetadata(metadata);
            TFACLogger.logger.info("Metadata : " + metadata);
            a.store();

        }
    }

    /**
     * Quotes for a POSIX shell: the value is wrapped in single quotes and each embedded quote
     * becomes '\''. For example, it's becomes 'it'\''s'.
     */
    private static String quoteShellArg(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Returns a boxed Long; callers assign it to long fields, which unboxes it.
     */
    private Long getMax(long a, long b) {
        if (a >= b)
            return a;
        else
            return b;
    }

}

package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * When started with type "MasterNode", this thread periodically checks that the master node is known and
 * reachable. If it is not, a new master node is set and broadcast to the other nodes.
 */
public class TFAMasterNodePollingThread extends Thread
{
    private boolean stopThread = false;
    private int freq = 30;
    public String type = null;

    /**
     * The type decides what run() does: only "MasterNode" starts polling. It must not be null.
     */
    public TFAMasterNodePollingThread(String type)
    {
        this.type = type;
        HsJvmHeapDumper.installDumper(this); //Log HeapDump
    }

    public void run()
    {
        Thread.currentThread().setName("TFAMasterNodePollingThread");
        // Any other type ends run() at once, logging only the completion messages.
        if(type.equals("MasterNode"))
        {
            TFACLogger.logger.info("TFAMasterNodePollingThread Started");

            while(!stopThread) //execute until a call to stopThread is done
            {
                try
                {
                    updateMaster();
                    // Waiting on this object's monitor lets stopThread() wake the loop at once.
                    // freq is in seconds, so the default 30 gives wait(30000). freq must not be
                    // negative, and 0 blocks until stopThread() is called. A stop asked while
                    // updateMaster() ran is seen here, under the monitor, so its notify is not lost.
                    synchronized(this)
                    {
                        if(!stopThread)
                            this.wait(freq*1000);
                    }

                }
                catch(InterruptedException ie)
                {
                    TFACLogger.logger.warn("Thread interrupted");
                    stopThread=true;
                    ie.printStackTrace();
                }
                catch(Exception e)
                {
                    TFACLogger.logger.error("Exception in TFAMasterNodePollingThread");
                    e.printStackTrace();
                }
            }
        }
        TFACLogger.logger.info("TFAMasterNodePollingThread: Completed");
        TFACLogger.alertlogger.info("Thread Completed");
    }

    /**
     * The method is synchronized because notifyAll() requires holding the monitor the run loop
     * waits on.
     */
    public synchronized void stopThread()  //use this method to stop the thread
    {
        stopThread = true;
        this.notifyAll();

    }
    /**
     * The new value takes effect from the next wait.
     */
    public void setFreq(int freq)
    {
        this.freq = freq;
    }

    public int getFreq()
    {
        return freq;
    }

    /**
     * Learns the master from a remote node if it is unknown, checks that a known remote master
     * answers, and broadcasts a new master if either step fails.
     */
    public static void updateMaster()
    {
        String remoteHost = null;
        String nodeName = Global.myhostname.trim();
        String response = null;
        PrintWriter printWriter = null;
        BufferedReader br = null;
        boolean setMasterNode = false;
        TFACLogger.logger.debug("Master Node : "+Global.master_node);

        try
        {
            if(null == Global.master_node)
            {
                remoteHost = TFAHostManager.getARemoteNode();
                TFACLogger.logger.info("remoteHost="+remoteHost);
                String command = nodeName + ":printmaster";
                String output = Utilities.processRequestOnRemoteNode(remoteHost,command);
                TFACLogger.logger.info("Response from remote node "+output);

                // "NULL" means the remote node knows no master either. The master stays null, so
                // the next step sets a new one.
                if (!output.equals("NULL")) {
                    //Remove the extra characters
                    output = output.replace("Master Node :","").trim();
                    Global.master_node = output;
                }
                TFACLogger.logger.info("Master from remote node "+Global.master_node);
            }
            if(null == Global.master_node)
            {
                //means we were not able to get master information from the remote nodes.
                //So a new master node needs to be set
                setMasterNode = true;
            }
            else if (Global.master_node != null && !Global.master_node.equalsIgnoreCase(nodeName))
            {
                String command = nodeName + ":checkTFAMain:" ;

                String host=Global.master_node;
                TFACLogger.logger.debug("Making Socket connection to : "+host);
                SSLSocket tfamain_socket = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);

                if(tfamain_socket != null)
                {
                    try
                    {
                        printWriter = new PrintWriter(tfamain_socket.getOutputStream(), true); //create write socket
                        printWriter.println(command); //write to socket
                        br = new BufferedReader(new InputStreamReader(tfamain_socket.getInputStream())); //create reader to read from socket
                        // The stream is read until "CheckOK" or until it ends. A missing "CheckOK"
                        // alone does not trigger re-election; only a failed connection does.
                        while((response=br.readLine())!=null)
                        {
                            if(response.equals("CheckOK"))
                            {
                                //Means we were able to successfully connect to the master node
                                TFACLogger.logger.debug("TFAMasterNodePollingThread : Connection to masternode "+
                                        host + " Received CheckOK");
                                break;
                            }
                        }
                    }catch(SSLException | SocketException ex)
                    {
                        //Master node is down
                        //So a new master node needs to be set
                        TFACLogger.logger.warn("TFAMasterNodePollingThread : Connection to master node "+
                                host + " failed. Reason: "+ex.getMessage());
                        setMasterNode = true;
                    }finally
                    {
                        try
                        {
                            if(printWriter!=null)
                            {
                                printWriter.close();
                            }
                            printWriter = null;
                            if(br!=null)
                            {
                                br.close();
                            }
                            br=null;
                            if(tfamain_socket != null)
                            {
                                if(!tfamain_socket.isClosed())
                                    tfamain_socket.close();
                            }
                            tfamain_socket = null;
                        }catch(IOException e)
                        {
                            TFACLogger.logger.warn("TFAMasterNodePollingThread :  TFAMasterNodePollingThread Excpetion while closing socket/buffered  Reason: "+e.getMessage());
                        }
                    }
                }else{
                    // A null socket from SocketManager is treated like a dead master.
                    TFACLogger.logger.error("TFAMasterNodePollingThread : Connection to masternode refused! "+host);
                    setMasterNode = true;
                }
            }
            if(setMasterNode)
            {
                TFACLogger.logger.info("TFAMasterNodePollingThread: Setting new Master Node");
                List<String> hosts_in_tfa = TFAHost.getHostsInTFA();
                // With several hosts, TFAHostManager chooses the master. A single host makes
                // itself master. With an empty list the master is left as it is, and it may be
                // broadcast as "null".
                if(hosts_in_tfa.size() > 1) {
                    TFAHostManager.setMasterNode(false);
                } else if(hosts_in_tfa.size() == 1) {
                    Global.master_node = nodeName;
                }
                // For example, "node1:setmaster:node2".
                String command = nodeName + ":setmaster:"+Global.master_node;
                BroadcastMessage bm = new BroadcastMessage(command);
                bm.broadcast();
                TFACLogger.logger.info("TFAMasterNodePollingThread: Set new Master Node: "+Global.master_node);
            }
        }catch(Exception e)
        {
            TFACLogger.logger.error("Exception in TFAMasterNodePollingThread");
            e.printStackTrace();
        }
    }
}

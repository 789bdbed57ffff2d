/*
 * Accepts connections on a server socket bound only to the loopback address on a port the system
 * picks, records that port through Properties.writeNonRootPortToFile, and hands each accepted
 * socket to a new NonRootMessageHandler thread. accept times out every 5 seconds so the loop can
 * re-check the static listening flag, which stopThread or an interrupt clears. Any Throwable that
 * escapes the loop, including a rethrown OutOfMemoryError, leads to a TFA restart, and the process
 * exits if the restart call itself fails.
 */
package oracle.rat.tfa;

import com.sleepycat.je.ThreadInterruptedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class NonRootConnectionAcceptor extends Thread {
    public NonRootConnectionAcceptor(){
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Volatile because stopThread clears it from another thread while the accept loop reads it;
     * static, so every acceptor shares it, and nothing shown sets it back to true.
     */
    public static volatile boolean listening = true;

    public synchronized void stopThread(){
        listening = false;
    }

    @Override
    public void run() {
        try {
            //bind this socket only to the loopback address ::1 for 6  - localhost is an alias for ::1 IPv6
            // and 127.0.0.1 for IPv4
            try (ServerSocket listeningSocket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                // accept returns at least every 5 seconds with SocketTimeoutException, so a
                // cleared listening flag is seen within that time.
                listeningSocket.setSoTimeout(5000);

                TFACLogger.logger.info("InetAddress " + listeningSocket.getInetAddress());
                TFACLogger.logger.info("Local Port " + listeningSocket.getLocalPort());

                // The port is only known after binding, so it is written here, before any
                // connection is accepted.
                Properties.getInstance().writeNonRootPortToFile(listeningSocket.getLocalPort());

                Socket clientSocket = null;

                while (listening) {
                    try {
                        clientSocket = listeningSocket.accept();
                        // Each connection gets its own handler thread, so the loop returns to
                        // accept at once; clientSocket keeps only the latest one.
                        new Thread(new NonRootMessageHandler(clientSocket)).start();
                    } catch (SocketTimeoutException ste) {
                        TFACLogger.logger.debug("SocketTimeoutException while listening");
                    } catch (ThreadInterruptedException e) {
                        TFACLogger.logger.debug("ThreadInterruptedException while listening");
                        listening = false;
                    } catch (Exception e) {
                        TFACLogger.logger.error("Exception while listening");
                        e.printStackTrace();
                    } catch (OutOfMemoryError oome) {
                        // On OutOfMemoryError both sockets are closed before rethrowing, and the
                        // error reaches the outer Throwable handler.
                        if (clientSocket != null && !clientSocket.isClosed()) {
                            clientSocket.close();
                        }
                        if (!listeningSocket.isClosed()) {
                            listeningSocket.close();
                        }
                        throw oome;
                    }
                    if (Thread.interrupted()) {
                        // We've been interrupted: no more connection acceptance!
                        TFACLogger.logger.info("NonRootConnectionAcceptor is Interrupted");
                        listening = false;
                    }
                }

                TFACLogger.logger.warn("Received Message to shutdown");
                if (clientSocket != null && !clientSocket.isClosed()) {
                    clientSocket.close();
                }
                if (!listeningSocket.isClosed()) {
                    listeningSocket.close();
                }
            }
        } catch (SocketException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        catch (Throwable e) {
            // An internal error occurred: restart TFA.
            e.printStackTrace();
            try{
                // Sleeps 30 seconds after the restart request; an interrupt ends the sleep early,
                // and any other failure exits with status -1.
                Properties.restartTFA();
                // give the restart time to take effect
                Thread.sleep(30000);
            }
            catch(InterruptedException ie){
                // generated when do an interrupt we want this to happen
            }
            catch(Throwable rt){
                // Restart TFA failed for some reason - exit
                System.exit(-1);
            }
        }

        TFACLogger.alertlogger.info("Thread Completed");
    }
}

/*
 * Keeps the list of users who may use TFA as TFAUser records in the DbManager entity store, keyed
 * by trimmed user name and carrying two flags: allowed (block/unblock) and promoted (may run
 * commands as root). Adding a user of type USER also generates RSA key files and runs tfactl to
 * set up its directories, and removing one deletes those files again. Default users are seeded
 * from the cluster config file, the ADE user, the owners of installed homes and the orarom
 * account. processRequest dispatches text verbs to these methods. It then forwards changes asked
 * on this node over SSL sockets to every other host in the TFAHost table, reading each reply until
 * a status line arrives.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAUserDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;

/**
 * Holds no state of its own. Every member is static, and each read or write opens the store again
 * through a new TFAUserDA or the DbManager singleton.
 */
public class TFAAccessManager
{

  /**
   * Writes one '!'-separated line per stored user that also exists as an OS account, for example
   * "node1!alice!USER!true!false" (host, name, type, allowed, promoted). Stored users with no OS
   * account are skipped without notice. Errors while writing are logged, not thrown.
   */
  public static void listTFAUsers(PrintWriter toClientPipe) throws DatabaseException
  {
    List<TFAUser> tfaUserList = getAllUsers();
    String hostName = new Host().getHostname().trim();
    if (tfaUserList != null)
    {
      try
      {
        for (TFAUser user : tfaUserList )
          if(Utilities.isUserExists(user.getUserName() ))
          {
            toClientPipe.println(hostName + "!" + user.getUserName() + "!" + user.getUserType() + "!" + user.isAllowed()+ "!" + user.isPromoted());
          }
      }
      catch (Exception e)
      {
        TFACLogger.logger.error("Exception in listTFAUsers : " + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * put stores the whole entity under its user name, so it serves both for inserting and for
   * updating. Every flag change below mutates the loaded record and is only persisted by this
   * call.
   */
  private static void addTFAUser(TFAUser user)
  {
    new TFAUserDA().pIdx.put(user);
  }

  /**
   * Returns true only when the user exists and was not yet promoted. An unknown user or one
   * already promoted returns false and is logged as a failure.
   */
  public static boolean promoteTFAUserAccess(String userName)
  {
    boolean promoted = false;
    try
    {
      TFAUser user = getTFAUser(userName);
      if (user != null && !user.isPromoted())
      {
        user.setPromoted(true);
        addTFAUser(user);
        promoted = true;
        TFACLogger.logger.info("Promoted TFA access for user '" + user.getUserType() + "'");
      }
      else
      {
        TFACLogger.logger.error("Failed to promote TFA access for user '" + userName + "'");
      }
    }
   catch (Exception e)
    {
      TFACLogger.logger.error("Exception in promoteTFAUserAccess : " + e.getMessage());
      e.printStackTrace();
    }
    return promoted;
  }


  /**
   * Mirror of promoteTFAUserAccess: true only for an existing user whose promoted flag was set,
   * which is then cleared and written back.
   */
  public static boolean demoteTFAUserAccess(String userName)
  {
    boolean demoted = false;
    try{
      TFAUser user = getTFAUser(userName);
      if (user != null && user.isPromoted())
      {
        user.setPromoted(false);
        addTFAUser(user);
        demoted = true;
        TFACLogger.logger.info("Demoted TFA access for user '" + user.getUserType() + "'");
      }
      else
      {
        TFACLogger.logger.error("Failed to demote TFA access for user '" + userName + "'");
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Exception in promoteTFAUserAccess : " + e.getMessage());
      e.printStackTrace();
    }
    return demoted;
  }


  /**
   * True only for a stored user with the promoted flag. The allowed flag is not consulted, so a
   * blocked but promoted user still passes this check.
   */
  public static boolean checkRunAsRootUser(String userName)
  {
   boolean promoted = false;
    TFAUser user = getTFAUser(userName);
    if (user != null && user.isPromoted())
    {
      promoted = true;
    }

    return promoted;
  }


  /**
   * Inserts only when no record exists under the name. An existing user keeps its flags and the
   * method returns false. Only type USER gets key files and directories. The record is written
   * before the keys are made, so if key creation throws, the record stays stored while false is
   * returned. A null userType throws after the insert and also ends in false.
   */
  public static boolean addTFAUser(String username, String userType, boolean isSudo)
  {
    // Built before the lookup so the catch block can name the user in its log line.
    TFAUser user = new TFAUser(username, userType, isSudo);
    boolean added = false;
    try
    {
      if (getTFAUser(username) == null)
      {
        addTFAUser(user);
        if (userType.equals("USER"))
        {
          createKeysForUser(username);
          createDirsForUser(username);
        }
        TFACLogger.logger.info("Added access for user [" + user.getUserName() + "]");
        added = true;
      }
      else
      {
        TFACLogger.logger.info("User [" + user.getUserName() + "] is already in TFA Access List");
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Failed to add TFA User [" + user.getUserName() + "]");
    }
    return added;
  }

  /**
   * The name is trimmed before lookup. Key files are removed only when the record delete reported
   * success and the type is USER. An unknown name returns false but is still logged.
   */
  public static boolean removeTFAUser(String userName)
  {
    TFAUser user = getTFAUser(userName.trim());
    boolean removed = false;
    if(user != null)
    {
      removed = removeTFAUser(user);
      if(removed && user.getUserType().equals("USER"))
      {
      	TFACLogger.logger.info("Removing keys for user " + user.getUserName());
        removeKeysForUser(user.getUserName());
      }
    }
    TFACLogger.logger.info("Removing access for TFA User [" + userName.trim() + "], Status : " + removed);
    return removed;
  }

  private static boolean removeTFAUser(TFAUser user)
  {
    return new TFAUserDA().pIdx.delete(user.getUserName());
  }

  /**
   * Returns a status word instead of a boolean: "failed" for an unknown user, "alreadyblocked"
   * when allowed is already false, and "blocked" after clearing it. processRequest treats only
   * "blocked" as success.
   */
  public static String blockTFAUser(String userName)
  {
    TFAUser user = getTFAUser(userName);
    String status = "failed";
    if (user != null)
    {
      if (!user.isAllowed())
      {
        return "alreadyblocked";
      }
      else
      {
        user.setAllowed(false);
        addTFAUser(user);
        status = "blocked";
        TFACLogger.logger.info("Access blocked for User [" + user.getUserName() + "], Status : " + status);
      }
    }
    return status;
  }

  /**
   * True only when the user exists and was blocked. An already allowed user returns false without
   * a log line.
   */
  public static boolean unblockTFAUser(String userName)
  {
    TFAUser user = getTFAUser(userName);
    boolean unblock = false;
    if (user != null && !user.isAllowed())
    {
      user.setAllowed(true);
      addTFAUser(user);
      unblock = true;
      TFACLogger.logger.info("Access unblocked for [" + user.getUserName() + "], Status : " + unblock);
    }
    return unblock;
  }

  /**
   * Returns null when no record exists under the trimmed name. A null name throws
   * NullPointerException from trim, which callers such as checkRunAsRootUser do not catch.
   */
  public static TFAUser getTFAUser(String userName)
  {
    return new TFAUserDA().pIdx.get(userName.trim());
  }

  /**
   * Walks every TFAUser through a primary-index cursor and copies them into a new list, which is
   * returned even on failure. After an exception it holds only the users read before it, possibly
   * none.
   */
  public static List<TFAUser> getAllUsers()
  {
    List<TFAUser> list = new ArrayList<TFAUser>();
    try
    {
      EntityCursor<TFAUser> users = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class).entities();
      for (Iterator<TFAUser> iterator = users.iterator(); iterator.hasNext();)
      {
        TFAUser userItem = iterator.next();
        list.add(userItem);
      }
      users.close();
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Exception in getAllUsers : " + e.getMessage());
      e.printStackTrace();
    }
    return list;
  }

  /**
   * Deletes every user record inside one transaction and returns true only if the loop finished
   * and the commit went through. Key files are removed during the loop, outside the transaction.
   * If a later step aborts the transaction, the records come back but the keys already deleted do
   * not.
   */
  public static boolean removeAllTFAUsers()
  {
    boolean removed = false;
    Transaction txn = null;
    try
    {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      EntityCursor<TFAUser> cursor = null;
      CursorConfig cursorConfig = new CursorConfig();
      // Read-uncommitted lets the cursor read without taking read locks, so it does not wait on
      // locks held by other transactions.
      cursorConfig.setReadUncommitted(true);
      PrimaryIndex<String, TFAUser> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class);
      cursor = pIdx.entities(txn, cursorConfig);
      try
      {
        for (TFAUser user : cursor)
        {
         TFACLogger.logger.info("Removing Access for User [" + user.getUserName() + "]");
         // The delete uses the same transaction as the cursor, so all deletes commit or abort
         // together.
         pIdx.delete(txn, user.getUserName());
          if(user.getUserType().equals("USER"))
          {
            removeKeysForUser(user.getUserName());
          }
        }
        // JE requires all cursors of a transaction to be closed before commit. Nulling cursor and
        // txn afterwards keeps the catch block from closing or aborting them again.
        cursor.close();
        cursor = null;
        txn.commit();
        txn = null;
        removed = true;
      }
      catch (Exception e)
      {
        TFACLogger.logger.error("Exception in removeAllTFAUsers : " + e.getMessage());
        e.printStackTrace();
        // On failure the cursor is closed first, then the transaction is aborted, so none of the
        // record deletes persist.
        if (cursor != null)
          cursor.close();
        if (txn != null)
        {
          txn.abort();
          txn = null;
        }
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("TException in outer removeAllTFAUsers : " + e.getMessage());
      e.printStackTrace();
    }
    return removed;
  }

  /**
   * Seeds default users from four independent sources, each add stored on its own. The return
   * value is the status of the last add attempted, so earlier results are overwritten. Example:
   * the config owner is added (true), then orarom is already stored (false), so false is returned.
   * A user already present always yields false.
   */
  public static boolean addDefaultTFAUsers()
  {
    // Path is <crsHome>/crs/install/crsconfig_params; each ORACLE_OWNER line in it names a user to
    // add.
    File configFile = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params");

    boolean added = false;
    HashMap<String,String> ownerList = new HashMap<String,String>();
    if(configFile.exists())
    {
      BufferedReader bfrdr = null;
      try
      {
        bfrdr = new BufferedReader(new FileReader(configFile.getAbsolutePath()));
        String line;
        while ((line = bfrdr.readLine()) != null)
        {
          if (line.startsWith("ORACLE_OWNER="))
          {
            // "ORACLE_OWNER=" is 13 characters, so substring(13) is the value. For example,
            // "ORACLE_OWNER= alice" gives "alice" after trim.
            String owner = line.substring(13).trim();
            added = addTFAUser(owner,"USER", true);
            // Recorded so addSIOracleUsers skips owners already handled here.
            ownerList.put(owner,"TRUE");
            TFACLogger.logger.debug("addDefaultTFAUsers User (" + owner + ") status : " + added);
          }
        }
        bfrdr.close();
        bfrdr = null;
      }
      catch (FileNotFoundException e)
      {
        TFACLogger.logger.error("FileNotFoundException in addDefaultTFAUsers : " + configFile.getAbsolutePath());
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("IOException in addDefaultTFAUsers : " + e.getMessage());
      }
    }
    else
       TFACLogger.logger.error("Failed to add default Users to TFA as file " + configFile.getAbsolutePath() + " not exist");

    if(Properties.adeUser !=null && Properties.adeUser.length()>0)
    {
      added = addTFAUser(Properties.adeUser, "USER", true);
      TFACLogger.logger.debug("Add ADE User Status : " + added);
    }
    // The home-owner scan reads Unix-style files, so it only runs off Windows.
    if(!Properties.isWindows())
    {
      added = addSIOracleUsers(ownerList);
      TFACLogger.logger.debug("addDefaultTFAUsers addSIOracleUsers status : " + added);
    }
    if(Utilities.isUserExists("orarom"))
    {
        added = TFAAccessManager.addTFAUser("orarom", "USER", true);
    	TFACLogger.logger.info("Add ORAROM User Status : " + added);
    }
    return added;
  }

  /**
   * Needs both an existing OS account and a stored record with allowed set. The promoted flag
   * plays no part here.
   */
  public static boolean checkUserAccess(String userName)
  {
    boolean hasAccess = false;
    if(Utilities.isUserExists(userName))
    {
      TFAUser user = getTFAUser(userName);
      if (user != null && user.isAllowed())
      {
       hasAccess = true;
      }
    }
    TFACLogger.logger.debug("Checking access for user [" + userName + "],  Access Status : " + hasAccess);
    return hasAccess;
  }
  /**
   * Asks one other node whether a user may use TFA, and returns true only on a "SUCCESS" reply.
   * When hostName equals this host, nothing is sent and false is returned without a local check.
   * Connection failures, unknown hosts and a stream that ends without a status line all give
   * false.
   */
  public static boolean checkUserAccessOnRemote(String hostName, String userName, PrintWriter toClientPipe)
  {
    SSLSocket s = null;
    BufferedReader inputFromServer = null;
    String reply = null;
    String localHost = new Host().getHostname().trim();
    String jksLoc = Properties.trustStore;
    String passwordVar = Properties.trustStorePassword;
    boolean hasAccess = false ;
    try
    {
      // The target host comes first, then the verb, then the user, for example
      // "node2:checktfaaccess:alice".
      String msg = hostName + ":checktfaaccess:" + userName;
      if (!hostName.equals(localHost))
      {
        TFACLogger.logger.debug("Making Socket connection to :" + hostName);
          s = SocketManager.getSecureSocketConnection(hostName.trim(), Global.getSocketPort(), jksLoc, passwordVar);
          if (s != null)
          {
            PrintWriter send = new PrintWriter(s.getOutputStream(), true);
            send.println(msg);
            inputFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // Stop reading at the first status reply
            while ((reply = inputFromServer.readLine()) != null)
            {
              TFACLogger.logger.debug("checkUserAccessOnRemote: From " + hostName + " : " + reply);
              if (reply.equals("SUCCESS"))
              {
               hasAccess = true;
               break;
              }
              else if(reply.equals("FAILED"))
              {
                hasAccess = false ;
                break;
              }
              else if(reply.equals("TFA is not yet secured to run all commands"))
              {
                if(toClientPipe!=null)
                {
                  toClientPipe.println("TFA is not yet secured to run all commands");
                  break;
                }
              }
            }
            inputFromServer.close();
            // Nulling the reader keeps the finally block from closing it a second time.
            inputFromServer = null;
            if(!s.isClosed()){
              s.close();
            }
          }
          else
          {
            TFACLogger.logger.error("Connection refused! " + hostName);
          }

      }
    }
    catch (UnknownHostException e)
    {
      TFACLogger.logger.info("Unknown Host: " + hostName);
    }
    catch (IOException e)
    {
      TFACLogger.logger.info("Unable to communicate with Host : " + hostName);
      TFACLogger.logger.error("IOException in checkUserAccessOnRemote " + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
    	try{
        if(null != inputFromServer)
          inputFromServer.close();
        if(null != s)
          s.close();
      }catch(IOException ioe){
    	  TFACLogger.logger.error("TFAAccessManager : Exception in checkUserAccessOnRemote while closing resources: " + ioe.getMessage());
      }
    }
    return hasAccess;
  }

  /**
   * Clears all users and re-adds the defaults only if the clearing committed. The result is
   * addDefaultTFAUsers' last-add status, or false when the clearing failed.
   */
  public static boolean resetTFAUsers()
  {
    boolean action = false;
    try
    {
      action = removeAllTFAUsers();
      TFACLogger.logger.debug("resetTFAUsers removeAllTFAUsers() status : " + action);
      if (action)
      {
       action = addDefaultTFAUsers();
       TFACLogger.logger.debug("resetTFAUsers addDefaultTFAUsers status : " + action);
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Exception in resetTFAUsers : " + e.getMessage());
      e.printStackTrace();
    }
    return action;
  }

  /**
   * Sends one request to every host record whose name differs, ignoring case, from this host, one
   * host after another. Replies are only logged; the sole line written to the client is
   * "Connection refused!" for a host with no socket. An IOException on one host leaves the loop,
   * so hosts after it are not contacted.
   */
  public static void performActionsInRemoteNodes(String action, PrintWriter toClientPipe, String command, String successPrefix, String failurePrefix)
  {
    SSLSocket s = null;
    BufferedReader inputFromServer = null;
    String reply = null;
    String remoteHost = null;
    String localHost = new Host().getHostname().trim();
    EntityCursor<TFAHost> hosts = null;
    String jksLoc = Properties.trustStore;
    String passwordVar = Properties.trustStorePassword;
    CursorConfig cursorConfig = new CursorConfig();
    // Read-uncommitted so listing hosts does not wait on locks held elsewhere.
    cursorConfig.setReadUncommitted(true);

    try{
      hosts = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, cursorConfig);
      // Built once and sent unchanged to every host. For example, localHost "node1", command
      // "addTFAUser" and action "alice:USER:true" give "node1:addTFAUser:alice:USER:true".
      String msg = localHost + ":" + command.trim() + ":" + action;
      for (Iterator<TFAHost> it = hosts.iterator(); it.hasNext();)
      {
        TFAHost host = it.next();
        remoteHost = host.getHostname();
        if (!remoteHost.equalsIgnoreCase(localHost))
        {
          TFACLogger.logger.debug("Making Socket connection to : " + remoteHost);
          // s is reassigned for each host. The previous socket was already closed at the end of
          // its iteration.
          s = SocketManager.getSecureSocketConnection(remoteHost.trim(), Global.getSocketPort(), jksLoc, passwordVar);
          if (s == null)
          {
            toClientPipe.println("Connection refused!" + remoteHost);
          }
          else
          {
            PrintWriter send = new PrintWriter(s.getOutputStream(), true);
            send.println(msg);
            inputFromServer = new BufferedReader(new InputStreamReader(s.getInputStream()));

            while ((reply = inputFromServer.readLine()) != null)
            {
              // "DONE" always ends the read. The prefixes are trimmed, so a reply like "SUCCESS :
              // blockTFAUser alice" matches prefix "SUCCESS".
              if (reply.equals("DONE") || reply.startsWith(successPrefix.trim()) || reply.startsWith(failurePrefix.trim()))
              {
                TFACLogger.logger.debug("Status from " + remoteHost + " : " + reply);
                break;
              }
            }
            inputFromServer.close();
            inputFromServer = null;
            if( !s.isClosed() )
              s.close();
          }
        }
      }
    }
    catch (UnknownHostException e)
    {
      TFACLogger.logger.info("Don't know about host: " + remoteHost);
    }
    catch (IOException e)
    {
      TFACLogger.logger.info("Couldn't get I/O for the connection to Host : " + remoteHost);
      TFACLogger.logger.error("IOException in performActionsInRemoteNodes : " + e.getMessage());
      e.printStackTrace();
    }
    finally{
    	try{
    	  // If the cursor could not be opened, hosts is null here. The resulting exception is
    	  // caught by this catch-all together with any close failure.
    	  hosts.close();
    	  if(null != inputFromServer)
    	    inputFromServer.close();
    	  if(null != s)
    	    s.close();
    	}catch(Exception ioe){
    	  TFACLogger.logger.error("Exception in performActionsInRemoteNodes while closing resources: " + ioe.getMessage());
    	}
    }

  }

  /**
   * Runs "<tfaHome>/bin/tfactl access setupdir -user <name>" and logs each line of its standard
   * output. It returns when that stream ends; the exit status is not examined and standard error
   * is not read.
   */
  public static void createDirsForUser(String userName)
  {
    String cmdtoRun = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
    String cmdfinal = cmdtoRun + " access setupdir -user " + userName;
    // The array form passes the user name as a single argument with no shell parsing. cmdfinal
    // only feeds the log line.
    String[] cmdArgs = new String[] { cmdtoRun, "access", "setupdir", "-user", userName };

    TFACLogger.logger.debug("Trying to execute command : " + cmdfinal);
    Process child;
    BufferedReader stdInput = null;
    try
    {
      child = Runtime.getRuntime().exec(cmdArgs);
      stdInput = new BufferedReader(new InputStreamReader(child.getInputStream()));
      String line;
      while ((line = stdInput.readLine()) != null)
      {
        TFACLogger.logger.debug("Output : " + line);
      }
      stdInput.close();
      stdInput = null;
      TFACLogger.logger.debug("Successfully setup dirs for user " + userName);
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Exception in setupdirs : " + e.getMessage());
      e.printStackTrace();
    }
    finally
    {
    	try{
    	  if( null != stdInput)
    	    stdInput.close();
    	}catch(IOException ioe){
    	  TFACLogger.logger.error("Exception in createDirsForUser while closing resources: " + ioe.getMessage());
    	}
    }
  }

  /**
   * Generates keys for each stored USER whose private key file <internalDir>/.root/<escaped
   * name>_mykey.rsa is missing. Existing keys are left as they are. An exception stops the loop,
   * and the users after it get no keys.
   */
  public static void createKeysForUser() throws Exception
  {
    List<TFAUser> tfaUsers = getAllUsers();
    for (TFAUser user : tfaUsers)
    {
      if(user.getUserType().equals("USER"))
      {
        String userName = user.getUserName();
        String escapedName = Properties.getEscapedUserName(userName);
        String pvtKeyDir = Properties.internalDir + File.separator + ".root";
        String keyFilepath = pvtKeyDir + File.separator + escapedName + "_mykey.rsa";
        File privateKeyfile = new File(keyFilepath);
        boolean setupKeys = false;

        if (!privateKeyfile.exists())
        {
          setupKeys = true;
        }
        if (setupKeys)
        {
          createKeysForUser(userName);
        }
      }
    }
  }

  /**
   * Generates a key pair under <internalDir>/.root, kept mode 700, and sets both key files to 400.
   * It then copies the public key into <dataDir>/.<escaped name> and hands that directory to the
   * user and its primary group with mode 700. The public key is expected next to the private one
   * with a ".pub" suffix.
   */
  private static void createKeysForUser(String userName) throws Exception
  {
    String escapedName = Properties.getEscapedUserName(userName);
    String pvtKeyDir = Properties.internalDir + File.separator + ".root";
    String keyFilepath = pvtKeyDir + File.separator + escapedName + "_mykey.rsa";
    File file = new File(pvtKeyDir);
    if (!file.exists())
    {
      file.mkdirs();
      FileHelper.changePermission("700", pvtKeyDir);
    }

    // Create Private Keys
    KeyGen.generateKeyFiles("rsa", keyFilepath, userName);

    String pubKeyFilepath = pvtKeyDir + File.separator + escapedName + "_mykey.rsa.pub";
    FileHelper.changePermission("400", keyFilepath);
    FileHelper.changePermission("400", pubKeyFilepath);

    //Create Public Keys
    String pubKeyDirLoc = Properties.dataDir + File.separator + "." + escapedName;
    File pubKeyDirFile = new File(pubKeyDirLoc);
    // "id -g -n user" prints the user's primary group name. Solaris and AIX use other id paths,
    // and only the first output line is read.
    String idCmd = "/usr/bin/id";
    if (Properties.isSolaris())
    {
      idCmd = "/usr/xpg4/bin/id";
    }
    if (Properties.isAIX())
    {
      idCmd = "/bin/id";
    }
    String[] cmdtoRun = new String[] { idCmd, "-g", "-n", userName };

    Process child;
    BufferedReader reader = null;
    String line = "";
    try
    {
      // On Windows no id call is made and no chown is run, so the group name is never used.
      if (!Properties.isWindows())
      {
        child = Runtime.getRuntime().exec(cmdtoRun);
        reader = new BufferedReader(new InputStreamReader(child.getInputStream()));
        line = reader.readLine();
        reader.close();
        child.waitFor();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    String ownerName = userName;
    String groupName = line;
    if (!pubKeyDirFile.exists())
    {
      pubKeyDirFile.mkdirs();
    }
    FileHelper.copy(pubKeyFilepath, pubKeyDirLoc, "1");

    try
    {
      if (!Properties.isWindows())
      {
        String[] doChown = new String[] { "chown", "-R", ownerName + ":" + groupName, pubKeyDirLoc };
        // exec is not waited on, so the chown may still be running when the permission change
        // below is applied.
        Runtime.getRuntime().exec(doChown);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    FileHelper.changePermission("700", pubKeyDirLoc);

  }

  /**
   * Deletes the user's private and public key files from <internalDir>/.root, and the whole
   * <dataDir>/.<escaped name> directory. Files that are absent are skipped. It acts only when the
   * process runs as root, or as an admin on Windows; otherwise it logs and returns, leaving the
   * files in place even though removeTFAUser has already deleted the record.
   */
  private static void removeKeysForUser(String userName)
  {
    String privateKeyFilepath = null;
    String publicKeyFilepath = null;
    String userDir = null;
    String loggedinUser = Properties.getUserName();
    String escapedName = Properties.getEscapedUserName(userName);

    if(Properties.isWindows())
    {
      if(!Properties.isWindowsAdminUser())
      {
      	TFACLogger.logger.debug("User '" + loggedinUser + "' do not have permissions to run removeKeysForUser.");
      	TFACLogger.logger.debug("DONE");
      	return;
      }
    }
    else
    {
      if (!loggedinUser.equals("root"))
      {
      	TFACLogger.logger.debug("User '" + loggedinUser + "' do not have permissions to run removeKeysForUser.");
      	TFACLogger.logger.debug("DONE");
      	return;
      }
    }

    try
    {
      String pvtKey = escapedName + "_mykey.rsa";
      String pubKey = escapedName + "_mykey.rsa.pub";

      String inDir = Properties.internalDir + File.separator + ".root";
      privateKeyFilepath = inDir + File.separator + pvtKey;
      File file = new File(privateKeyFilepath);
      TFACLogger.logger.info("Removing Private Key " + file.getAbsolutePath());
      if (file.exists())
      {
        if(!file.delete()){
          TFACLogger.logger.error("Failed to remove Private Key : " + file.getAbsolutePath());
        }
      }

      publicKeyFilepath = inDir + File.separator + pubKey;
      File pfile = new File(publicKeyFilepath);
      TFACLogger.logger.info("Removing Private Key " + pfile.getAbsolutePath());
      if (pfile.exists())
      {
        if(!pfile.delete())
        {
          TFACLogger.logger.error("Failed to remove Public Key : " + pfile.getAbsolutePath());
        }
      }

      userDir = Properties.dataDir + File.separator + "." + escapedName;
      File userFile = new File(userDir);
      TFACLogger.logger.info("Removing User Public Key " + userFile.getAbsolutePath());

      if (userFile.exists())
      {
        FileUtils.deleteDirectory(userFile);
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Exception in removeKeysForUser : " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Collects home directories from the oratab file and from the inventory file named in
   * oraInst.loc. The owners of those that exist are added as USER entries. It starts at true, so
   * finding no homes returns true. Any failed add, including one for an owner already stored,
   * makes the result false.
   */
  private static boolean addSIOracleUsers(HashMap<String,String> ownerList)
  {
    // OS_ROOT of tfa_setup.txt (empty: the machine's root) is where the OS files below are read.
    String osRoot = Utilities.getSetupValue("OS_ROOT", Properties.tfaPropertiesFile);
    String oratabFilePath = osRoot + File.separator +  "etc"  + File.separator  + "oratab";
    String oraInstLocFilePath = osRoot + File.separator + "etc" + File.separator + "oraInst.loc";

    File oratabFile = new File(oratabFilePath);
    File oraInstLocFile = new File(oraInstLocFilePath);

    boolean added = true;

    // When <osRoot>/etc/oratab is absent, both files are looked up under <osRoot>/var/opt/oracle
    // instead, even if oraInst.loc existed under etc.
    if(!oratabFile.exists())
    {
    	oratabFilePath = osRoot + File.separator +  "var" + File.separator +  "opt"  + File.separator + "oracle" + File.separator +  "oratab";
    	oratabFile = new File(oratabFilePath);
				oraInstLocFilePath = osRoot + File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "oraInst.loc";
    	oraInstLocFile = new File(oraInstLocFilePath);
    }

    TFACLogger.logger.debug("Oratab File : " + oratabFilePath);
    TFACLogger.logger.debug("OraInst File : " + oraInstLocFilePath);

    ArrayList<String> homeList = new ArrayList<String>();


    BufferedReader bfrdr = null;
    try
    {
      if(oratabFile.exists())
      {
      	try
      	{
      		bfrdr = new BufferedReader(new FileReader(oratabFile));
      		String line;
      		while ((line = bfrdr.readLine()) != null)
      		{
      			line = line.trim();
      			if ( line.length() > 0 && !line.startsWith("#"))
      			{
      				TFACLogger.logger.debug("LINE : " + line);
      				// The home is the second colon field. For example, "db1:/u01/home1:N" gives
      				// "/u01/home1". A line with no colon throws, and the catch below ends the
      				// oratab scan there.
      				String homeLoc = line.split(":")[1].trim();
      				File home = new File(homeLoc);
      				if(home.isDirectory())
      				{
      					homeList.add(homeLoc);
      				}
      			}
      		}
      		bfrdr.close();
      		bfrdr = null;
      	}catch(Exception e){
      		TFACLogger.logger.error("Exception while adding SI Oracle Users :" + e.getMessage());
          e.printStackTrace();
      	}finally{
          if(null != bfrdr)
          	bfrdr.close();
      	}
      }
      else
      {
      	TFACLogger.logger.error("Oratab File " + oratabFilePath + " not exists");
      }

      if(oraInstLocFile.exists())
      {
      	try
      	{
      		bfrdr = new BufferedReader(new FileReader(oraInstLocFile));
      		String line;
      		String invLocation = "";
      		while ((line = bfrdr.readLine()) != null)
      		{
      			line = line.trim();
      			if ( line.length() > 0 && line.startsWith("inventory_loc="))
      			{
      				TFACLogger.logger.debug("LINE : " + line);
      				// The last inventory_loc line wins. For example, "inventory_loc=/u01/inv"
      				// gives "/u01/inv", and the inventory is read from
      				// /u01/inv/ContentsXML/inventory.xml.
      				invLocation = line.split("=")[1].trim();
      				TFACLogger.logger.debug("Inventory Location: " + invLocation);
      			}
      		}
      		bfrdr.close();
      		bfrdr = null;

      		String invFilePath = invLocation + File.separator + "ContentsXML" + File.separator + "inventory.xml";
      		File invFile = new File(invFilePath);
      		TFACLogger.logger.debug("Inventory File : " + invFilePath);
      		if(invFile.exists())
      		{
      			bfrdr = new BufferedReader(new FileReader(invFile));
      			String line1;
      			while ((line1 = bfrdr.readLine()) != null)
      			{
      				line1 = line1.trim();
      				if ( line1.length() > 0 && line1.startsWith("<HOME NAME="))
      				{
      					TFACLogger.logger.debug("LINE : " + line1);
      					// Takes the third space-separated token, keeps the part after '=' and
      					// drops the quotes. For example, <HOME NAME="H1" LOC="/u01/h1" TYPE="O"/>
      					// gives token LOC="/u01/h1" and then /u01/h1. This works only when the
      					// location attribute is third and the name contains no spaces.
      					String homeLoc = line1.split(" ")[2].trim().split("=")[1].trim().replace("\"", "");
      					TFACLogger.logger.debug("Oracle Home Location : " + homeLoc);
      					File home = new File(homeLoc);
      					if(home.isDirectory())
      					{
      						homeList.add(homeLoc);
      					}
      				}
      			}
      		}
      		if(null != bfrdr)
      			bfrdr.close();
      		bfrdr = null;
      	}catch(Exception e){
      		TFACLogger.logger.error("Exception while adding SI Oracle Users : " + e.getMessage());
          e.printStackTrace();
        }finally{
      		if(null != bfrdr)
            bfrdr.close();
        }
      }
      else
      {
      	TFACLogger.logger.error("OraInst File " + oraInstLocFilePath + " not exists");
      }


      Set<String> owners = new HashSet<String>();
      for (String dir : homeList)
      {
        String fileOwner = FileHelper.getFileOwner(dir);
        TFACLogger.logger.debug("Owner of " + dir + " : " + fileOwner);
				// Owner lookups that failed, root, and owners already added from the cluster
				// config are excluded. The HashSet adds an owner shared by several homes only
				// once.
				if (fileOwner != null && !fileOwner.startsWith("ERROR:") && !fileOwner.equalsIgnoreCase("root") && !ownerList.containsKey(fileOwner))
				{
					owners.add(fileOwner);
				}
			}

      for (Iterator<String> it = owners.iterator(); it.hasNext(); )
      {
      	String owner = it.next();
      	boolean addStatus = addTFAUser(owner, "USER", true);
      	if(!addStatus)
      	{
      		added = false;
      		TFACLogger.logger.error("Failed to add SI Oracle User :" + owner);
      	}
      }
    }catch(Exception e){
      TFACLogger.logger.error("Exception while adding SI Oracle Users :" + e.getMessage());
      e.printStackTrace();
    }
    return added;
  }

  /**
   * Serves the access verbs of MessageHandler, one per public function above and named after it,
   * its arguments colon-separated: listTFAUsers, addTFAUser:user[:type[:sudo]] (type USER, sudo
   * false by default), removeTFAUser:user, blockTFAUser:user, unblockTFAUser:user,
   * promoteTFAUserAccess:user, demoteTFAUserAccess:user, resetTFAUsers, removeAllTFAUsers,
   * checkUserAccessOnRemote:host:user and, from another node, checktfaaccess:user. A user of the
   * NonRootConnectionAcceptor (user not null) runs them only when promoted. A change asked on this
   * node (sender null or this host) is then carried to every other node. Replies end in DONE,
   * SUCCESS or FAILED.
   */
  public static void processRequest(String verb, String sender, String[] args, PrintWriter out, String user)
  {
    // The first argument is the user name, or the host for checkUserAccessOnRemote. It is empty
    // when no arguments were given.
    String name = args.length > 0 ? args[0].trim() : "";
    // Authorisation comes before argument checks and relies only on the promoted flag.
    if (user != null && !checkRunAsRootUser(user))
    {
      out.println("FAILED : User '" + user + "' is not allowed to run " + verb);
      return;
    }
    // matches needs the whole verb to equal one of the three verbs that take no name.
    if (name.isEmpty() && !verb.matches("listTFAUsers|resetTFAUsers|removeAllTFAUsers"))
    {
      out.println("FAILED : " + verb + " needs a user name");
      return;
    }
    boolean ok = false;
    String detail = "";
    // An unknown verb matches no case: ok stays false, the request is still forwarded, and FAILED
    // is replied.
    switch (verb)
    {
      case "listTFAUsers":
        listTFAUsers(out);
        out.println("DONE");
        return;
      case "checktfaaccess":
        // Replies a bare status and is not forwarded. This is the reply checkUserAccessOnRemote
        // reads on the asking node.
        out.println(checkUserAccess(name) ? "SUCCESS" : "FAILED");
        return;
      case "checkUserAccessOnRemote":
        // With no second argument, FAILED is replied without connecting anywhere.
        out.println(args.length > 1 && checkUserAccessOnRemote(name, args[1].trim(), out) ? "SUCCESS" : "FAILED");
        return;
      case "addTFAUser":
        // The type defaults to USER. sudo is true only when a third argument equals "true",
        // ignoring case.
        ok = addTFAUser(name, args.length > 1 ? args[1].trim() : "USER", args.length > 2 && Boolean.parseBoolean(args[2].trim()));
        break;
      case "removeTFAUser":
        ok = removeTFAUser(name);
        break;
      case "blockTFAUser":
        detail = blockTFAUser(name);
        ok = detail.equals("blocked");
        // A failed block carries its reason, for example "FAILED : blockTFAUser alice :
        // alreadyblocked".
        detail = ok ? "" : " : " + detail;
        break;
      case "unblockTFAUser":
        ok = unblockTFAUser(name);
        break;
      case "promoteTFAUserAccess":
        ok = promoteTFAUserAccess(name);
        break;
      case "demoteTFAUserAccess":
        ok = demoteTFAUserAccess(name);
        break;
      case "resetTFAUsers":
        ok = resetTFAUsers();
        break;
      case "removeAllTFAUsers":
        ok = removeAllTFAUsers();
        break;
    }
    // Forwarding happens whether or not the local action succeeded. The forwarded message starts
    // with this host's name, which the receiving node sees as the sender.
    if (sender == null || sender.equalsIgnoreCase(new Host().getHostname().trim()))
    {
      // The arguments are re-joined with ':'. For example, {"alice","USER","true"} gives
      // "alice:USER:true", and the remote reply lines are only logged.
      performActionsInRemoteNodes(String.join(":", args), out, verb, "SUCCESS", "FAILED");
    }
    // Written after all remote nodes have been contacted. trim removes the trailing space for the
    // nameless verbs, so the reply reads "SUCCESS : resetTFAUsers".
    out.println((ok ? "SUCCESS : " : "FAILED : ") + (verb + " " + name).trim() + detail);
  }
}

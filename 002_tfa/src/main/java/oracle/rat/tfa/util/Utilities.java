/*
 * Static helpers for a background agent: timestamps and interval parsing, reading and rewriting
 * key=value configuration files, keeping password-like keys in a per-user wallet, and running
 * external helper scripts and shell commands whose output is parsed into results. Most paths come
 * from the shared static fields of Properties (tfaHome, commonDataDir, internalDir,
 * configPropertiesFile, timezone), so those must be set before any call. The config writers and
 * readers meet at one rule: any key containing ".password" goes to the TFAWallet, never into a
 * plain file. Remote helpers open SSL sockets, send one request line and read reply lines until a
 * "DONE" line. getDateTime and getCollectionLogId share the class monitor, so a log-id call can
 * hold up timestamp calls for about a second.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

public class Utilities {

	/**
	 * Synchronized on the class, the same monitor getCollectionLogId holds while it sleeps, so
	 * this call can wait up to about a second. A new SimpleDateFormat is built on each call
	 * because that class is not thread-safe. Properties.timezone picks the zone, falling back to
	 * the JVM default when it is null.
	 */
	public static synchronized String getDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String timezone = Properties.timezone;
		if (timezone != null) {
			sdf.setTimeZone(TimeZone.getTimeZone(timezone));
		}
		Date date = new Date();
		return sdf.format(date);
	}

	public static String getCollectionLogId() {
		String retVal = null;

		//Hold the class lock for at least 1s so that consecutive calls
		//never return the same logId.
		synchronized (Utilities.class) {
			// Formats in the JVM default zone, unlike getDateTime, which honours
			// Properties.timezone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();
			retVal = sdf.format(date);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				//Issue while sleeping
			}
		}
		return retVal;
	}

	/**
	 * Parses a count plus a unit letter at the end of the string and adds it to now. For example
	 * "30m" becomes "30M": group 1 is 30 and group 2 is M, so 30 minutes are added. find() is not
	 * anchored at the start, so "x12h" also yields 12 hours. Returns null when nothing matches.
	 */
	public static Date addToCurrentTime(final String timeSpecifier) {
		Date returnDate = null;
		Calendar cal = Calendar.getInstance();
		// Upper-casing lets "m", "h", "d" and "n" match the same way as their capitals.
		String spec = timeSpecifier.toUpperCase();
		String pattern = "(\\d+)([M|H|D|N])$";
		Pattern r = Pattern.compile(pattern);
		Matcher m = r.matcher(spec);
		int num;
		if (m.find()) {
			cal.setTime(new Date());
			num = Integer.parseInt(m.group(1));
			if (m.group(2).equals("M")) {
				cal.add(Calendar.MINUTE, num);
			} else if (m.group(2).equals("H")) {
				cal.add(Calendar.HOUR, num);
			} else if (m.group(2).equals("D")) {
				// Adding to DAY_OF_MONTH rolls over into later months and years, so adding 40 days
				// crosses the month end correctly.
				cal.add(Calendar.DAY_OF_MONTH, num);
			} else if (m.group(2).equals("N")) {
				//add 100 years from current time
				int years = 100;
				cal.add(Calendar.YEAR, years);
			}
			returnDate = cal.getTime();
		}
		return returnDate;
	}

	/**
	 * Tests the letters in the order m, h, d and parses whatever precedes the first one. "2h"
	 * gives 2*60 = 120 and "1d" gives 1*60*24 = 1440. Null or a string with none of the letters
	 * returns 0. A non-numeric prefix throws NumberFormatException to the caller.
	 */
	public static int convertTimeIntervalToMinutes(String timeInterval) {
		int intervalInMinutes = 0;
		if (null != timeInterval) {
			if (timeInterval.contains("m")) {
				intervalInMinutes = Integer.parseInt(timeInterval.split("m")[0]);
			}
			else if (timeInterval.contains("h")) {
				intervalInMinutes = Integer.parseInt(timeInterval.split("h")[0]) * 60;
			}
			else if (timeInterval.contains("d")) {
				intervalInMinutes = Integer.parseInt(timeInterval.split("d")[0]) * 60 * 24;
			}
		}
		return intervalInMinutes;
	}

	/**
	 * Runs the perl helper and scans each output line. The remote flag picks service-name parsing;
	 * the local flag picks "_pmon_" process parsing. For example, a local line ending
	 * "_pmon_orcl1" adds "orcl1". Remote names are the text after the service marker, lower-cased.
	 * Clusterware markers only set a flag, which appends the fixed entry "CRS-SCAN" after all
	 * instances. On any exception the list holds whatever was collected before the failure.
	 */
	public static List<String> getOracleInstanceList(final boolean isRemote) {
		String oracleService = "OracleService";
		String oracleAsmService = "OracleASMService";
		String cmd;
		String line;
		BufferedReader br = null;
		List<String> instances = new ArrayList<String>();
		boolean crsUp = false;
		try {
			cmd = Properties.getPerlPath()
					+ " "
					+ Properties.tfaHome
					+ File.separator
					+ "bin"
					+ File.separator
					+ "tfaosutils.pl getOracleInstanceList ";
			TFACLogger.logger.debug("Utilities : Command : " + cmd);
			Process p = Runtime.getRuntime().exec(cmd);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = br.readLine()) != null) {
				if (isRemote) {
					// The generic service marker is tested first. The ASM marker has "ASM" inside
					// it and does not contain the generic one, so the two branches do not overlap.
					if (line.contains(oracleService)) {
						instances.add(line.substring(line.indexOf(oracleService) + oracleService.length()).toLowerCase());
					} else if (line.contains(oracleAsmService)) {
						instances.add(
								line.substring(line.indexOf(oracleAsmService) + oracleAsmService.length()).toLowerCase());
					} else if (line.contains("OracleOHService")) {
						crsUp = true;
					}
				} else {
					if (line.contains("_pmon_")) {
						instances.add(line.substring(line.indexOf("_pmon_") + "_pmon_".length()));
					} else if (line.contains("ohasd.bin") || line.contains("ocssd.bin")) {
						crsUp = true;
					}
				}
				TFACLogger.logger.debug("Utilities : LINE : " + line);
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception in getOracleInstanceList " + e.getMessage());
		} finally {
			try {
				if (null != br) {
					br.close();
				}
			} catch (IOException e) {
				TFACLogger.logger
						.error("FileHelper : Exception in getOracleInstanceList while closing resources: " + e.getMessage());
			}
		}

		if (crsUp)
			instances.add("CRS-SCAN");
		return instances;
	}

	/**
	 * Returns false only when key or val is null or an exception occurs; otherwise true. The file
	 * path is trimmed before use.
	 */
	public static boolean updatePropertyFile(final String key, final String val, String file) {
		boolean result = true;
		file = file.trim();
		File propFile = new File(file);
		File lckFile = new File(file + ".lck");
		TFACLogger.logger.debug("Updating " + key + "=" + val + " in " + propFile.getName());
		if (null != key && null != val) {
			try {
				// Windows-only lock protocol with a sibling ".lck" file. The loop polls once per
				// second. After more than 10 waits it deletes the lock it assumes is stale, and
				// the next check sees no lock and exits. The lock is then taken with
				// createNewFile, whose false result (another writer won the race) is not acted on.
				if (Properties.isWindows()) {
					int wCnt = 0;
					while (true) {
						if (!lckFile.exists() || !lckFile.isFile()) {
							break;
						}
						Thread.sleep(1000);
						if (++wCnt > 10) {
							TFACLogger.logger.info("Lock Wait Count > 10 for key : " + key + ", value : " + val);
							lckFile.delete();
						}
					}
					if (lckFile.createNewFile()) {
						TFACLogger.logger.info("Created Lock : " + lckFile.getName());
					}
				}
				// On Windows, the setup file is rewritten line by line, which keeps order and
				// unrelated lines. Only lines whose text before the first '=' equals the key are
				// replaced. A key not already present is not added on this path.
				if (Properties.isWindows() && file.contains("tfa_setup.txt")) {
					String kVParts[] = null;
					ArrayList<String> lineList = new ArrayList<String>();
					String line = null;
					FileReader inputReader = new FileReader(propFile);
					BufferedReader br = new BufferedReader(inputReader);
					while ((line = br.readLine()) != null) {
						kVParts = line.split("=");
						if (key.equals(kVParts[0])) {
							lineList.add(key + "=" + val);
						} else {
							lineList.add(line);
						}
					}
					br.close();
					inputReader.close();

					BufferedWriter writer = new BufferedWriter(new FileWriter(propFile));
					for (int i = 0; i < lineList.size(); i++) {
						writer.write(lineList.get(i) + '\n');
					}
					writer.close();
				} else {
					// The java.util.Properties path rewrites the whole file. Comments are lost,
					// key order is not kept, and store() writes a date comment line. A missing key
					// is added.
					FileInputStream fis = new FileInputStream(propFile);
					java.util.Properties propFileProperties = new java.util.Properties();
					propFileProperties.load(fis);
					fis.close();
					propFileProperties.setProperty(key, val);
					FileOutputStream fos = new FileOutputStream(propFile);
					propFileProperties.store(fos, null);
					fos.close();
				}
				result = true;

			} catch (Exception e) {
				result = false;
				TFACLogger.logger.error("Exception in updatePropertyFile for key " + key + " : " + e.getMessage());
				e.printStackTrace();
			} finally {
				// Runs on every platform and after success or failure, so a ".lck" file is removed
				// even if this call did not create it.
				if (lckFile.exists() && lckFile.isFile()) {
					lckFile.delete();
				}

			}
		} else {
			result = false;
			TFACLogger.logger.error("Failed to set property for " + key + "=" + val);
		}
		return result;
	}

	/**
	 * Keys containing ".password" are routed to the current user's wallet and never reach the
	 * plain config file. updatePropertyFile returns a boolean instead of throwing, so the catch
	 * here mainly guards unexpected runtime errors.
	 */
	public static void updateConfigPropertiesFile(final String key, final String val) {
		String file = Properties.configPropertiesFile;

		// passing it to wallet setup
		if (key.indexOf(".password") >= 0) {
			updateConfigPropertiesFile_secret(key, val);
			TFACLogger.logger.debug("Added password to wallet");
			return;
		}

		try {
			updatePropertyFile(key, val, file);
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in updateConfigPropertiesFile for key " + key + " : " + e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Uses the current process user's per-user file.
	 */
	public static void updateUserAHFConfigPropFile(final String key, final String val) {
		String user = Properties.getUserName();
		updateUserAHFConfigPropFile(key, val, user);
	}

	/**
	 * On first use, creates the per-user file, restricts it to mode 600 and chowns it to that
	 * user. A failure there is only logged, and the update still goes ahead.
	 */
	public static void updateUserAHFConfigPropFile(final String key, final String val, final String user) {
		String userConfigPropFile = Properties.commonDataDir + File.separator + "config" + File.separator + "user_"
				+ user + File.separator + "ahf.properties";
		File propFile = new File(userConfigPropFile);
		if (!propFile.exists()) {
			try {
				propFile.createNewFile();
				FileHelper.changePermission("600", userConfigPropFile);
				String chownCommand = "chown " + user + " " + userConfigPropFile;
				TFACLogger.logger.debug("AHF config chown command : " + chownCommand);
				Process pc = Runtime.getRuntime().exec(chownCommand);
				pc.waitFor();
			} catch (Exception e) {
				TFACLogger.logger.error("Failed to create or set permissions to " + userConfigPropFile);
				e.printStackTrace();
			}
		}

		// passing it to wallet setup
		if (key.indexOf(".password") >= 0) {
			// The secret goes to the wallet, and the plain file gets the literal string "null" for
			// the key. Readers such as getpropertyValue_secret treat that string as "not set".
			updateConfigPropertiesFile_secret(key, val, user);
			TFACLogger.logger.debug("Added password to wallet");
			updatePropertyFile(key, "null", userConfigPropFile);
			return;
		}

		try {
			updatePropertyFile(key, val, userConfigPropFile);
		} catch (Exception e) {
			TFACLogger.logger
					.error("Exception in updateUserAHFConfigPropFile for key " + key + " : " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The key may be a comma list: "a.password,b" removes both entries from the per-user file and
	 * also removes a.password from that user's wallet. Returns false if the file does not exist,
	 * the key is null, or any step throws. It uses the same Windows lock-file protocol as
	 * updatePropertyFile.
	 */
	public static boolean removeConfiguration(final String key, final String user) {
		boolean result = false;
		String propertiesFile = Properties.commonDataDir + File.separator + "config" + File.separator + "user_" + user
				+ File.separator + "ahf.properties";
		File file = new File(propertiesFile);
		if (!file.exists()) {
			TFACLogger.logger.debug("Properties file does not exist " + propertiesFile);
			return result;
		}
		File lckFile = new File(propertiesFile + ".lck");

		if (null != key) {
			TFACLogger.logger.debug("Removing " + key + " from " + file.getName());
			try {
				String[] remove_keys = key.split(",");
				if (Properties.isWindows()) {
					int wCnt = 0;
					while (true) {
						if (!lckFile.exists() || !lckFile.isFile()) {
							break;
						}
						Thread.sleep(1000);
						if (++wCnt > 10) {
							TFACLogger.logger.info("Lock Wait Count > 10 for remvoing keys : " + key);
							lckFile.delete();
						}
					}
					if (lckFile.createNewFile()) {
						TFACLogger.logger.info("Created Lock : " + lckFile.getName());
					}
				}
				FileInputStream fis = new FileInputStream(file);
				java.util.Properties propFileProperties = new java.util.Properties();
				propFileProperties.load(fis);
				fis.close();
				for (int i = 0; i < remove_keys.length; i++) {
					// Removing an absent key is a no-op, so repeated or unknown keys do not cause
					// a failure.
					propFileProperties.remove(remove_keys[i]);
					if (remove_keys[i].indexOf(".password") >= 0) {
						removeConfiguration_secret(remove_keys[i], user);
					}
				}
				FileOutputStream fos = new FileOutputStream(file);
				propFileProperties.store(fos, null);
				fos.close();
				result = true;
			} catch (Exception e) {
				result = false;
				TFACLogger.logger.error("Exception while removing " + key + " from " + propertiesFile);
				e.printStackTrace();
			} finally {
				if (lckFile.exists() && lckFile.isFile()) {
					lckFile.delete();
				}
			}
		}
		return result;
	}

	/**
	 * Errors, including a missing wallet, are only logged; callers get no indication of failure.
	 */
	public static void removeConfiguration_secret(final String key, final String user) {
		try {
			String walletLoc = Properties.commonDataDir + File.separator + "wallet" + File.separator + "user_" + user;
			TFAWallet tfaWallet = new TFAWallet(walletLoc);

			if (tfaWallet.isWalletExists()) {
				TFACLogger.logger.debug("Utilities : remove property " + key);
				tfaWallet.removeProperty(key);
			} else {
				TFACLogger.logger.error("Wallet does not exist");
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception while removing key from wallet " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Creates a minimal XML marker in tmpDir unless one is already there, uploads it with
	 * upload_to_OSS and deletes it. The upload's exit status is reported to pw. The status stays
	 * -1 if the upload was skipped or anything threw.
	 */
	public static void deregisterNode(final PrintWriter pw, final String args) {
		int status = -1;
		String filename = Properties.tmpDir + File.separator + "deregister.xml";
		File file = new File(filename);
		try {
			if (file.createNewFile()) {
				TFACLogger.logger.info("Created deregister XML file - " + filename);
				FileWriter fw = new FileWriter(file);
				String line = "<?xml version=1.0 ?>";
				fw.write(line);
				fw.close();
			} else {
				TFACLogger.logger.info("Deregister XML file is already present - " + filename);
			}

			status = upload_to_OSS(filename);
			file.delete();
		} catch (Exception e) {
			TFACLogger.logger.error("Failed to upload the deregister XML file: " + filename);
			e.printStackTrace();
		}
		pw.println("Upload" + " Status - " + status);
	}

	/**
	 * Resolves the user from Properties and delegates to the three-argument form.
	 */
	private static void updateConfigPropertiesFile_secret(final String key, final String val) {
		String user = Properties.getUserName();
		updateConfigPropertiesFile_secret(key, val, user);
	}

	/**
	 * The wallet for this user lives under commonDataDir/wallet/user_<user>. Absence of the
	 * ".walletpass" file is recorded before the wallet object is built. Only in that case are the
	 * three wallet files set to mode 600 and chowned to the user. An existing wallet keeps its
	 * current ownership and permissions.
	 */
	private static void updateConfigPropertiesFile_secret(final String key, final String val, final String user) {
		try {
			boolean setFilePermission = false;
			String fileToChmod = "";
			String walletLoc = Properties.commonDataDir + File.separator + "wallet" + File.separator + "user_" + user;
			fileToChmod = walletLoc + File.separator + ".walletpass";
			File f1 = new File(fileToChmod);
			if (!f1.exists()) {
				setFilePermission = true;
			}

			TFAWallet tfaWallet = new TFAWallet(walletLoc);
			if (tfaWallet.isWalletExists()) {
				if (setFilePermission) {
					try {
						FileHelper.changePermission("600", fileToChmod);
						String chownCommand = "chown " + user + " " + fileToChmod;
						TFACLogger.logger.debug("Wallet chown command : " + chownCommand);
						Process pc = Runtime.getRuntime().exec(chownCommand);
						pc.waitFor();

						fileToChmod = walletLoc + File.separator + "ewallet.p12";
						FileHelper.changePermission("600", fileToChmod);
						chownCommand = "chown " + user + " " + fileToChmod;
						TFACLogger.logger.debug("Wallet chown command : " + chownCommand);
						pc = Runtime.getRuntime().exec(chownCommand);
						pc.waitFor();

						fileToChmod = walletLoc + File.separator + "ewallet.p12.lck";
						FileHelper.changePermission("600", fileToChmod);
						chownCommand = "chown " + user + " " + fileToChmod;
						TFACLogger.logger.debug("Wallet chown command : " + chownCommand);
						pc = Runtime.getRuntime().exec(chownCommand);
						pc.waitFor();
					} catch (Exception e) {
						TFACLogger.logger.error("Failed to create or set permissions to " + fileToChmod);
					}
				}
				TFACLogger.logger.debug("Utilities : add/update property: " + key);
				tfaWallet.addProperty(key, val);
			} else {
				TFACLogger.logger.error("FAIL - WALLET - Wallet does not exist");
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception while updating secret in config file: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the OSS password and optional wallet password from the hidden .oss.env file and
	 * deletes that file straight away, before any validation. A failed call therefore still
	 * consumes it. The wallet password may be absent only if the configured wallet location
	 * already holds a .walletpass file. Returns the wallet's addProperty result, or false on any
	 * missing value or exception.
	 */
	public static boolean setADWProperties() {
		boolean status = false;
		try {
			String ossFile = Properties.internalDir + File.separator + ".oss.env";
			File file = new File(ossFile);
			if (file.exists()) {
				String val = getpropertyValue("oss.password", ossFile);
				String walletPass = getpropertyValue("wallet.password", ossFile);
				file.delete();
				if (val == null) {
					TFACLogger.logger.error("Environment Variable TFA_OSS_PASSWORD not set");
					return status;
				} else {
					String wallet_loc = getpropertyValue("wallet.location", Properties.configPropertiesFile);

					// The literal string "null" counts as unset, matching how this class writes
					// placeholders.
					if (wallet_loc == null || wallet_loc.equals("null")) {
						TFACLogger.logger.error("OSS Wallet Location not set");
						return status;
					} else if (walletPass == null && !(new File(wallet_loc + File.separator + ".walletpass").exists())) {
						TFACLogger.logger.error("Environment Variables TFA_WALLET_PASSWORD not set");
						return status;
					}

					try {
						TFAWallet tfaWallet = new TFAWallet(wallet_loc, walletPass);
						if (tfaWallet != null) {
							status = tfaWallet.addProperty("oss.password", val);
						}
					} catch (Exception e) {
						TFACLogger.logger.error("Exception while creating wallet : " + e.getMessage());
						e.printStackTrace();
					}

				}
			} else {
				TFACLogger.logger.error("File " + file.getName() + " is not exists");
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in setADWProperties : " + e.getMessage());
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Plain text scan: the first line beginning with "key=" wins. The limit-2 split keeps later
	 * '=' characters, so "a=b=c" with key "a" yields "b=c". Returns an empty string, not null,
	 * when the file or key is missing.
	 */
	public static String getSetupValue(final String key, final String file) {
		String val = "";
		if (new File(file).exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line;
				while ((line = br.readLine()) != null) {
					if (line.startsWith(key + "=")) {
						val = line.split("=", 2)[1];
						return val;
					}
				}
			} catch (Exception e) {
				TFACLogger.logger
						.error("Exception while parsing file : " + file + " for key : " + key + " : " + e.getMessage());
				e.printStackTrace();
			}
		}
		return val;
	}

	/**
	 * Loads the whole file into java.util.Properties and delegates the lookup to
	 * Properties.getTFAProperty. Returns null if the file cannot be read or loaded.
	 */
	public static String getpropertyValue(final String key, final String file) {
		String value = null;
		try {
			java.util.Properties properties = new java.util.Properties();
			FileInputStream fis = new FileInputStream(file);
			properties.load(fis);
			fis.close();
			value = Properties.getTFAProperty(properties, key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public static String getpropertyValue_secret(final String key) {
		String user = Properties.getUserName();
		return getpropertyValue_secret(key, user);
	}

	/**
	 * The wallet location configured in the main config file takes precedence. If it is unset or
	 * the string "null", the per-user wallet directory is used. Returns null when the wallet
	 * lookup throws.
	 */
	public static String getpropertyValue_secret(final String key, final String user) {
		String value = null;
		try {
			String wallet_loc = getpropertyValue("wallet.location", Properties.configPropertiesFile);
			if (wallet_loc == null || wallet_loc.equals("null")) {
				wallet_loc = Properties.commonDataDir + File.separator + "wallet" + File.separator + "user_" + user;
			}
			TFACLogger.logger.debug("Wallet Location : " + wallet_loc);
			TFAWallet myWallet = new TFAWallet(wallet_loc);
			value = myWallet.getProperty(key);
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Failed to get the value for key " + key);
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Opens the file in append mode, so each call adds a date comment line and a new key=val line
	 * instead of replacing the old one. When the file is later loaded with java.util.Properties,
	 * the last occurrence of a key wins.
	 */
	public static void writeToConfigPropertiesFile(final String key, final String val) {
		try {
			String filePath = Properties.configPropertiesFile;
			java.util.Properties props = new java.util.Properties();
			props.setProperty(key, val);
			FileOutputStream fos = new FileOutputStream(filePath, true);
			props.store(fos, null);
			fos.close();

		} catch (IOException e) {
			TFACLogger.logger.error("Utilities : IOException while updating config file: " + e.getMessage());
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception while updating config file " + e.getMessage());
		}
	}

	/**
	 * Runs "crsctl check crs" through the platform shell and counts output lines containing
	 * "online". It returns true only when that count is exactly 4. Three or five such lines, a
	 * missing crsctl, or a null crsHome all give false.
	 */
	public static boolean isCRSRunning() {
		boolean retVal = false;

		if (Properties.crsHome == null) {
			TFACLogger.logger.debug("isCRSRunning CRS_HOME not found");
			return retVal;
		}
		String crsctl = "";
		if (Properties.isWindows()) {
			crsctl = Properties.crsHome + File.separator + "bin" + File.separator + "crsctl" + ".exe";
		}
		else {
			crsctl = Properties.crsHome + File.separator + "bin" + File.separator + "crsctl";
		}
		int instanceCount = 0;
		if (new File(crsctl).exists()) {
			try {
				String cmd = crsctl + " check crs";
				TFACLogger.logger.debug("isCRSRunning Command : " + cmd);
				Process p;
				if (Properties.isWindows()) {
					p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", cmd });
				}
				else {
					p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", cmd });
				}
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = input.readLine()) != null) {
					TFACLogger.logger.debug("Output Line : " + line);
					if (line.contains("online")) {
						instanceCount++;
					}
				}
				input.close();
			} catch (IOException e) {
				TFACLogger.logger.error("IOException in isCRSRunning");
				e.printStackTrace();
			} catch (Exception e) {
				TFACLogger.logger.error("Exception in isCRSRunning");
				e.printStackTrace();
			}

			if (instanceCount == 4) {
				retVal = true;
			}
			TFACLogger.logger.debug("isCRSRunning Count : " + instanceCount + ", Status : " + retVal);
			return retVal;
		}
		else {
			TFACLogger.logger.error("isCRSRunning " + crsctl + " not found");
			return retVal;
		}
	}

	/**
	 * The timeout passed to tfactl is a third of the disk-usage monitor interval, using integer
	 * division: 600 gives 200 and 10 gives 3. Only the first output line is read and logged.
	 */
	public static void triggerDiskSnapshot() {
		String line = "";
		try {
			int timeoutInSec = Global.getDiskUsageMonInterval() / 3;
			String cmd = "";
			String tfactl = "";
			if (Properties.isWindows()) {
				tfactl = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl" + ".bat";
			}
			else {
				tfactl = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
			}

			cmd = tfactl + " managelogs -show usage -saveusage -node local -timeout " + timeoutInSec;
			TFACLogger.logger.debug("Utilities : Command : " + cmd);
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			if ((line = br.readLine()) != null) {
				TFACLogger.logger.debug("Utilities : LINE : " + line);
			}
			br.close();

		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception in triggerDiskSnapshot " + e.getMessage());
		}
	}

	/**
	 * Windows: the helper's first output line is prefixed with ':' and split, so element 1 is that
	 * line. It is split on whitespace and each user is compared case-insensitively. Unix: runs id
	 * and echoes its exit status, and "0" means the user exists. Any exception leaves the result
	 * false.
	 */
	public static boolean isUserExists(final String userName) {
		String cmd = "";
		String usersList = "";
		String usrList[] = null;
		String line = "";
		boolean retVal = false;
		BufferedReader br = null;

		try {
			if (Properties.isWindows()) {
				cmd = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator
						+ "tfaosutils.pl listusers " + Properties.tfaHome;
				TFACLogger.logger.debug("Utilities : Command : " + cmd);
				Process p = Runtime.getRuntime().exec(new String[] { "cmd.exe", "/c", cmd });
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				if ((line = br.readLine()) != null) {
					TFACLogger.logger.debug("Utilities : LINE : " + line);
					usersList = usersList + ":" + line;
				}
				usrList = usersList.split(":");
				TFACLogger.logger.debug("MESSAGE : LISTOFUSERS : " + usrList[1]);
				String[] users = usrList[1].split("\\s");
				for (int i = 0; i < users.length; i++) {
					if (users[i].compareToIgnoreCase(userName) == 0) {
						retVal = true;
					}
				}
			}
			else {
				// the user name is passed to the shell as a positional parameter, not spliced into the script
				cmd = "id \"$1\" > /dev/null 2>&1;" + " echo $?";
				TFACLogger.logger.debug("Utilities : Command : " + cmd + " " + userName);
				Process p = Runtime.getRuntime()
						.exec(new String[] { "/bin/sh", "-c", cmd, "sh", String.valueOf(userName) });
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				if ((line = br.readLine()) != null) {
					TFACLogger.logger.debug("Utilities : LINE : " + line);
				}
				if (line.equals("0")) {
					retVal = true;
				}
				else {
					retVal = false;
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception in isUserExists " + e.getMessage());
		} finally {
			try {
				if (null != br) {
					br.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error(
						"Utilities : Exception in isUserExists while closing resources: " + e.getMessage());
			}
		}
		return retVal;
	}

	/**
	 * dayTime is appended verbatim after "-older". All of tfactl's output is read and logged so
	 * the pipe is drained.
	 */
	public static void triggerAutoPurge(final String dayTime) {
		String cmd = "";
		String line;
		try {
			String tfactl = "";
			if (Properties.isWindows()) {
				tfactl = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl" + ".bat";
			}
			else {
				tfactl = Properties.tfaHome + File.separator + "bin" + File.separator + "tfactl";
			}
			cmd = tfactl + " managelogs -purge -older " + dayTime + " -node local";
			TFACLogger.logger.debug("Utilities : Command : " + cmd);
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = br.readLine()) != null) {
				TFACLogger.logger.debug("Utilities : LINE : " + line);
			}
			br.close();
		} catch (Exception e) {
			TFACLogger.logger.error("Utilities : Exception in triggerAutoPurge " + e.getMessage());
		}
	}

	/**
	 * Returns the perl helper's first output line parsed as a long. An unreadable file, no output,
	 * or a parse or exec failure all give 0, so 0 cannot tell "empty" from "unknown".
	 */
	public static long getUnCompressedSize(final String filename) {
		String cmd = null;

		long size = 0;
		try {
			File file = new File(filename);
			if (!file.canRead()) {
				TFACLogger.logger.error("No read permissions for file - " + filename);
				return size;
			}

			cmd = Properties.getPerlPath() + " " + Properties.tfaHome + File.separator + "bin" + File.separator
					+ "tfaosutils.pl" + " getUncompressedSize " + filename;
			TFACLogger.logger.debug("Utilities: Command - " + cmd);
			Process p = Runtime.getRuntime().exec(cmd);
			String s;
			try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				if ((s = stdInput.readLine()) != null) {
					TFACLogger.logger.debug("Utilities: getUncompressedSize output - " + s);
					size = Long.parseLong(s);
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.debug("Failed to get uncompressed size - " + filename);
		}
		return size;
	}

	/**
	 * Only strings that Security.hasInValidChars flags are changed. Each listed shell
	 * metacharacter becomes a dotted word token, for example "a;b|c" becomes
	 * "a.SEMICOLON.b.PIPE.c". Null is returned as is.
	 */
	public static String maskSplChars(final String val) {
		if (null == val) {
			return val;
		}
		if (!Security.hasInValidChars(val)) {
			return val;
		}

		return val.replace("$", ".DOLLAR.").replace("`", ".BACKQUOTE.").replace(";", ".SEMICOLON.")
				.replace("<", ".LESSTHAN.").replace(">", ".GREATERTHAN.").replace("&", ".AND.").replace("|", ".PIPE.");
	}

	/**
	 * Replaces the dotted tokens back to their characters. It runs unconditionally, so
	 * "a.SEMICOLON.b" becomes "a;b".
	 */
	public static String unMaskSplChars(final String val) {
		if (null == val) {
			return val;
		}

		return val.replace(".DOLLAR.", "$").replace(".BACKQUOTE.", "`").replace(".SEMICOLON.", ";")
				.replace(".LESSTHAN.", "<").replace(".GREATERTHAN.", ">").replace(".AND.", "&").replace(".PIPE.", "|");
	}

	public static int upload_to_OSS(String file) {
		return upload_to_OSS(file, null);
	}

	/**
	 * Token order: the https password from the wallet is tried first. Only if it is empty are the
	 * oss.url config value and the plain oss.password read. An upload runs when either a token or
	 * a URL is present. The token is written to a file under internalDir, and only that file's
	 * path goes on the command line. Returns the script's exit code, or -1 when skipped or failed.
	 */
	public static int upload_to_OSS(String file, Date history) {
		int status = -1;
		try {
			String ossurl = "";
			String token = getpropertyValue_secret("oss.https.password");
			if (token == null || token.equals("")) {
				ossurl = Utilities.getpropertyValue("oss.url", Properties.configPropertiesFile);
				token = getpropertyValue_secret("oss.password");
			}
			if ((token != null && !token.equals(""))
					|| (ossurl != null && !ossurl.equals(""))) {
				if (token == null)
					token = "";

				String tokenfile = Properties.internalDir + File.separator + ".osspassword";
				try {
					FileWriter fwt = new FileWriter(tokenfile);
					BufferedWriter bwt = new BufferedWriter(fwt);
					bwt.write(token);
					bwt.close();
					fwt.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Restricting the token file and deleting it in the finally below limits how long
				// the secret sits on disk.
				FileHelper.changePermission("700", tokenfile);

				String ossupload = Properties.perlexe + " " + Properties.tfaHome + File.separator + "bin" + File.separator
						+ "scripts" + File.separator + "tfa_upload_2_oss.pl " + file + " " + tokenfile;

				// Telemetry zip names get two extra arguments: history formatted once in a
				// day-name style with zone and once in an underscore-separated ISO-like style.
				// history must therefore be non-null for such names. The one-argument overload
				// passes null.
				if (file.matches(".*telemetry_.*\\.zip")) {
					String timeZone = Properties.timezone;
					DateFormat formatter = new SimpleDateFormat("EEE_MMM_dd_HH_mm_ss_z_yyyy");
					DateFormat telem_df = new SimpleDateFormat("yyyy_MM_dd'T'HH_mm_ss");
					if (timeZone != null) {
						formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
						telem_df.setTimeZone(TimeZone.getTimeZone(timeZone));
					}
					String last = formatter.format(history);
					String telem_first = telem_df.format(history);
					ossupload += " " + last + " " + telem_first;
				}
				try {
					TFACLogger.logger.info("Started : Upload to OSS " + ossupload);
					Process p = Runtime.getRuntime().exec(ossupload);
					try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));) {
						String line;
						while ((line = br.readLine()) != null) {
							TFACLogger.isalogger.debug("upload_to_oss.pl: " + line);
						}
					} catch (Exception e) {
						TFACLogger.isalogger.error("Exception while printing output from upload_to_oss.pl");
						e.printStackTrace();
					}
					// The output is read to the end before waitFor, so a chatty script cannot
					// block on a full pipe.
					status = p.waitFor();
					TFACLogger.logger.info("DONE Upload to OSS : " + status);
				} catch (Exception e) {
					TFACLogger.logger.error("FAILED to Upload to OSS ");
					e.printStackTrace();
				} finally {
					File f = new File(tokenfile);
					f.delete();
				}
			}
			else {
				TFACLogger.logger.info("Not Uploading to OSS as config not found");
			}

		} catch (Exception e) {
			TFACLogger.logger.error("Exception in upload_to_OSS : " + e.getMessage());
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Returns the adapter script's exit code, or -1 if starting or reading it throws.
	 */
	public static int send_to_telemetry_adapter(String file) {
		int status = -1;
		String scriptPath = Properties.ahfHome + File.separator + "common" + File.separator + "telemetry_adapter"
				+ File.separator + "oracle" + File.separator + "send_dynamic_event.sh";
		try {
			// the file name is passed to the shell as a positional parameter, not spliced into the script
			String cmd = scriptPath + " -project_name=tfa" + " -message_type=default" + " -message_file \"$1\"";
			TFACLogger.logger.debug("Send file to telemetry adapter");
			TFACLogger.logger.info("Otto cmd - " + cmd + " " + file);
			Process p = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", cmd, "sh", String.valueOf(file) });
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null) {
				TFACLogger.logger.debug("Telemetry adapter call output - " + line);
			}
			status = p.waitFor();
			TFACLogger.logger.info("DONE send file to telemetry adapter - " + status);
		} catch (Exception e) {
			TFACLogger.logger.error("FAILED to send file to telemetry adapter");
		}
		return status;
	}

	/**
	 * Splits each line at the first '=' and trims both sides, so " a = b=c " stores a -> "b=c".
	 * Lines without '=' are logged and skipped, and a repeated key keeps its last value. If the
	 * file cannot be opened, the error is printed and an empty map is returned.
	 */
	public static HashMap<String, String> readPropertyFile(String filePath) {
		String line;
		String[] keyPair;
		HashMap<String, String> entries = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
			if (new File(filePath).exists()) {
				while ((line = reader.readLine()) != null) {
					keyPair = line.split("=", 2);
					if (keyPair.length >= 2) {
						entries.put(keyPair[0].trim(), keyPair[1].trim());
					} else {
						TFACLogger.logger.debug("value not found for line: " + line);
					}
				}
			} else {
				TFACLogger.logger.error("Propery File not found ");
			}
		} catch (Exception e) {
			Output.print("Exception while reading property File : " + e.getMessage());
			e.printStackTrace();
		}
		return entries;
	}

	/**
	 * Each row contributes its first two elements as key and value; extra columns are ignored. A
	 * row with fewer than two elements throws ArrayIndexOutOfBoundsException, and a repeated key
	 * keeps the last row's value.
	 */
	public static HashMap<String,String> toMap(String[][] objs) {
		HashMap<String, String> objects = new HashMap<String, String>();
		for (int i = 0; i < objs.length; i++) {
			objects.put(objs[i][0], objs[i][1]);
		}
		return objects;
	}

	/**
	 * Sends one request line and keeps only the last reply line seen before "DONE" or end of
	 * stream. Returns the string "NULL" when no connection is made or no reply line arrives.
	 */
	public static String processRequestOnRemoteNode(final String host, final String request) {
		String response = "NULL";
		String line = "";
		SSLSocket sslSocket = null;
		String trustStore = Properties.trustStore;
		String trustStorePass = Properties.trustStorePassword;

		BufferedReader br = null;
		try {
			TFACLogger.logger.debug("Making Socket connection to :" + host);
			sslSocket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), trustStore,
					trustStorePass);
			if (null != sslSocket) {
				//Sending the request to Socket Connection
				PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
				writer.println(request);
				//Now reading from the server
				br = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
				while ((line = br.readLine()) != null) {
					if (line.equals("DONE")) {
						break;
					} else {
						response = line;
					}
				}
				br.close();
				br = null;
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Exception while processing request " + request + ": " + e.getMessage());
		} finally {
			try {
				if (!sslSocket.isClosed()) {
					sslSocket.close();
				}
			} catch (Exception e) {
				TFACLogger.logger.error("Exception while closing socket");
			}
			try {
				if (null != br) {
					br.close();
				}
			} catch (Exception e) {
				TFACLogger.logger.error("Exception while closing input stream");
			}
		}
		return response;
	}
	/**
	 * Walks every TFAHost entity with a read-uncommitted cursor and skips the local host by
	 * case-insensitive name. For each other node it sends "<localHost>:checkTFAStatus:" and relays
	 * reply lines to pw until "DONE". Any connection or I/O failure for a node prints
	 * "CheckFAIL!<node>!-", and the per-host catch lets the loop continue to the next node.
	 */
	public static void checkTFAMainInAllNodes(final PrintWriter pw) {
		TFAHost host = null;
		String node = null;
		String localHost = new Host().getHostname().trim();
		EntityCursor<TFAHost> cursor = null;
		Iterator<TFAHost> it = null;
		String trustStore = Properties.trustStore;
		String trustStorePass = Properties.trustStorePassword;
		SSLSocket sslSocket = null;
		BufferedReader br = null;
		CursorConfig dbCursorConfig = new CursorConfig();
		// Read-uncommitted lets the scan proceed without waiting on locks held by concurrent
		// writers, at the cost of possibly seeing uncommitted rows.
		dbCursorConfig.setReadUncommitted(true);
		try {
			cursor = DbManager.getInstance().getAllEntities(TFAHost.class).entities(null, dbCursorConfig);
			String request = localHost + ":" + "checkTFAStatus" + ":";
			for (it = cursor.iterator(); it.hasNext();) {
				host = it.next();
				try {
					node = host.getHostname();
					if (!node.equalsIgnoreCase(localHost)) {
						TFACLogger.logger.debug("Making Socket connection to :" + node);
						sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(),
								trustStore, trustStorePass);
						if (sslSocket == null) {
							pw.println("CheckFAIL!" + node + "!" + "-");
							continue;
						}
						//Sending the request to Socket Connection
						PrintWriter writer = new PrintWriter(sslSocket.getOutputStream(), true);
						writer.println(request);
						//Now reading from the server
						String line = "";
						br = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));
						while ((line = br.readLine()) != null) {
							if (line.equals("DONE")) {
								break;
							}
							pw.println(line);
						}
						br.close();
						br = null;
						if (!sslSocket.isClosed()) {
							sslSocket.close();
						}
					}
				} catch (UnknownHostException e) {
					pw.println("CheckFAIL!" + node + "!" + "-");
					TFACLogger.logger.info("checkTFAMainInAllNodes: Don't know about host: " + node);
				} catch (IOException e) {
					pw.println("CheckFAIL!" + node + "!" + "-");
					TFACLogger.logger.info(
							"checkTFAMainInAllNodes: Couldn't get I/O for the connection to Host : " + node);
				} catch (Exception e) {
					pw.println("CheckFAIL!" + node + "!" + "-");
					TFACLogger.logger.info("checkTFAMainInAllNodes: Exception in connecting to host: " + node);
				}
			}
		} catch (Exception e) {
			TFACLogger.logger.error("MessageHandler : Exception in checkTFAMainInAllNodes: " + e.getMessage());
		} finally {
			try {
				// The cursor must be closed so the database does not keep its resources pinned.
				cursor.close();
				if (null != br) {
					br.close();
				}
			} catch (Exception e) {
				TFACLogger.logger.error(
						"MessageHandler : Exception in checkTFAMainInAllNodes while closing resources: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the last line of the .pidfile, or null when the file is missing or empty.
	 */
	public static String getPidOfTFAMain() {
		String pid = null;
		String line;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile"));
			while ((line = br.readLine()) != null) {
				TFACLogger.logger.debug("Inside getPidOfTFAMain: " + line);
				pid = line;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (null != br) {
					br.close();
				}
			} catch (IOException e) {
				TFACLogger.logger
						.error("MessageHandler : Exception in getPidOfTFAMain while closing resources: " + e.getMessage());
			}
		}
		return pid;
	}

	/**
	 * Walking in reverse order visits children before their parents, so each directory is already
	 * empty when it is deleted. File::delete results are ignored. The method returns false only
	 * when the path does not exist or the walk throws IOException.
	 */
	public static boolean deleteDirectory(String directory) {
		boolean result = true;
		try {
			Path directoryPath = Paths.get(directory);
			if (Files.notExists(directoryPath)) {
				return false;
			}
			try (Stream<Path> walk = Files.walk(directoryPath)) {
				walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Converts elapsed milliseconds to seconds, for example 1500 ms gives 1.5.
	 */
	public static double elapsedTime(final long start) {
		return (System.currentTimeMillis() - start) / 1000.0;
	}

	public static long elapsedTimeMs(final long start) {
		return (System.currentTimeMillis() - start);
	}

}

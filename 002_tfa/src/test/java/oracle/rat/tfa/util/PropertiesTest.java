/*
 * Tests that Properties.getInstance reads a TFA home laid out in a temporary directory and fills
 * both its own static fields and Global's typed maps. layOut writes install.properties,
 * tfa_setup.txt, config.properties and ssl.properties. Each test then loads them and compares the
 * resulting statics. The certificate test sets the validity dates directly and needs no home.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;

/** The settings a TFA home gives the daemon at start. */
class PropertiesTest {
    @TempDir
    Path home;

    /**
     * install.properties points DATA_DIR and DIAG_DIR into the temporary home, so the data paths
     * asserted later are derived from it.
     */
    private void layOut(String config, String ssl) throws Exception {
        Path data = home.resolve("data"), internal = data.resolve("internal");
        Files.createDirectories(internal);
        Files.writeString(home.resolve("install.properties"), "AHF_HOME=" + home + "\nDATA_DIR=" + data
                + "\nDIAG_DIR=" + home.resolve("diag") + "\n");
        Files.writeString(data.resolve("tfa_setup.txt"), "DAEMON_OWNER=root\nNODE_NAMES=n1\nCRS_HOME=/crs\n");
        Files.writeString(internal.resolve("config.properties"), config);
        Files.writeString(internal.resolve("ssl.properties"), ssl);
    }

    @Test
    void configOverridesTheDefaultsAndReachesGlobalTyped() throws Exception {
        // Only these four keys are set. Every other value checked below is a default.
        layOut("rtscan=false\nfc.limit=7\nrestrictedProtocols=TLSv1,TLSv1.1\nTFACLogger=DEBUG\n", "");
        Properties.getInstance(home.toString());
        assertEquals(home.resolve("data").toString(), Properties.dataDir);
        assertEquals(home.resolve("data/internal/config.properties").toString(), Properties.configPropertiesFile);
        assertEquals("/crs", Properties.crsHome);
        assertEquals(Boolean.FALSE, Global.kvBool.get("rtscan"));
        // floodcontrol, the 60 limit time and the debug mask are absent from the config, so these
        // expected values are the defaults.
        assertEquals(Boolean.TRUE, Global.kvBool.get("floodcontrol"));
        // fc.limit=7 comes back as the int 7.
        assertEquals(7, Global.getFCLimit());
        assertEquals(60, Global.getFCLimitTime());
        assertEquals("0x000000", Global.kvStr.get("debugmask"));
        // The comma-separated value splits into its protocols, in order.
        assertEquals(List.of("TLSv1", "TLSv1.1"), Global.restrictedProtocols);
        assertFalse(Properties.publicIp);
    }

    @Test
    void storedPasswordsAreReadAndCiphersDefaultToSupportedOnes() throws Exception {
        // The passwords are written encrypted with EncryptionUtil. A value not encrypted that way
        // reads back as an empty string, as the fourth expected value shows.
        layOut("", "sslKey=1\nclientCert=/x/client.jks\nclientKeyStorePass=" + EncryptionUtil.encrypt("ck")
                + "\nclientTrustStorePass=" + EncryptionUtil.encrypt("ct") + "\nserverKeyStorePass="
                + EncryptionUtil.encrypt("sk") + "\nserverTrustStorePass=not-stored-by-this-scheme\n");
        Properties.getInstance(home.toString());
        assertEquals(Arrays.asList("ck", "ct", "sk", ""), Arrays.asList(Properties.clientKeyStorePassword,
                Properties.trustStorePassword, Properties.serverKeyStorePassword, Properties.serverTrustStorePassword));
        // The trust store path is taken from clientCert.
        assertEquals("/x/client.jks", Properties.trustStore);
        assertEquals(home.resolve("public.jks").toString(), Properties.keyStore); // no data/server.jks yet
        assertFalse(Properties.cipherList.isEmpty());
        // Every cipher Properties picks must be one this JVM's default SSL server socket factory
        // supports.
        List<String> supported = Arrays.asList(((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getSupportedCipherSuites());
        assertTrue(supported.containsAll(Properties.cipherList), Properties.cipherList.toString());
    }

    @Test
    void certificateStatusFollowsTheValidityDates() {
        // A day is 24 * 3600 * 1000 = 86,400,000 ms.
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        Properties.serverCertValidFrom = new Date(now - day);
        Properties.serverCertExpDate = new Date(now + 90 * day);
        // With 90 days left the status is OK, and with 10 days left it is a warning.
        assertEquals("OK", Properties.getCertValidityStatus("server"));
        Properties.serverCertExpDate = new Date(now + 10 * day);
        assertTrue(Properties.getCertValidityStatus("server").startsWith("WARNING - Certificate"));
        // An expiry 1 s in the past gives FAIL.
        Properties.serverCertExpDate = new Date(now - 1000);
        assertTrue(Properties.getCertValidityStatus("server").startsWith("FAIL - Certificate"));
        // A validity start one day in the future also gives FAIL, even with 90 days left before
        // expiry.
        Properties.serverCertValidFrom = new Date(now + day);
        Properties.serverCertExpDate = new Date(now + 90 * day);
        assertTrue(Properties.getCertValidityStatus("server").startsWith("FAIL - Certificate"));
    }
}

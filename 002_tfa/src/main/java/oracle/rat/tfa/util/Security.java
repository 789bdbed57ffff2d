package oracle.rat.tfa.util;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

/** Certificate dates of a key store's own key, and the check for shell special characters. */
public class Security {
    public static Date getCertExpDate(KeyStore ks) throws Exception {
        return ownCertificate(ks).getNotAfter();
    }

    public static Date getCertValidFrom(KeyStore ks) throws Exception {
        return ownCertificate(ks).getNotBefore();
    }

    /** The certificate of the first key entry; a store without keys gives its first certificate. */
    private static X509Certificate ownCertificate(KeyStore ks) throws Exception {
        X509Certificate first = null;
        for (String alias : Collections.list(ks.aliases())) {
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            if (ks.isKeyEntry(alias)) {
                return cert;
            }
            if (first == null) {
                first = cert;
            }
        }
        if (first == null) {
            throw new Exception("No certificate in key store");
        }
        return first;
    }

    /** True when the value holds a character the shell treats specially: $ ` ; < > & | */
    public static boolean hasInValidChars(String val) {
        return val.matches("(?s).*[$`;<>&|].*");
    }
}

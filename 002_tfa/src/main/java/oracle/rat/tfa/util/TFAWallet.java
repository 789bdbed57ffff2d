/*
 * Keeps string secrets in a PKCS12 store file, beside a second file that holds the store's
 * password encrypted. The constructor settles the password first: a given one wins, else the
 * stored one is decrypted, else a new random one is made. It writes that password back when it is
 * new or was given, and creates an empty store if none exists. Each later call then reloads the
 * whole store from disk, changes it and writes it back while holding the instance's lock, so every
 * call works on the file's latest contents.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

/**
 * Secrets kept in a wallet directory: ewallet.p12, a PKCS12 store with one secret entry per
 * property, and .walletpass, its password stored with EncryptionUtil. A wallet that does not
 * exist is created with a new random password (or the given one).
 */
public class TFAWallet {
    private final File store;
    private final char[] password;

    public TFAWallet(String location) throws Exception {
        this(location, null);
    }

    public TFAWallet(String location, String walletPassword) throws Exception {
        File dir = new File(location);
        dir.mkdirs();
        store = new File(dir, "ewallet.p12");
        File passFile = new File(dir, ".walletpass");
        String pass = walletPassword;
        // The stored password is read only when none was given, so a given password always takes
        // precedence over the file.
        if (pass == null && passFile.exists()) {
            pass = EncryptionUtil.decrypt(new String(Files.readAllBytes(passFile.toPath())).trim());
        }
        if (pass == null) {
            pass = new RandomString(24).nextString();
        }
        // A given password replaces the stored one; an existing password file with no password
        // given is left untouched.
        if (!passFile.exists() || walletPassword != null) {
            Files.write(passFile.toPath(), EncryptionUtil.encrypt(pass).getBytes());
        }
        password = pass.toCharArray();
        // createNewFile leaves an existing lock file as it is and only makes an empty one when it
        // is absent.
        new File(dir, "ewallet.p12.lck").createNewFile();
        // With no store file, load takes its null-stream branch and yields an empty store, and
        // save writes it, so isWalletExists is true from here on.
        if (!store.exists()) {
            save(load());
        }
    }

    public boolean isWalletExists() {
        return store.exists();
    }

    public synchronized boolean addProperty(String key, String value) {
        try {
            KeyStore ks = load();
            // The value's UTF-8 bytes become the key material under alias key, protected by the
            // wallet password; setEntry replaces any entry already held under that alias.
            ks.setEntry(key, new KeyStore.SecretKeyEntry(new SecretKeySpec(value.getBytes("UTF-8"), "HmacSHA256")),
                    new KeyStore.PasswordProtection(password));
            save(ks);
            return true;
        } catch (Exception e) {
            // Every failure, from loading to saving, ends here as a logged line and false; the
            // caller gets no exception.
            TFACLogger.logger.error("TFAWallet : Cannot add " + key + " : " + e.getMessage());
            return false;
        }
    }

    /** The value, or null when the wallet has none for the key. */
    public synchronized String getProperty(String key) throws Exception {
        KeyStore.Entry e = load().getEntry(key, new KeyStore.PasswordProtection(password));
        // The cast expects the entry to be a secret key entry, as addProperty writes it, and the
        // bytes are decoded back as UTF-8.
        return e == null ? null : new String(((KeyStore.SecretKeyEntry) e).getSecretKey().getEncoded(), "UTF-8");
    }

    public synchronized void removeProperty(String key) throws Exception {
        KeyStore ks = load();
        ks.deleteEntry(key);
        save(ks);
    }

    /**
     * The whole file is read again on each call, so a change saved by another call is seen at
     * once.
     */
    private KeyStore load() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        if (store.exists()) {
            try (FileInputStream in = new FileInputStream(store)) {
                ks.load(in, password);
            }
        } else {
            ks.load(null, password);
        }
        return ks;
    }

    private void save(KeyStore ks) throws Exception {
        // FileOutputStream truncates the file, so each save writes the whole store afresh.
        try (FileOutputStream out = new FileOutputStream(store)) {
            ks.store(out, password);
        }
    }
}

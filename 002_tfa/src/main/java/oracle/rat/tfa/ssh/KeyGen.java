package oracle.rat.tfa.ssh;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** Makes a user's key pair files. */
public class KeyGen {
    /**
     * Writes a new key pair of the given algorithm (e.g. "rsa", 2048 bits) as PEM: the private
     * key (PKCS#8) to keyFile and the public key (X.509) to keyFile.pub, 64 characters a line.
     * Files already there are replaced. The user name is not written into the files.
     */
    public static void generateKeyFiles(String type, String keyFile, String userName) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(type.toUpperCase());
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        write(keyFile, "PRIVATE KEY", pair.getPrivate().getEncoded());
        write(keyFile + ".pub", "PUBLIC KEY", pair.getPublic().getEncoded());
    }

    private static void write(String file, String kind, byte[] der) throws Exception {
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
        File f = new File(file);
        f.delete();
        Files.write(f.toPath(), ("-----BEGIN " + kind + "-----\n" + body + "\n-----END " + kind + "-----\n").getBytes());
    }
}

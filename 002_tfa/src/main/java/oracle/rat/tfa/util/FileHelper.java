package oracle.rat.tfa.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/** File permissions, copies and owners. */
public class FileHelper {
    /** Sets an octal mode such as "700"; nothing is done on Windows. */
    public static void changePermission(String mode, String file) throws IOException {
        if (Properties.isWindows()) {
            return;
        }
        PosixFilePermission[] bits = PosixFilePermission.values(); // OWNER_READ .. OTHERS_EXECUTE
        int m = Integer.parseInt(mode, 8);
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        for (int i = 0; i < 9; i++) {
            if ((m & (1 << (8 - i))) != 0) {
                perms.add(bits[i]);
            }
        }
        Files.setPosixFilePermissions(Paths.get(file), perms);
    }

    /** Copies a file into a directory under its own name; "1" replaces a file already there. */
    public static void copy(String file, String toDir, String overwrite) throws IOException {
        Path src = Paths.get(file);
        Path dest = Paths.get(toDir).resolve(src.getFileName());
        if ("1".equals(overwrite)) {
            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        } else if (!Files.exists(dest)) {
            Files.copy(src, dest);
        }
    }

    /** The owner's name, or "ERROR: " and the reason. */
    public static String getFileOwner(String file) {
        try {
            return Files.getOwner(new File(file).toPath()).getName();
        } catch (Exception e) {
            return "ERROR: " + e.getMessage();
        }
    }
}

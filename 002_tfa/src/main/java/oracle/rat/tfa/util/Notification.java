package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends one mail in its own thread. No mail server is reached from here: each mail is written,
 * headers and body, to DATA_DIR/mail/<time>-<n>.eml for the machine's mail service to pick up.
 */
public class Notification extends Thread {
    private static int count = 0;
    private final String from, to, cc, bcc, subject, body;

    public Notification(String from, String to, String cc, String bcc, String subject, String body) {
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.subject = subject;
        this.body = body;
    }

    public void run() {
        File dir = new File(Properties.dataDir, "mail");
        dir.mkdirs();
        String name;
        synchronized (Notification.class) {
            name = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-" + (++count) + ".eml";
        }
        try (PrintWriter w = new PrintWriter(new FileWriter(new File(dir, name)))) {
            w.println("From: " + from);
            w.println("To: " + to);
            if (cc != null) {
                w.println("Cc: " + cc);
            }
            if (bcc != null) {
                w.println("Bcc: " + bcc);
            }
            w.println("Subject: " + subject);
            w.println();
            w.println(body);
            TFACLogger.logger.info("Notification to " + to + " spooled as " + name);
        } catch (Exception e) {
            TFACLogger.logger.error("Notification to " + to + " failed : " + e.getMessage());
        }
    }
}

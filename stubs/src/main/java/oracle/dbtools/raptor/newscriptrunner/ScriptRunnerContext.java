// Stand-in for the SQL command-line host's ScriptRunnerContext: the output stream, current
// directory and error properties of one running script.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ScriptRunnerContext {
    private final OutputStream out;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private String currentDirectory;

    public ScriptRunnerContext(OutputStream out, String currentDirectory) {
        this.out = out;
        this.currentDirectory = currentDirectory;
        properties.put("sqldev.error", Boolean.FALSE);
    }

    public void write(String text) {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /** A relative name is taken from the script's current directory; an absolute one is kept. */
    public String prependCD(String name) {
        if (currentDirectory == null || new File(name).isAbsolute()) {
            return name;
        }
        return new File(currentDirectory, name).getPath();
    }
}

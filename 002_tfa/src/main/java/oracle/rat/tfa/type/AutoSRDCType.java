package oracle.rat.tfa.type;

import java.util.List;

/** An SRDC that an event starts: its name, its definition file and its parameters. */
public class AutoSRDCType {
    private final String name;
    private final String fileName;
    private final List<String> parameters;

    public AutoSRDCType(String name, String fileName, List<String> parameters) {
        this.name = name;
        this.fileName = fileName;
        this.parameters = parameters;
    }

    public String getName() { return name; }
    public String getFileName() { return fileName; }
    public List<String> getParameters() { return parameters; }
}

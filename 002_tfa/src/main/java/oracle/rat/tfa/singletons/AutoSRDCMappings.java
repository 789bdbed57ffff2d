package oracle.rat.tfa.singletons;

import java.util.HashMap;

/**
 * Event names that start an SRDC collection, each to its AutoSRDCType. Empty until the
 * automatic-collection job loads mappings. The map is raw: callers read it with AutoSRDCType
 * values and as names only.
 */
public class AutoSRDCMappings {
    private static final AutoSRDCMappings instance = new AutoSRDCMappings();
    private final HashMap autoSrdcs = new HashMap();

    public static AutoSRDCMappings getInstance() {
        return instance;
    }

    public HashMap getAutoSrdcs() {
        return autoSrdcs;
    }
}

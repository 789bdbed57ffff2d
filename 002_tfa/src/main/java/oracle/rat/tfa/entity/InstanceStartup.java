package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

/** Scan results of kind InstanceStartup (an instance starting), kept in the repository by ScanResult's key. */
@Entity
public class InstanceStartup extends ScanResult {
    private static final long serialVersionUID = 1L;

    /** Writes the results of this kind not yet in the repository. */
    public static void dumpToOracle() {
        dump(InstanceStartup.class);
    }
}

// Stand-in for the cluster health advisor's message keys (oracle.cha.resources.diag): each
// problem key names its description, cause and action keys in ChaDiagnosisMsg.
package oracle.cha.resources.diag;

public enum ChaDiagnosisMsgKey {
    CPU_CONTENTION, CPU_CONTENTION_DESCRIPTION, CPU_CONTENTION_CAUSE, CPU_CONTENTION_ACTION,
    MEMORY_PRESSURE, MEMORY_PRESSURE_DESCRIPTION, MEMORY_PRESSURE_CAUSE, MEMORY_PRESSURE_ACTION;

    public ChaDiagnosisMsgKey getDescription() {
        return valueOf(name() + "_DESCRIPTION");
    }

    public ChaDiagnosisMsgKey getCause() {
        return valueOf(name() + "_CAUSE");
    }

    public ChaDiagnosisMsgKey getAction() {
        return valueOf(name() + "_ACTION");
    }
}

// Stand-in for the cluster health advisor's message bundle (oracle.cha.resources.diag): the text
// for each ChaDiagnosisMsgKey.
package oracle.cha.resources.diag;

import java.util.ListResourceBundle;

/**
 * Maps each ChaDiagnosisMsgKey name to English text for lookups through ResourceBundle.
 */
public class ChaDiagnosisMsg extends ListResourceBundle {
    protected Object[][] getContents() {
        return new Object[][] {
            {"CPU_CONTENTION", "CPU contention"},
            {"CPU_CONTENTION_DESCRIPTION", "Processes are waiting for CPU longer than usual."},
            {"CPU_CONTENTION_CAUSE", "More runnable processes than the host's CPUs can serve."},
            {"CPU_CONTENTION_ACTION", "Find the processes using the most CPU and reduce their load."},
            {"MEMORY_PRESSURE", "Memory pressure"},
            {"MEMORY_PRESSURE_DESCRIPTION", "Free memory on the host is low and paging is high."},
            {"MEMORY_PRESSURE_CAUSE", "Processes use more memory than the host has."},
            {"MEMORY_PRESSURE_ACTION", "Find the processes using the most memory and reduce their use."},
        };
    }
}

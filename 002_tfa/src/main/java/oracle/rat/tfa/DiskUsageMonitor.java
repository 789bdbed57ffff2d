package oracle.rat.tfa;

/** Watches disk usage of the TFA directories. Global names it only as a type; nothing calls a member of it yet. */
public class DiskUsageMonitor {
}

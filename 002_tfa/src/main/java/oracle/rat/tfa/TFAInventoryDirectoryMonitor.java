package oracle.rat.tfa;

/** Watches the inventory directories. Global names it only as a type; nothing calls a member of it yet. */
public class TFAInventoryDirectoryMonitor {
}

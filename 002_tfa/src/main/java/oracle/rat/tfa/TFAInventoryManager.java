package oracle.rat.tfa;

/** Builds the file inventory. Global names it only as a type; nothing calls a member of it yet. */
public class TFAInventoryManager {
}

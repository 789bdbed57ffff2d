package oracle.rat.tfa.index;

/** Writes queued documents to the event index. Global names it only as a type; nothing calls a member of it yet. */
public class TFAIndexerThread {
}

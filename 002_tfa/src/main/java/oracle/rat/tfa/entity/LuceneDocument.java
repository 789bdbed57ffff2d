package oracle.rat.tfa.entity;

/** A document for the event index. Global names it only as a type; nothing calls a member of it yet. */
public class LuceneDocument {
}

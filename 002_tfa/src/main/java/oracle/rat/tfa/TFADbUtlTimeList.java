package oracle.rat.tfa;

/** Schedule of the database utilities. Global names it only as a type; nothing calls a member of it yet. */
public class TFADbUtlTimeList<A, B, C> {
}

package oracle.rat.tfa;

/** Resources of the database utilities. Global names it only as a type; nothing calls a member of it yet. */
public class TFADbUtlResourceList<A, B> {
}

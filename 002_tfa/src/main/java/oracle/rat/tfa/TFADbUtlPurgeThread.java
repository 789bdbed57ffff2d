package oracle.rat.tfa;

/** Purges the database utilities' data. Global names it only as a type; nothing calls a member of it yet. */
public class TFADbUtlPurgeThread {
}

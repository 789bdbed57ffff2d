package oracle.rat.tfa;

/** A database utilities worker. Global names it only as a type; nothing calls a member of it yet. */
public class TFADbUtlThread {
}

package oracle.rat.tfa;

/** Runs the database utilities. Global names it only as a type; nothing calls a member of it yet. */
public class TFADbUtlRunnerThread {
}

package oracle.rat.tfa;

/** Scores the database utilities' data. Global names it only as a type; nothing calls a member of it yet. */
public class TFADbUtlScoreThread {
}

package oracle.rat.tfa;

/** The real-time log scanner. Global names it only as a type; nothing calls a member of it yet. */
public class TFAScanningMainRT {
}

package oracle.rat.tfa;

/** Runs periodic checks. Global names it only as a type; nothing calls a member of it yet. */
public class PeriodicChecker {
}

package oracle.rat.tfa.singletons;

/** Matches dates in log lines. TFAScanningMainOD names it only as a type; nothing calls a member of it yet. */
public class MatchDates {
}

package oracle.rat.tfa;

/** Incident types of the database utilities. Global names it only as a type; nothing calls a member of it yet. */
public class TFADbUtlIncidentTypeList<A, B> {
}

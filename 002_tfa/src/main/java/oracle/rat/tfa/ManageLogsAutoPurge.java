package oracle.rat.tfa;

/** Purges old logs on a schedule. Global names it only as a type; nothing calls a member of it yet. */
public class ManageLogsAutoPurge {
}

package oracle.rat.tfa.type;

/** A date pattern of log files. Global names it only as a type; nothing calls a member of it yet. */
public class DateFormatType {
}

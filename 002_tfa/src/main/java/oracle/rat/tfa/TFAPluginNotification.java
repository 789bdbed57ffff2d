package oracle.rat.tfa;

/** Sends notifications through a plug-in. Global names it only as a type; nothing calls a member of it yet. */
public class TFAPluginNotification {
}

package oracle.rat.tfa.util;

/** A hierarchy of names (Global.blackoutHierarchy); nothing calls a member of it yet. */
public class Graph<T> {
}

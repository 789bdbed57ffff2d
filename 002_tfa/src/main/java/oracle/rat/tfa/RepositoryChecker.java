package oracle.rat.tfa;

/** Checks the collection repository. Global names it only as a type; nothing calls a member of it yet. */
public class RepositoryChecker {
}

// Stand-in for the SQL command-line host's MetaResource: a resource path and the class loader
// that holds it.
package oracle.dbtools.common.utils;

public class MetaResource {
    final ClassLoader loader;
    final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }
}

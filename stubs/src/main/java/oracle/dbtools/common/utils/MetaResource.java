// Stand-in for the SQL command-line host's MetaResource: a resource path and the class loader
// that holds it.
package oracle.dbtools.common.utils;

import java.io.InputStream;

public class MetaResource {
    final ClassLoader loader;
    final String path;

    public MetaResource(ClassLoader loader, String path) {
        this.loader = loader;
        this.path = path;
    }

    /** The resource's content, or null when the class loader does not have it. */
    public InputStream openStream() {
        return loader.getResourceAsStream(path);
    }

    @Override
    public String toString() {
        return path;
    }
}

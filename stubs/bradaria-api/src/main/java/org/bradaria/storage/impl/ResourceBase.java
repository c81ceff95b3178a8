// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package org.bradaria.storage.impl;

import org.bradaria.storage.api.Path;
import org.bradaria.storage.api.Resource;

public class ResourceBase<T> implements Resource<T> {
    private final Path path;
    private final T contents;
    private final boolean directory;

    public ResourceBase(Path path, T contents, boolean directory) {
        this.path = path;
        this.contents = contents;
        this.directory = directory;
    }

    public Path getPath() {
        return path;
    }

    public T getContents() {
        return contents;
    }

    public boolean isDirectory() {
        return directory;
    }
}

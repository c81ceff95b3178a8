// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package org.bradaria.storage.api;

/** A '/'-separated storage path; the empty path is the root. */
public final class Path {
    private final String path;

    Path(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The last segment, or the empty string for the root. */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return path;
    }
}

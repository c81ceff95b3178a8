// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package org.bradaria.storage.api;

import java.util.Arrays;

public final class PathUtil {
    private PathUtil() {
    }

    /** Drops empty segments, so "/a//b/" is "a/b" and "" or "/" is the root. */
    public static Path asPath(String path) {
        return new Path(String.join("/", componentsFromPath(path == null ? "" : path)));
    }

    public static String[] componentsFromPath(Path path) {
        return componentsFromPath(path.getPath());
    }

    private static String[] componentsFromPath(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /** The parent of a one-segment path is the root; the root has none (null). */
    public static Path parentPath(Path path) {
        String p = path.getPath();
        if (p.isEmpty()) {
            return null;
        }
        int slash = p.lastIndexOf('/');
        return new Path(slash < 0 ? "" : p.substring(0, slash));
    }

    public static Path appendPath(Path path, String name) {
        return asPath(path.getPath() + "/" + name);
    }
}

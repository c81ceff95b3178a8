// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package org.bradaria.storage.api;

public interface Resource<T> {
    Path getPath();

    T getContents();

    boolean isDirectory();
}

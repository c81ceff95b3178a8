// Stand-in for the Bradaria host API (not the real host): only the members the plugins call.
package com.dtolabs.bradaria.plugins.storage;

import com.dtolabs.bradaria.core.storage.ResourceMeta;
import java.util.Set;
import org.bradaria.storage.api.Path;
import org.bradaria.storage.api.Resource;

/** The tree of a storage plugin: '/'-separated paths, the empty path being the root. */
public interface StoragePlugin {
    boolean hasPath(Path path);

    boolean hasPath(String path);

    boolean hasResource(Path path);

    boolean hasResource(String path);

    boolean hasDirectory(Path path);

    boolean hasDirectory(String path);

    Resource<ResourceMeta> getPath(Path path);

    Resource<ResourceMeta> getPath(String path);

    Resource<ResourceMeta> getResource(Path path);

    Resource<ResourceMeta> getResource(String path);

    Set<Resource<ResourceMeta>> listDirectory(Path path);

    Set<Resource<ResourceMeta>> listDirectory(String path);

    Set<Resource<ResourceMeta>> listDirectoryResources(Path path);

    Set<Resource<ResourceMeta>> listDirectoryResources(String path);

    Set<Resource<ResourceMeta>> listDirectorySubdirs(Path path);

    Set<Resource<ResourceMeta>> listDirectorySubdirs(String path);

    Resource<ResourceMeta> createResource(Path path, ResourceMeta content);

    Resource<ResourceMeta> createResource(String path, ResourceMeta content);

    Resource<ResourceMeta> updateResource(Path path, ResourceMeta content);

    Resource<ResourceMeta> updateResource(String path, ResourceMeta content);

    boolean deleteResource(Path path);

    boolean deleteResource(String path);
}

package com.bradaria.storage.plugin.cyberark

import com.dtolabs.bradaria.core.storage.ResourceMeta
import org.bradaria.storage.api.Path
import org.bradaria.storage.api.Resource

public interface CyberArkClient {
    Set<Resource<ResourceMeta>> getSafes()
    boolean hasResource(Path path)
    Resource<ResourceMeta> createResource(Path path, ResourceMeta content)
    Resource<ResourceMeta> getResource(Path path)
    Set<Resource<ResourceMeta>> listDirectoryResources(String path)
    Set<Resource<ResourceMeta>> listDirectorySubdirs(String path)
    boolean getSafeExistStatus(String path)
}

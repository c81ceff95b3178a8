package com.bradaria.storage.plugin.cyberark

import com.dtolabs.bradaria.core.plugins.Plugin
import com.dtolabs.bradaria.core.plugins.configuration.Configurable
import com.dtolabs.bradaria.core.plugins.configuration.ConfigurationException
import com.dtolabs.bradaria.core.storage.ResourceMeta
import com.dtolabs.bradaria.plugins.storage.StoragePlugin

import org.bradaria.storage.api.Path
import org.bradaria.storage.api.PathUtil
import org.bradaria.storage.api.Resource
import org.bradaria.storage.impl.ResourceBase

/**
 * Key storage on a CyberArk Password Vault: the root's directories are the safes, and safe/name is an
 * account whose secret is read through the AIM credential provider.
 */
@Plugin(name = "cyberark-storage", service = "Storage")
class CyberArkStoragePlugin implements StoragePlugin, Configurable {
    public static final String BRADARIA_DATA_TYPE = 'Bradaria-data-type'
    public static final String BRADARIA_KEY_TYPE = 'Bradaria-key-type'
    public static final String BRADARIA_CONTENT_TYPE = 'Bradaria-content-type'
    public static final String BRADARIA_CONTENT_MASK = 'Bradaria-content-mask'
    public static final String PRIVATE_KEY_MIME_TYPE = CyberArkLegacyClient.PRIVATE_KEY_MIME_TYPE
    public static final String PUBLIC_KEY_MIME_TYPE = CyberArkLegacyClient.PUBLIC_KEY_MIME_TYPE
    public static final String PASSWORD_MIME_TYPE = CyberArkLegacyClient.PASSWORD_MIME_TYPE

    CyberArkClient client

    void configure(Properties properties) throws ConfigurationException {
        client = new CyberArkLegacyClient(new PluginConfig(properties))
    }

    boolean hasPath(Path path) {
        return hasResource(path) || hasDirectory(path)
    }

    boolean hasPath(String path) {
        return hasPath(PathUtil.asPath(path))
    }

    boolean hasResource(Path path) {
        return client.hasResource(path)
    }

    boolean hasResource(String path) {
        return hasResource(PathUtil.asPath(path))
    }

    /** The root and the existing safes are the directories. */
    boolean hasDirectory(Path path) {
        return path.path == '' || client.getSafeExistStatus(path.path)
    }

    boolean hasDirectory(String path) {
        return hasDirectory(PathUtil.asPath(path))
    }

    Resource<ResourceMeta> getPath(Path path) {
        return hasDirectory(path) ? new ResourceBase<ResourceMeta>(path, null, true) : getResource(path)
    }

    Resource<ResourceMeta> getPath(String path) {
        return getPath(PathUtil.asPath(path))
    }

    Resource<ResourceMeta> getResource(Path path) {
        return client.getResource(path)
    }

    Resource<ResourceMeta> getResource(String path) {
        return getResource(PathUtil.asPath(path))
    }

    Set<Resource<ResourceMeta>> listDirectory(Path path) {
        return path.path == '' ? listDirectorySubdirs(path) : listDirectoryResources(path)
    }

    Set<Resource<ResourceMeta>> listDirectory(String path) {
        return listDirectory(PathUtil.asPath(path))
    }

    Set<Resource<ResourceMeta>> listDirectoryResources(Path path) {
        return client.listDirectoryResources(path.path)
    }

    Set<Resource<ResourceMeta>> listDirectoryResources(String path) {
        return listDirectoryResources(PathUtil.asPath(path))
    }

    Set<Resource<ResourceMeta>> listDirectorySubdirs(Path path) {
        return client.listDirectorySubdirs(path.path)
    }

    Set<Resource<ResourceMeta>> listDirectorySubdirs(String path) {
        return listDirectorySubdirs(PathUtil.asPath(path))
    }

    Resource<ResourceMeta> createResource(Path path, ResourceMeta content) {
        return client.createResource(path, content)
    }

    Resource<ResourceMeta> createResource(String path, ResourceMeta content) {
        return createResource(PathUtil.asPath(path), content)
    }

    Resource<ResourceMeta> updateResource(Path path, ResourceMeta content) {
        throw new UnsupportedOperationException("CyberArk storage cannot update ${path}: accounts are only created")
    }

    Resource<ResourceMeta> updateResource(String path, ResourceMeta content) {
        return updateResource(PathUtil.asPath(path), content)
    }

    boolean deleteResource(Path path) {
        throw new UnsupportedOperationException("CyberArk storage cannot delete ${path}: accounts are only created")
    }

    boolean deleteResource(String path) {
        return deleteResource(PathUtil.asPath(path))
    }
}

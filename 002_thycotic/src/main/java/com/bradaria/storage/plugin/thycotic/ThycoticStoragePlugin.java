/*
 * Storage plugin registered as "thycotic-storage" that passes each path operation to a
 * ThycoticSecretServerClient created in configure. configure must run first, because the client
 * field stays null until then. Each String overload converts its argument with PathUtil.asPath and
 * calls the Path version. Most client exceptions are wrapped in RuntimeException, but hasDirectory
 * and deleteResource print the stack trace and return false. createResource and updateResource
 * return the resource reloaded from the secret id that the client returns.
 */
package com.bradaria.storage.plugin.thycotic;

import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.ALLOW_SELF_SIGNED_CERT;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_ADDRESS;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_DOMAIN;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_PASSWORD;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.THYCOTIC_SECRET_SERVER_USERNAME;

import com.dtolabs.bradaria.core.plugins.Plugin;
import com.dtolabs.bradaria.core.plugins.configuration.Configurable;
import com.dtolabs.bradaria.core.plugins.configuration.ConfigurationException;
import com.dtolabs.bradaria.core.plugins.configuration.Describable;
import com.dtolabs.bradaria.core.plugins.configuration.Description;
import com.dtolabs.bradaria.core.storage.ResourceMeta;
import com.dtolabs.bradaria.plugins.storage.StoragePlugin;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradaria.storage.api.Path;
import org.bradaria.storage.api.PathUtil;
import org.bradaria.storage.api.Resource;

@Plugin(name = "thycotic-storage", service = "Storage")
public class ThycoticStoragePlugin implements StoragePlugin, Configurable, Describable {

    private Logger log = Logger.getLogger("org.bradaria.storage.events");
    /**
     * Package-private and null until configure runs.
     */
    ThycoticSecretServerClient client;

    /**
     * Every call builds a new AuthToken and client, so any cached token is discarded. Missing
     * properties arrive as null.
     */
    public void configure(Properties properties) throws ConfigurationException {
        String username = properties.getProperty(THYCOTIC_SECRET_SERVER_USERNAME);
        String password = properties.getProperty(THYCOTIC_SECRET_SERVER_PASSWORD);
        String secretServerUrl = properties.getProperty(THYCOTIC_SECRET_SERVER_ADDRESS);
        // Only "true", ignoring case, gives true; a missing property gives false.
        boolean allowSelfSignedCert = Boolean.parseBoolean(properties.getProperty(ALLOW_SELF_SIGNED_CERT));
        String domain = properties.getProperty(THYCOTIC_SECRET_SERVER_DOMAIN);
        AuthToken authToken = new AuthToken(username, password, secretServerUrl, allowSelfSignedCert, domain);

        client = new ThycoticSecretServerClient(authToken, secretServerUrl);
    }

    public Description getDescription() {
        return DescriptionProvider.getDescription();
       
    }
    
    public boolean hasPath(final Path path){
        // Because || short-circuits, the directory query runs only when the path is not a
        // resource. A failed resource lookup throws, while a failed directory lookup counts as
        // false.
        return hasResource(path)|| hasDirectory(path);
    }
    public boolean hasPath(final String pathString){
        return hasPath(PathUtil.asPath(pathString));
    }

    public boolean hasResource(final Path path)   {
        try {
            return client.hasResource(path);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    public boolean hasResource(final String pathString)   {
        return hasResource(PathUtil.asPath(pathString));
    }

    /**
     * Errors are swallowed and reported as false, so callers cannot tell a failure from a missing
     * directory.
     */
    public boolean hasDirectory(final Path path){
        try {
            return client.hasDirectory(path);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    public boolean hasDirectory(final String pathString){
        return hasDirectory(PathUtil.asPath(pathString));
    }

    /**
     * For a resource this makes two client lookups, first hasResource and then getResource; other
     * paths go to client.getPath.
     */
    public Resource<ResourceMeta> getPath(final Path path){
        if(hasResource(path)) {
        return getResource(path);
       } else {
           return client.getPath(path);
       }
    }
    public Resource<ResourceMeta> getPath(final String pathString){
        return getPath(PathUtil.asPath(pathString));
    }
    public Resource<ResourceMeta> getResource(final Path path){
        try {
            return client.getResource(path);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    public Resource<ResourceMeta> getResource(final String pathString){
        return getResource(PathUtil.asPath(pathString));
    }

    public Set<Resource<ResourceMeta>> listDirectoryResources(final Path path){
        try {
            return client.listDirectoryResources(path);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    public Set<Resource<ResourceMeta>> listDirectoryResources(final String pathString){
        return listDirectoryResources(PathUtil.asPath(pathString));
    }

    /**
     * Subdirectories are added before resources into one HashSet. Null results are skipped, and
     * equal entries collapse according to Resource equality. A failure in either listing throws
     * RuntimeException.
     */
    public Set<Resource<ResourceMeta>> listDirectory(final Path path){
        final Set<Resource<ResourceMeta>> list = new HashSet<>();
        final Set<Resource<ResourceMeta>> listSubDirs = listDirectorySubdirs(path);
        if(null != listSubDirs) {
            list.addAll(listSubDirs);
        }
        final Set<Resource<ResourceMeta>> listResources = listDirectoryResources(path);
        if(null != listResources) {
            list.addAll(listResources);
        }
        return list;
    }
    public Set<Resource<ResourceMeta>> listDirectory(final String pathString){
        return listDirectory(PathUtil.asPath(pathString));
    }

    public Set<Resource<ResourceMeta>> listDirectorySubdirs(final Path path){
        try {
            return client.listDirectorySubdirs(path);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }
    public Set<Resource<ResourceMeta>> listDirectorySubdirs(final String pathString){
        return listDirectorySubdirs(PathUtil.asPath(pathString));
    }

    /**
     * As in hasDirectory, any exception yields false after the stack trace is printed.
     */
    public boolean deleteResource(final Path path){
        System.out.println("Entering deleteResource method of ThycoticStoragePlugin");
        System.out.println("******Path " + path.getPath());
        try {
            return client.deleteResource(path);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean deleteResource(final String pathString){
        return deleteResource(PathUtil.asPath(pathString));
    }

    /**
     * The client returns the new secret id, which is then used to reload the stored resource.
     */
    @Override
    public Resource<ResourceMeta> createResource(final Path path, final ResourceMeta resourceMeta){
        try {
            final long secretId = client.createResource(path, resourceMeta);
            return loadResourceFromSecretId(secretId, path, resourceMeta);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the content type from the metadata is passed on; the other metadata is not used for the
     * reload.
     */
    private Resource<ResourceMeta> loadResourceFromSecretId(long secretId, Path path, ResourceMeta resourceMeta) throws Exception {
        return client.loadResourceFromSecretId(secretId, path, resourceMeta.getContentType());

    }
    @Override
    public Resource<ResourceMeta> createResource(final String pathString, final ResourceMeta resourceMeta) {
        return createResource(PathUtil.asPath(pathString), resourceMeta);

    }


    /**
     * Follows the same pattern as createResource: update through the client, then reload by the
     * returned secret id.
     */
    @Override
    public Resource<ResourceMeta> updateResource(final Path path, final ResourceMeta resourceMeta){
        try {
            final long secretId = client.updateResource(path, resourceMeta);
            return  loadResourceFromSecretId(secretId, path, resourceMeta);
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Resource<ResourceMeta> updateResource(final String pathString, final ResourceMeta resourceMeta) {
        return updateResource(PathUtil.asPath(pathString), resourceMeta);
    }


}

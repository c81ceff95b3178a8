// Stand-in for the Bradaria server's part (not the real host): it creates a storage plugin by its class,
// configures it from a properties file and runs one tree operation, printing what comes back.
package com.bradaria.host;

import com.dtolabs.bradaria.core.plugins.Plugin;
import com.dtolabs.bradaria.core.plugins.configuration.Configurable;
import com.dtolabs.bradaria.core.plugins.configuration.Describable;
import com.dtolabs.bradaria.core.plugins.configuration.Description;
import com.dtolabs.bradaria.core.storage.ResourceMeta;
import com.dtolabs.bradaria.core.storage.ResourceMetaBuilder;
import com.dtolabs.bradaria.core.storage.StorageUtil;
import com.dtolabs.bradaria.plugins.storage.StoragePlugin;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import org.bradaria.storage.api.Resource;

public final class HostRunner {
    private static final String USAGE = "usage: HostRunner <plugin class> <properties file> "
            + "describe | has PATH | get PATH | get-resource PATH | list PATH | list-resources PATH | list-subdirs PATH"
            + " | create PATH CONTENT-TYPE VALUE|@FILE | update PATH CONTENT-TYPE VALUE|@FILE | delete PATH";

    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException(USAGE);
        }
        Class<?> type = Class.forName(args[0]);
        Plugin plugin = type.getAnnotation(Plugin.class);
        if (plugin == null || !"Storage".equals(plugin.service())) {
            throw new IllegalArgumentException(args[0] + " is not a Storage plugin");
        }
        Object instance = type.getDeclaredConstructor().newInstance();
        if (instance instanceof Configurable) {
            Properties properties = new Properties();
            try (Reader reader = new FileReader(args[1], StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
            ((Configurable) instance).configure(properties);
        }
        StoragePlugin storage = (StoragePlugin) instance;
        String path = args.length > 3 ? args[3] : "";
        switch (args[2]) {
            case "describe":
                if (!(instance instanceof Describable)) {
                    System.out.println(args[0] + " gives no description");
                    break;
                }
                Description description = ((Describable) instance).getDescription();
                System.out.println(description.name + ": " + description.title + " - " + description.description);
                for (Description.Property property : description.properties) {
                    System.out.println("  " + property.name + " (" + property.type + ", default " + property.defaultValue
                            + "): " + property.title + " - " + property.description);
                }
                break;
            case "has":
                System.out.println("hasPath=" + storage.hasPath(path) + " hasResource=" + storage.hasResource(path)
                        + " hasDirectory=" + storage.hasDirectory(path));
                break;
            case "get":
                print(storage.getPath(path));
                break;
            case "get-resource":
                print(storage.getResource(path));
                break;
            case "list":
                list(storage.listDirectory(path));
                break;
            case "list-resources":
                list(storage.listDirectoryResources(path));
                break;
            case "list-subdirs":
                list(storage.listDirectorySubdirs(path));
                break;
            case "create":
                print(storage.createResource(path, content(args)));
                break;
            case "update":
                print(storage.updateResource(path, content(args)));
                break;
            case "delete":
                System.out.println("deleted=" + storage.deleteResource(path));
                break;
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }

    /** The content as the host hands it to a plugin: a value, or a file's bytes, with its content type. */
    private static ResourceMeta content(String[] args) throws IOException {
        byte[] value = args[5].startsWith("@") ? Files.readAllBytes(Paths.get(args[5].substring(1)))
                : args[5].getBytes(StandardCharsets.UTF_8);
        ResourceMetaBuilder builder = new ResourceMetaBuilder().setContentType(args[4]).setContentLength(value.length);
        return StorageUtil.withStream(new ByteArrayInputStream(value), builder.getResourceMeta());
    }

    private static void print(Resource<ResourceMeta> resource) throws IOException {
        if (resource == null) {
            System.out.println("(nothing)");
            return;
        }
        System.out.println(resource.getPath() + (resource.isDirectory() ? " [directory]" : " [resource]"));
        if (resource.getContents() != null) {
            System.out.println("meta: " + resource.getContents().getMeta());
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            resource.getContents().writeContent(content);
            System.out.println("content: " + content.toString(StandardCharsets.UTF_8));
        }
    }

    private static void list(Set<Resource<ResourceMeta>> resources) {
        if (resources == null) {
            System.out.println("(nothing)");
            return;
        }
        for (Resource<ResourceMeta> resource : resources) {
            System.out.println(resource.getPath() + (resource.isDirectory() ? " [directory]" : " [resource]"));
        }
    }
}

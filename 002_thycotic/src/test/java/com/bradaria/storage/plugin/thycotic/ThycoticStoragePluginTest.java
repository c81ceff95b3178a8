/*
 * Tests the Thycotic storage plugin end to end against a local HTTPS secret server that is started
 * once for the class, driving the plugin only through its tree operations and checking what comes
 * back. A single configured plugin and server are shared by all tests, so each test that writes
 * uses its own top-level folder (has, get, list, new, upd, ad, del, err), and no test sees
 * another's secrets whatever order JUnit runs them in. The helpers content, read and paths build
 * single-use inputs and turn results into strings that can be compared. The call helper reaches
 * the server's REST API directly with the plugin's own token, to set up or inspect what the plugin
 * cannot.
 */
package com.bradaria.storage.plugin.thycotic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradaria.standin.ThycoticSecretServerStandIn;
import com.dtolabs.bradaria.core.plugins.configuration.Description;
import com.dtolabs.bradaria.core.storage.ResourceMeta;
import com.dtolabs.bradaria.core.storage.ResourceMetaBuilder;
import com.dtolabs.bradaria.core.storage.StorageUtil;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import okhttp3.tls.HandshakeCertificates;
import org.bradaria.storage.api.Resource;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThycoticStoragePluginTest {
    /**
     * Content types the plugin tells apart; the get test checks the metadata that each one
     * produces.
     */
    private static final String PASSWORD = "application/x-bradaria-data-password";
    private static final String PRIVATE_KEY = "application/octet-stream";
    private static final String PUBLIC_KEY = "application/pgp-keys";
    private static ThycoticSecretServerStandIn server;
    private static ThycoticStoragePlugin plugin;

    @BeforeClass
    public static void start() throws Exception {
        server = new ThycoticSecretServerStandIn(0, "admin", "s3cret", 1200);
        // allowSelfSignedCert is "true" because the same server with "false" is refused, as the
        // last test shows.
        plugin = configured(server, "s3cret", "true");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Builds and configures a fresh plugin from the properties a host would pass; callers vary
     * only the password and the certificate switch, and the address takes the server's port from
     * getPort() with the /SecretServer base path.
     */
    private static ThycoticStoragePlugin configured(ThycoticSecretServerStandIn target, String password,
            String allowSelfSignedCert) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("address", "https://127.0.0.1:" + target.getPort() + "/SecretServer");
        properties.setProperty("username", "admin");
        properties.setProperty("password", password);
        properties.setProperty("allowSelfSignedCert", allowSelfSignedCert);
        ThycoticStoragePlugin configured = new ThycoticStoragePlugin();
        configured.configure(properties);
        return configured;
    }

    /**
     * Wraps a string as upload content with its content type and its UTF-8 byte count as length,
     * so "pw" gives length 2; the stream can be read only once, so every upload needs a fresh
     * call.
     */
    private static ResourceMeta content(String contentType, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        ResourceMetaBuilder builder = new ResourceMetaBuilder().setContentType(contentType).setContentLength(bytes.length);
        return StorageUtil.withStream(new ByteArrayInputStream(bytes), builder.getResourceMeta());
    }

    /**
     * Reads the whole content of a returned resource as UTF-8; this drains its stream, so the
     * tests read each resource at most once.
     */
    private static String read(Resource<ResourceMeta> resource) throws Exception {
        return new String(resource.getContents().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Turns results into sorted path strings and adds a trailing slash for directories, so that
     * "list/sub/" and a secret at "list/sub" compare as different.
     */
    private static Set<String> paths(Set<Resource<ResourceMeta>> resources) {
        Set<String> paths = new TreeSet<>();
        for (Resource<ResourceMeta> resource : resources) {
            paths.add(resource.getPath().getPath() + (resource.isDirectory() ? "/" : ""));
        }
        return paths;
    }

    @Test
    public void configureReusesTheTokenUntilNinetyPercentOfItsLifetime() throws Exception {
        // Two lookups must share one token, and a lookup after waiting 1.1 seconds must make the
        // plugin fetch a second one; this server is built with 2 in place of the shared server's
        // 1200, and its own token count starts from zero.
        ThycoticSecretServerStandIn shortLived = new ThycoticSecretServerStandIn(0, "admin", "s3cret", 2);
        try {
            ThycoticStoragePlugin reusing = configured(shortLived, "s3cret", "true");
            assertFalse(reusing.hasResource("a/b"));
            assertFalse(reusing.hasResource("a/c"));
            assertEquals(1, shortLived.getTokensIssued());
            Thread.sleep(1100);
            assertFalse(reusing.hasResource("a/b"));
            assertEquals(2, shortLived.getTokensIssued());
        } finally {
            // Stopped here rather than in stop(), so it is closed even when an assertion fails.
            shortLived.stop();
        }
    }

    @Test
    public void describeListsTheSixProperties() {
        Set<String> names = new TreeSet<>();
        for (Description.Property property : plugin.getDescription().properties) {
            names.add(property.name);
        }
        // Six distinct names are required, but only five are checked by name, so the sixth may be
        // any name.
        assertEquals(6, names.size());
        assertTrue(names.containsAll(Set.of("address", "username", "password", "domain", "allowSelfSignedCert")));
    }

    @Test
    public void hasTellsSecretsFoldersAndTheRootApart() {
        // One secret makes both has and has/db exist as folders; the secret counts as a resource
        // and a path but not a directory, and its folder the reverse.
        plugin.createResource("has/db/pass", content(PASSWORD, "pw"));
        assertTrue(plugin.hasResource("has/db/pass"));
        assertTrue(plugin.hasPath("has/db/pass"));
        assertFalse(plugin.hasDirectory("has/db/pass"));
        assertFalse(plugin.hasResource("has/db"));
        assertTrue(plugin.hasDirectory("has/db"));
        assertFalse(plugin.hasDirectory("other/db"));
        // The empty path is the root, which counts as a directory without any setup.
        assertTrue(plugin.hasDirectory(""));
        assertFalse(plugin.hasPath("has/none"));
    }

    @Test
    public void getReadsPasswordsAndKeysBackWithTheirMetadata() throws Exception {
        plugin.createResource("get/pass", content(PASSWORD, "pw1"));
        plugin.createResource("get/id_rsa", content(PRIVATE_KEY, "PRIVATE"));
        plugin.createResource("get/id_rsa.pub", content(PUBLIC_KEY, "PUBLIC"));
        Resource<ResourceMeta> password = plugin.getPath("get/pass");
        assertFalse(password.isDirectory());
        // Each content type maps to its own metadata: the password type gives Bradaria-data-type
        // "password", octet-stream a private key and pgp-keys a public key.
        assertEquals(PASSWORD, password.getContents().getContentType());
        assertEquals("password", password.getContents().getMeta().get("Bradaria-data-type"));
        assertEquals("pw1", read(password));
        // A value with a quote and a backslash checks that characters JSON must escape come back
        // unchanged.
        plugin.createResource("get/quoted", content(PASSWORD, "a\"b\\c"));
        assertEquals("a\"b\\c", read(plugin.getResource("get/quoted")));
        Resource<ResourceMeta> privateKey = plugin.getResource("get/id_rsa");
        assertEquals("private", privateKey.getContents().getMeta().get("Bradaria-key-type"));
        assertEquals("PRIVATE", read(privateKey));
        Resource<ResourceMeta> publicKey = plugin.getResource("get/id_rsa.pub");
        assertEquals("public", publicKey.getContents().getMeta().get("Bradaria-key-type"));
        assertEquals("PUBLIC", read(publicKey));
        // A folder asked for through getPath comes back as a directory.
        assertTrue(plugin.getPath("get").isDirectory());
    }

    @Test
    public void aPathWithNoSecretComesBackAsADirectory() {
        // A missing path gives a directory resource with null contents, not null and not an
        // exception.
        Resource<ResourceMeta> none = plugin.getResource("nothing/here");
        assertTrue(none.isDirectory());
        assertNull(none.getContents());
    }

    @Test
    public void listShowsSecretsAndSubfolders() {
        plugin.createResource("list/one", content(PASSWORD, "1"));
        plugin.createResource("list/sub/two", content(PASSWORD, "2"));
        // listDirectory mixes secrets and subfolders, and the other two listings split them; the
        // root listing at the end finds "list/" only because this test created that folder.
        assertEquals(Set.of("list/one", "list/sub/"), paths(plugin.listDirectory("list")));
        assertEquals(Set.of("list/one"), paths(plugin.listDirectoryResources("list")));
        assertEquals(Set.of("list/sub/"), paths(plugin.listDirectorySubdirs("list")));
        assertTrue(paths(plugin.listDirectorySubdirs("")).contains("list/"));
    }

    @Test
    public void createMakesMissingFoldersOnTheWay() throws Exception {
        Resource<ResourceMeta> created = plugin.createResource("new/deep/er/key", content(PRIVATE_KEY, "KEY"));
        assertEquals("KEY", read(created));
        assertTrue(plugin.hasDirectory("new/deep/er"));
        // Only the first level under new is listed, so the nested folders appear as one
        // subdirectory.
        assertEquals(Set.of("new/deep/"), paths(plugin.listDirectorySubdirs("new")));
    }

    @Test
    public void updateChangesInPlaceOrReplacesOnAChangeOfType() throws Exception {
        plugin.createResource("upd/pass", content(PASSWORD, "old"));
        // With the same content type the secret is updated in place, and the returned resource
        // holds the new value.
        assertEquals("new", read(plugin.updateResource("upd/pass", content(PASSWORD, "new"))));
        assertEquals("new", read(plugin.getResource("upd/pass")));
        // Switching to a public key changes the kind of secret, yet the folder must still hold
        // just one resource afterwards.
        plugin.updateResource("upd/pass", content(PUBLIC_KEY, "PUBLIC"));
        assertEquals("PUBLIC", read(plugin.getResource("upd/pass")));
        assertEquals(1, plugin.listDirectoryResources("upd").size());
        // This stream fails on its first read; the update must throw and leave the stored public
        // key as it was.
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("read failed");
            }
        };
        assertThrows(RuntimeException.class, () -> plugin.updateResource("upd/pass",
                StorageUtil.withStream(failing, new ResourceMetaBuilder().setContentType(PASSWORD).getResourceMeta())));
        assertEquals("PUBLIC", read(plugin.getResource("upd/pass")));
    }

    @Test
    public void updateOfAnActiveDirectoryAccountChangesItsPassword() throws Exception {
        plugin.createResource("ad/other", content(PASSWORD, "x"));
        // Creating ad/other makes the ad folder; a text search for "other" then gives the folder
        // id from the first record, which relies on no other secret matching that text.
        Object folderId = ((JSONObject) ((JSONArray) call("GET", "/api/v1/secrets?filter.searchText=other", null)
                .get("records")).get(0)).get("folderId");
        // The stub request returns a blank secret of template 6001 placed in that folder; it is
        // named svc and created through the API, outside the plugin.
        JSONObject account = call("GET", "/api/v1/secrets/stub?filter.secrettemplateid=6001&filter.folderId=" + folderId, null);
        account.put("name", "svc");
        Object id = call("POST", "/api/v1/secrets/", account.toJSONString()).get("id");
        // The plugin must change the password of the existing secret rather than replace it with
        // one of another template.
        plugin.updateResource("ad/svc", content(PASSWORD, "rotated"));
        assertEquals("rotated", read(plugin.getResource("ad/svc")));
        // The template id is compared as 6001L because json-simple parses whole numbers as Long.
        assertEquals(6001L, call("GET", "/api/v1/secrets/" + id, null).get("secretTemplateId"));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject call(String method, String path, String body) throws Exception {
        HandshakeCertificates trust = new HandshakeCertificates.Builder()
                .addTrustedCertificate((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(server.getCertificatePem().getBytes(StandardCharsets.UTF_8)))).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + server.getPort() + path))
                .header("Authorization", "Bearer " + plugin.client.getAuthToken().fetchToken())
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        HttpClient http = HttpClient.newBuilder().sslContext(trust.sslContext()).build();
        return (JSONObject) JSONValue.parse(http.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    public void deleteRemovesTheSecret() {
        plugin.createResource("del/pass", content(PASSWORD, "pw"));
        // The first delete reports true; deleting again reports false instead of throwing.
        assertTrue(plugin.deleteResource("del/pass"));
        assertFalse(plugin.hasResource("del/pass"));
        assertFalse(plugin.deleteResource("del/pass"));
    }

    @Test
    public void wrongCredentialsOrAnUntrustedCertificateReachNothing() throws Exception {
        plugin.createResource("err/pass", content(PASSWORD, "pw"));
        // configure does not refuse a wrong password; the failure shows up as a RuntimeException
        // on each tree operation instead.
        ThycoticStoragePlugin wrong = configured(server, "wrong", "true");
        assertThrows(RuntimeException.class, () -> wrong.hasResource("err/pass"));
        assertThrows(RuntimeException.class, () -> wrong.getResource("err/pass"));
        assertThrows(RuntimeException.class, () -> wrong.createResource("err/new", content(PASSWORD, "pw")));
        assertThrows(RuntimeException.class, () -> wrong.updateResource("err/pass", content(PASSWORD, "pw")));
        // With allowSelfSignedCert "false" even the right password fails, because the plugin does
        // not accept the server's certificate.
        assertThrows(RuntimeException.class, () -> configured(server, "s3cret", "false").hasResource("err/pass"));
    }
}

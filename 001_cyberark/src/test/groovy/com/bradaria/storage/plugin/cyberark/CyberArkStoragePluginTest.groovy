package com.bradaria.storage.plugin.cyberark

import static groovy.test.GroovyAssert.shouldFail
import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertNull
import static org.junit.Assert.assertTrue

import com.bradaria.standin.CyberArkVaultStandIn
import com.dtolabs.bradaria.core.storage.ResourceMeta
import com.dtolabs.bradaria.core.storage.ResourceMetaBuilder
import com.dtolabs.bradaria.core.storage.StorageUtil
import org.bradaria.storage.api.Resource
import org.json.simple.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class CyberArkStoragePluginTest {
    static final String PUBLIC_KEY = '-----BEGIN PUBLIC KEY-----\nAAAA\n-----END PUBLIC KEY-----'
    static final String PRIVATE_KEY = '-----BEGIN RSA PRIVATE KEY-----\nBBBB\n-----END RSA PRIVATE KEY-----'
    static CyberArkVaultStandIn vault

    @BeforeClass
    static void start() {
        vault = startVault(1200)
        vault.addAccount(new JSONObject(safeName: 'Vault', name: 'vaultadmin', userName: 'vaultadmin', secret: 'v4ult'))
        vault.addAccount(new JSONObject(safeName: 'Linux', name: 'db', userName: 'dba', secret: 'pw1'))
        vault.addAccount(new JSONObject(safeName: 'Linux', name: 'id.pub', userName: 'ops', secret: PUBLIC_KEY))
        vault.addAccount(new JSONObject(safeName: 'Linux', name: 'id', userName: 'ops', secret: PRIVATE_KEY))
    }

    @AfterClass
    static void stop() {
        vault.stop()
    }

    static CyberArkVaultStandIn startVault(long tokenSeconds) {
        return new CyberArkVaultStandIn(0, 'vaultadmin', 'v4ult', 'bradaria', 'AIMWebService', tokenSeconds,
                'Linux', 'Windows', 'Vault')
    }

    static CyberArkStoragePlugin configured(Map<String, String> changes = [:], CyberArkVaultStandIn target = vault) {
        def url = "https://127.0.0.1:${target.port}".toString()
        def certificate = File.createTempFile('vault', '.pem')
        certificate.deleteOnExit()
        certificate.text = target.certificatePem
        def properties = new Properties()
        properties.putAll(([passwordVaultUrl: url, credentialProviderUrl: url, passwordVaultCertificateFile: certificate.path,
                nameOfCCPWebService: 'AIMWebService', appId: 'bradaria', createUsername: 'svc', platformId: 'UnixSSH',
                username: 'vaultadmin', password: 'v4ult'] + changes).findAll { it.value != null })
        def plugin = new CyberArkStoragePlugin()
        plugin.configure(properties)
        return plugin
    }

    static ResourceMeta content(String contentType, String value) {
        def builder = new ResourceMetaBuilder().setContentType(contentType).setContentLength(value.bytes.length)
        return StorageUtil.withStream(new ByteArrayInputStream(value.bytes), builder.resourceMeta)
    }

    static Set<String> paths(Set<Resource<ResourceMeta>> resources) {
        return resources.collect { it.path.path + (it.directory ? '/' : '') } as Set
    }

    @Test
    void configureLogsOnWithLocalOrProviderCredentialsAndTrustsTheVaultCertificate() {
        assertTrue(configured().hasDirectory('Linux'))
        assertTrue(configured(username: null, password: null, vaultCredentialsSafe: 'Vault',
                vaultCredentialsObject: 'vaultadmin').hasDirectory('Linux'))
        def untrusted = shouldFail { configured(passwordVaultCertificateFile: null).hasDirectory('Linux') }
        assertEquals(CyberArkErrorMessages.Connection_Error.messageDescription, untrusted.message)
    }

    @Test
    void wrongVaultCredentialsAreRefused() {
        def refused = shouldFail { configured(password: 'wrong').hasDirectory('Linux') }
        assertEquals(CyberArkErrorMessages.Connection_Error.messageDescription, refused.message)
        assertTrue(refused.cause.message.contains('403'))
        shouldFail { configured(username: null, password: null, vaultCredentialsSafe: 'Vault',
                vaultCredentialsObject: 'nobody').hasDirectory('Linux') }
    }

    @Test
    void theRootListsTheSafes() {
        def plugin = configured()
        assertEquals(['Linux/', 'Windows/', 'Vault/'] as Set, paths(plugin.listDirectorySubdirs('')))
        assertEquals(['Linux/', 'Windows/', 'Vault/'] as Set, paths(plugin.listDirectory('')))
    }

    @Test
    void aSafeListsItsAccountsWithTheirContents() {
        def listed = configured().listDirectoryResources('Linux').collectEntries { [it.path.path, it.contents.inputStream.text] }
        assertEquals(['Linux/db': 'pw1', 'Linux/id.pub': PUBLIC_KEY, 'Linux/id': PRIVATE_KEY], listed)
    }

    @Test
    void hasTellsAccountsSafesAndTheRootApart() {
        def plugin = configured()
        assertTrue(plugin.hasResource('Linux/db'))
        assertFalse(plugin.hasResource('Linux/none'))
        assertFalse(plugin.hasResource('Linux'))
        assertTrue(plugin.hasDirectory('Linux'))
        assertTrue(plugin.hasDirectory(''))
        assertFalse(plugin.hasDirectory('Nope'))
        assertTrue(plugin.hasPath('Linux/db'))
        assertFalse(plugin.hasPath('Nope/db'))
    }

    @Test
    void getToldPasswordsAndKeysApartByContent() {
        def plugin = configured()
        def password = plugin.getResource('Linux/db')
        assertEquals(CyberArkStoragePlugin.PASSWORD_MIME_TYPE, password.contents.contentType)
        assertEquals('password', password.contents.meta[CyberArkStoragePlugin.BRADARIA_DATA_TYPE])
        assertEquals('pw1', password.contents.inputStream.text)
        assertEquals(CyberArkStoragePlugin.PUBLIC_KEY_MIME_TYPE, plugin.getResource('Linux/id.pub').contents.contentType)
        assertEquals(CyberArkStoragePlugin.PRIVATE_KEY_MIME_TYPE, plugin.getPath('Linux/id').contents.contentType)
        assertNull(plugin.getResource('Linux/none'))
        assertNull(configured(appId: 'other').getResource('Linux/db'))
        assertTrue(plugin.getPath('Linux').directory)
    }

    @Test
    void createAddsPasswordAndKeyAccountsToAnExistingSafe() {
        def plugin = configured()
        assertEquals('secret', plugin.createResource('Windows/app', content(CyberArkStoragePlugin.PASSWORD_MIME_TYPE, 'secret'))
                .contents.inputStream.text)
        plugin.createResource('Windows/key', content(CyberArkStoragePlugin.PRIVATE_KEY_MIME_TYPE, PRIVATE_KEY))
        plugin.createResource('Windows/app2', content(CyberArkStoragePlugin.PASSWORD_MIME_TYPE, 'secret2'))
        assertEquals(['UnixSSH', 'UnixSSHKeys', 'UnixSSH'], ['app', 'key', 'app2'].collect { vault.@safes['Windows'][it].platformId })
        assertEquals('secret', plugin.getResource('Windows/app').contents.inputStream.text)
        assertEquals(CyberArkStoragePlugin.PRIVATE_KEY_MIME_TYPE, plugin.getResource('Windows/key').contents.contentType)
        assertTrue(shouldFail { plugin.createResource('Windows/app', content(CyberArkStoragePlugin.PASSWORD_MIME_TYPE, 'again')) }
                .message.startsWith('Error creating new entry'))
    }

    @Test
    void createRefusesBadPathsMissingSafesAndAMissingCreateUsername() {
        def value = { content(CyberArkStoragePlugin.PASSWORD_MIME_TYPE, 'x') }
        assertTrue(shouldFail { configured().createResource('Linux', value()) }.message.contains('safe/key'))
        assertTrue(shouldFail { configured().createResource('Linux/a/b', value()) }.message.contains('safe/key'))
        assertTrue(shouldFail { configured(createUsername: null).createResource('Linux/a', value()) }.message.contains('Username'))
        assertEquals('Safe does not exist in cyberark', shouldFail { configured().createResource('Nope/a', value()) }.message)
    }

    @Test
    void aCallAnswered401LogsOnAgainAndIsRetriedOnce() {
        def shortLived = startVault(1)
        try {
            def plugin = configured([:], shortLived)
            assertTrue(plugin.hasDirectory('Linux'))
            assertEquals(1, shortLived.tokensIssued)
            sleep(1100)
            assertTrue(plugin.hasDirectory('Windows'))
            assertEquals(2, shortLived.tokensIssued)
        } finally {
            shortLived.stop()
        }
    }
}

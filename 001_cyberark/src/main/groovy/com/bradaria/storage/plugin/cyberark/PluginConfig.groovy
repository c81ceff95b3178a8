package com.bradaria.storage.plugin.cyberark

import okhttp3.tls.HandshakeCertificates

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * The plugin's settings, each read from the configuration property of the same name.
 */
class PluginConfig {
    static final List<String> SETTINGS = ['passwordVaultUrl', 'passwordVaultCertificateFile', 'credentialProviderUrl',
            'nameOfCCPWebService', 'appId', 'createUsername', 'platformId', 'username', 'password',
            'vaultCredentialsSafe', 'vaultCredentialsObject']

    String passwordVaultUrl
    /** A PEM file holding the vault's own certificate, trusted beside the platform's certificates. */
    String passwordVaultCertificateFile
    String credentialProviderUrl
    String nameOfCCPWebService
    String appId
    String createUsername
    String platformId
    String username
    String password
    /** The safe and object under which the credential provider keeps the vault user's own account. */
    String vaultCredentialsSafe
    String vaultCredentialsObject
    final HandshakeCertificates handshakeCertificate

    PluginConfig(Properties properties) {
        SETTINGS.each { String name -> this."$name" = properties.getProperty(name) }
        def builder = new HandshakeCertificates.Builder().addPlatformTrustedCertificates()
        if (passwordVaultCertificateFile) {
            new File(passwordVaultCertificateFile).withInputStream {
                builder.addTrustedCertificate((X509Certificate) CertificateFactory.getInstance('X.509').generateCertificate(it))
            }
        }
        handshakeCertificate = builder.build()
    }

    /** The credential provider's URL ending in '/', as a Retrofit base URL must. */
    String getAdjustedCredentialProviderUrl() {
        return credentialProviderUrl?.endsWith('/') ? credentialProviderUrl : "${credentialProviderUrl}/"
    }

    boolean hasVaultCredentialsInCCP() {
        return vaultCredentialsSafe && vaultCredentialsObject
    }
}

package com.bradaria.storage.plugin.cyberark

import groovy.transform.CompileStatic
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Reads the vault user's name and password from the credential provider's web service.
 */
@CompileStatic
public class CCPPasswordVaultCredentialsRetriever implements PasswordVaultCredentialsRetriever {

    private PluginConfig config
    private OkHttpClient okHttpClient

    public CCPPasswordVaultCredentialsRetriever(PluginConfig config) {
        this(config, new OkHttpClient.Builder()
                .sslSocketFactory(config.handshakeCertificate.sslSocketFactory(), config.handshakeCertificate.trustManager())
                .build())
    }

    public CCPPasswordVaultCredentialsRetriever(PluginConfig config, OkHttpClient okHttpClient) {
        this.config = config
        this.okHttpClient = okHttpClient
    }

    public Tuple2<String, String> getCredentials(){
        CyberArkAIMWebServiceApi aimApi = new Retrofit.Builder()
                .baseUrl(config.adjustedCredentialProviderUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(CyberArkAIMWebServiceApi)
        Response<GetAccountResponse> response = aimApi.getAccount(config.nameOfCCPWebService, config.appId,
                config.vaultCredentialsSafe, config.vaultCredentialsObject).execute()
        if (!response.successful) {
            throw new RuntimeException("The credential provider refused the vault credentials: ${response.code()} ${response.errorBody()?.string()}")
        }
        return new Tuple2<String, String>(response.body().userName, response.body().content)
    }

    public void validateCredentials(){
        if (!config.credentialProviderUrl || !config.nameOfCCPWebService || !config.appId) {
            throw new RuntimeException("The credential provider's URL, web service name and appId must be set")
        }
    }
}

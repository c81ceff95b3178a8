/*
 * Implements a CyberArk-backed key storage that maps Bradaria paths of the form safe/name onto
 * Password Vault accounts. Listing safes and accounts and creating accounts go through the vault
 * REST API, while secret values are read from the AIM credential provider web service. Both
 * Retrofit clients are built lazily on one shared OkHttpClient, which adds the logon token kept in
 * internalLogin to every request. Any vault call that gets a 401 fetches a new token and is
 * retried once, and the next request picks up the new token.
 */
package com.bradaria.storage.plugin.cyberark

import com.dtolabs.bradaria.core.storage.ResourceMeta
import com.fasterxml.jackson.databind.ObjectMapper

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.bradaria.storage.api.Path
import org.bradaria.storage.api.PathUtil
import org.bradaria.storage.api.Resource
import org.bradaria.storage.impl.ResourceBase
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.nio.file.Paths

class CyberArkLegacyClient implements CyberArkClient {
    private CyberArkApiCalls api
    private CyberArkAIMWebServiceApi aimApi
    private OkHttpClient okHttpClient
    final PluginConfig config
    private final PasswordVaultCredentialsRetriever passwordVaultCredentialsRetriever
    OkHttpClient logonClient
    String internalLogin

    public static final String PRIVATE_KEY_MIME_TYPE = 'application/octet-stream'
    public static final String PUBLIC_KEY_MIME_TYPE = 'application/pgp-keys'
    public static final String PASSWORD_MIME_TYPE = 'application/x-bradaria-data-password'
    private static final Logger log = LoggerFactory.getLogger(CyberArkLegacyClient.class)


    public CyberArkLegacyClient(PluginConfig config) {
        this.config = config
        // The credentials used for vault logon come either from the credential provider or from
        // local configuration, depending on the plugin config.
        passwordVaultCredentialsRetriever = config.hasVaultCredentialsInCCP() ? new CCPPasswordVaultCredentialsRetriever(config) : new LocalPasswordVaultCredentialsRetriever(config)
    }

    public CyberArkLegacyClient(PluginConfig config, OkHttpClient okHttpClient) {
        this.config = config
        // When a client is supplied here, getHttpClient returns it as is, so no logon or
        // Authorization interceptor is added by this class.
        this.okHttpClient = okHttpClient
        passwordVaultCredentialsRetriever = config.hasVaultCredentialsInCCP() ? new CCPPasswordVaultCredentialsRetriever(config, okHttpClient) : new LocalPasswordVaultCredentialsRetriever(config)
    }

    /**
     * Built once and cached. Being synchronized keeps concurrent callers from each running a logon
     * and building their own client.
     */
    private synchronized CyberArkApiCalls getApi() {
        if (this.api) {
            return api
        }

        this.api = createRetrofit(getHttpClient(), config.passwordVaultUrl).create(CyberArkApiCalls)
        return api
    }
    private synchronized CyberArkAIMWebServiceApi getAimApi() {
        if (this.aimApi) return aimApi

        // The AIM client uses the same OkHttpClient, so it also sends the vault Authorization
        // header.
        this.aimApi = createRetrofit(getHttpClient(), config.adjustedCredentialProviderUrl).create(CyberArkAIMWebServiceApi)
        return aimApi
    }

    private Retrofit createRetrofit(OkHttpClient httpClient, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create()).build()
    }
    @Override
    Set<Resource<ResourceMeta>> getSafes() {
        // Lists every safe the logged-in user can see. Each one becomes a directory resource named
        // after the safe, with no metadata.
        def response = sendRequestWithLoginRetry(getApi().getSafes())
        def resources = new HashSet<>()
        response.body().safes?.forEach {
            resources.add new ResourceBase(PathUtil.asPath(it.safeName), null, true)
        }
        return resources
    }
    /**
     * A 401 is treated as an expired token. getLoginToken replaces internalLogin, and the
     * interceptor reads that value on the retry. Any status of 400 or more left after this point
     * becomes a RuntimeException.
     */
    public <T> Response<T> sendRequestWithLoginRetry(final Call<T> call) {
        Response response = call.execute()
        if (response.code() == 401) {
            getLoginToken()
            response = call.clone().execute()
        }
        if (response.code() >= 400) {
            throw new RuntimeException("Failed to call CyberArk API. Got error code ${response.code()} and error message ${response.message()}")
        }
        return response

    }
    @Override
    boolean hasResource(Path path) {
        // Counts the path's name elements. For example, SafeA/key1 gives 2 and keys gives 1.
        int count=0
        java.nio.file.Path nioPath = Paths.get(path.toString())
        if(nioPath!=null){
            for (java.nio.file.Path name in nioPath){
                count++
            }
        }
        if(count == 2) {
            // Groovy string minus drops only the first 'keys/'. For example, SafeA/key1 stays as
            // it is, and the safe is the first segment, SafeA.
            String safe = path.toString() - 'keys/'
            safe = (safe.split('/'))[0]

            Response getAccountResponse = getAimApi().getAccount(config.nameOfCCPWebService, config.appId, safe, path.name).execute()

            // The AIM service reports a missing or forbidden account through an error body, so any
            // error body means the key does not exist.
            if (getAccountResponse.errorBody()) return false
            else return true
        }
        else if(path.toString()=='keys'){
            return true
        }
        return false
    }


    @Override
    Resource<ResourceMeta> createResource(Path path, ResourceMeta content) {
        def stringPath = path.toString()

        int count = 0
        java.nio.file.Path nioPath = Paths.get(path.toString())
        if(nioPath!=null){
            for (java.nio.file.Path name in nioPath){
                count++
            }
        }
        // Only two-level paths can hold a secret. A bare safe or a deeper path is rejected before
        // any remote call.
        if(count!=2){
            throw new Exception("${stringPath}: must be in a safe directory. Path must be of the form safe/key")
        }
        if(config.createUsername == null){
            throw new Exception("Username to use when creating new account in cyberark must be set in plugin properties or framework properties")
        }

        String name = path.name
        // The safe is the first segment of the path, and name is the last one.
        String safe = (path.path.split('/'))[0]
        Boolean exists = getSafeExistStatus(safe)

        ByteArrayOutputStream baoStream = new ByteArrayOutputStream()
        def contentType = content.contentType
        def requestType = null
        def platformId = config.platformId
        // Key content types create SSH-key accounts. The platform override applies to this
        // creation only.
        if(contentType == PRIVATE_KEY_MIME_TYPE || contentType == PUBLIC_KEY_MIME_TYPE){
            requestType = 'key'
            platformId = 'UnixSSHKeys'
        }
        // Any other content type leaves secretType null.
        if(contentType == PASSWORD_MIME_TYPE){
            requestType = 'password'
        }
        content.writeContent(baoStream)
        // The whole secret is buffered in memory and decoded as UTF-8 before it is sent.
        String contentPassword = baoStream.toString('UTF-8')

        if(exists){
            def response = new CreateResponse()
            response.name = name
            response.secret = contentPassword
            response.secretType = requestType
            response.platformId = platformId
            response.safeName = safe
            // The account name is also used as its address. The owning username comes only from
            // configuration.
            response.address = name
            response.userName = config.createUsername

            try {
                sendRequestWithLoginRetry(getApi().createAccount(response))
            } catch (Exception e) {
                throw new Exception("Error creating new entry in Cyberark: ${e.message}", e)
            }

        } else {
            throw new Exception("Safe does not exist in cyberark")
        }
        // The returned resource is built from the submitted content, not read back from the vault.
        return ResourceUtil.createStorageResource(path, contentPassword)
    }
    @Override
    Resource<ResourceMeta> getResource(Path path) {

        int count=0
        Resource resource = null
        def response = null

        java.nio.file.Path nioPath = Paths.get(path.toString())

        if(nioPath != null){
            for (java.nio.file.Path name in nioPath){
                count++
            }
        }
        if(count != 2){
            return null
        }
        String name = path.name
        // The safe is the first segment of the path, and name is the last one.
        String safe = ((path.path.split('/'))[0])
        Boolean exists = getSafeExistStatus(safe)

        if(!exists){
            throw new Exception("Directory is not a safe in Cyberark")
        }
        // Account search by safe filter, then an exact name match in the loop. Only the matched
        // account's secret is fetched from AIM. If several accounts match, the last one wins, and
        // if none match or AIM refuses the account the result is null.
        response = sendRequestWithLoginRetry(getApi().getResourcesForSafe("safeName eq ${safe}"))
        List<AccountObject> accounts = response?.body()?.accounts
        if(accounts != null) {
            for (AccountObject account in accounts) {
                if (account.name == name) {
                    Response getAccountResponse = getAimApi().getAccount(config.nameOfCCPWebService, config.appId, safe, name).execute()
                    if (getAccountResponse.errorBody()) continue
                    GetAccountResponse accountBody = getAccountResponse.body()
                    resource = ResourceUtil.createStorageResource(path, accountBody.content)

                }
            }
        }
        return resource
    }
    @Override
    Set<Resource<ResourceMeta>> listDirectoryResources(String path){

        Set<Resource<ResourceMeta>> resources = new HashSet<>()
        Response response = null

        // The empty path is the root, whose children are the safes.
        if (path == "") {
            return listDirectorySubdirs(path)
        }
        else {
            // Removes a leading keys/ if present, so both keys/SafeA and SafeA refer to safe
            // SafeA.
            String safeName = path - 'keys/'

            if(!config.appId) throw new Exception("appId must be set")

            try {
                response = sendRequestWithLoginRetry(getApi().getResourcesForSafe("safeName eq ${safeName}"))
                List<AccountObject> accounts = response?.body()?.accounts
                if(accounts != null) {
                    for (AccountObject account in accounts) {

                        // Each account costs an extra AIM request to fetch its content. Accounts
                        // the AIM service refuses are skipped instead of failing the listing.
                        Response getAccountResponse = getAimApi().getAccount(config.nameOfCCPWebService, config.appId, safeName, account.name).execute()
                        GetAccountResponse accountBody = getAccountResponse.body()

                        if (getAccountResponse.errorBody()) continue

                        // Resource paths are built as safe/account, without any keys/ prefix.
                        def foundResource = ResourceUtil.createStorageResource(PathUtil.asPath(safeName + "/" + account.name), accountBody.content)

                        if(foundResource != null){
                            resources.add(foundResource)
                        }
                    }
                }
                return resources
            }
            catch (Exception e) {
                // Every failure, including a missing appId and vault HTTP errors, is rethrown
                // under one generic message with the cause attached.
                throw new Exception("Error getting resources", e)
            }

        }

    }
    @Override
    Set<Resource<ResourceMeta>> listDirectorySubdirs(String path){

        // Only the root has subdirectories (the safes). Any other path returns null instead of an
        // empty set.
        if(path == ""){
            return getSafes()
        }
        else {
            return null
        }

    }
    @Override
    public boolean getSafeExistStatus(String path) {
        def response = sendRequestWithLoginRetry(getApi().getSafes())
        // Fetches the full safe list on every call and compares names exactly, including case.
        return response?.body()?.safes?.any {Safe safe -> safe.safeName == path}
    }

    /**
     * Creates a login token for the CyberArk API
     * @return Authorization token
     */

    private String getLoginToken(){
        // Credentials are validated before any network traffic, so a bad configuration fails here.
        passwordVaultCredentialsRetriever.validateCredentials()
        try {
            def credentialsPasswordVault = passwordVaultCredentialsRetriever.credentials
            HashMap<String,String> map = new HashMap<String,String>()
            map.put("username",credentialsPasswordVault.v1)
            map.put("password",credentialsPasswordVault.v2)
            // concurrentSession is sent as the string true.
            map.put("concurrentSession","true")

            ObjectMapper mapper = new ObjectMapper()
            String logon = mapper.writeValueAsString(map)
            final MediaType JSON = MediaType.parse("application/json; charset=utf-8")
            RequestBody body = RequestBody.create(JSON, logon)

            Request logonRequest = new Request.Builder()
                    .post(body)
                    .url("${config.passwordVaultUrl}/PasswordVault/API/auth/Cyberark/Logon")
                    .build()


            // Logon uses its own client with the same TLS settings but without the Authorization
            // interceptor. Building it through getHttpClient would call back into this method
            // before a token exists.
            if(!logonClient) {
                logonClient = new OkHttpClient.Builder()
                        .sslSocketFactory(config.handshakeCertificate.sslSocketFactory(), config.handshakeCertificate.trustManager())
                        .build()
            }
            okhttp3.Response response = logonClient.newCall(logonRequest).execute()
            ResponseBody responseBody

            try {
                responseBody = response?.body()
                InputStream inputStream = responseBody?.byteStream()
                try {
                    // A refused logon fails here. Otherwise the response body is taken as the token
                    // after stripping the JSON string quotes.
                    if (!response.successful) throw new Exception("logon answered ${response.code()}")
                    def auth = inputStream?.getText('UTF-8')?.replace('\"','')
                    // Storing the token here is what makes both the first request and any later
                    // retry use it.
                    internalLogin = auth
                    return auth

                }
                finally {
                    inputStream?.close()
                }

            }
            catch (Exception e) {
                throw new Exception("Unable to get logon token: " + e.message, e)
            }
        }
        catch (Exception e) {
            log.error("Failed to get a login token", e)
            // Callers only see the generic connection error. The detailed cause is logged and
            // chained.
            throw new Exception(CyberArkErrorMessages.Connection_Error.messageDescription, e)
        }
    }



    private OkHttpClient getHttpClient(){

        if (okHttpClient == null) {
            // A token must exist before the first request, because the interceptor copies
            // internalLogin into every call.
            if(!internalLogin) getLoginToken()

            okHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(config.handshakeCertificate.sslSocketFactory(), config.handshakeCertificate.trustManager())
                    .protocols([Protocol.HTTP_1_1])
                    .addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                    Request original = chain.request()
                    Request.Builder requestBuilder = original.newBuilder()
                            .addHeader('Authorization', internalLogin)

                    Request request = requestBuilder.build()
                    return chain.proceed(request)
                }
            })
                    .build()
        }
        return okHttpClient
    }
}

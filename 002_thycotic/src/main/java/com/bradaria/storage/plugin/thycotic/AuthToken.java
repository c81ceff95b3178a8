/*
 * Obtains and caches an OAuth2 bearer token by posting a password grant to the server URL plus
 * "/oauth2/token". fetchToken returns the cached token while the current time is still before a
 * locally computed expiry. Otherwise it builds a one-shot HTTP client, posts the credentials,
 * parses the JSON reply, and stores the new token and expiry in the fields. clearToken empties
 * both fields so the next fetchToken authenticates again. The self-signed flag fixed at
 * construction decides which kind of client each request uses.
 */
package com.bradaria.storage.plugin.thycotic;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

class AuthToken {
    private String username;
    private String password;
    private String token;
    private String authEndpoint;
    private boolean allowSelfSignedCert;
    private String domain;
    /**
     * Stays null until the first successful fetch and again after clearToken; a null or past value
     * forces a new request.
     */
    private LocalDateTime tokenExpirationTime;

    AuthToken(String username, String password, String secretServerUrl, boolean allowSelfSignedCert, String domain) {
        this.username = username;
        this.password = password;
        this.authEndpoint = secretServerUrl + "/oauth2/token";
        this.allowSelfSignedCert = allowSelfSignedCert;
        this.domain = domain;
    }

    /**
     * @return Auth Token if already fetched and not expired, otherwise requests a new Auth Token.
     */
    String fetchToken() throws Exception {

        System.out.println("Current Time : " + LocalDateTime.now());
        System.out.println("tokenExpirationTime : " + tokenExpirationTime);

        // The cache is used only if the token is non-empty, an expiry is set, and now is strictly
        // before it; any other case falls through and requests a new token.
        if (null != token && !token.isEmpty() && null != tokenExpirationTime
                && LocalDateTime.now().compareTo(tokenExpirationTime) < 0) {
            return token;
        }
        // A new client is created on every cache miss, and the finally block closes it.
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        CloseableHttpResponse response = null;
        String newToken;
        try {
            HttpPost httpPost = new HttpPost(authEndpoint);

            List<NameValuePair> nvps = new ArrayList<>();
            nvps.add(new BasicNameValuePair("username", username));
            nvps.add(new BasicNameValuePair("password", password));
            // The domain is sent only when it is non-empty, so a null domain and an empty domain
            // produce the same request.
            if(null != domain && !domain.isEmpty()) {
	        nvps.add(new BasicNameValuePair("domain", domain));
            }
            nvps.add(new BasicNameValuePair("grant_type", "password"));

            httpPost.setEntity(new UrlEncodedFormEntity(nvps));

            System.out.println("----------Authenticating------------");
            response = httpclient.execute(httpPost);
            String json = EntityUtils.toString(response.getEntity(), "UTF-8");
            // Starts empty, so a reply that parses to something other than a JSON object stores ""
            // and leaves the expiry untouched; the isEmpty check then forces a new request on the
            // next call.
            newToken = "";
            JSONParser parser = new JSONParser();
            Object resultObject = parser.parse(json);

            if (resultObject instanceof JSONObject) {
                JSONObject obj = (JSONObject) resultObject;
                // Any non-null "error" key throws before the fields are assigned, so the previous
                // token and expiry are kept.
                if (obj.get("error") != null) {
                    throw new Exception("Error authenticating. Ensure username / password are correct and web services are enabled");
                } else {
                    newToken = (String) obj.get("access_token");
                    // json-simple parses integers as Long; if "expires_in" is missing, unboxing
                    // null throws NullPointerException.
                    long expiresInSeconds = (Long) obj.get("expires_in");
                    // With expires_in of 1200, the expiry is set 1080 seconds ahead, so the token
                    // is replaced two minutes before the server would reject it.
                    System.out.println("Token Expires in :" + expiresInSeconds + " seconds");

                    // refresh early, at 90% of the reported lifetime
                    tokenExpirationTime = LocalDateTime.now().plusSeconds((long) (0.9 * expiresInSeconds));
                    System.out.println("Token expires at : " + tokenExpirationTime);
                }
            }

            token = newToken;
            return token;

        } finally {
            // The response is closed before the client, and this happens on success and on every
            // exception.
            if (response != null) {
                response.close();
            }
            httpclient.close();
        }
    }

    /**
     * Resets both cache fields, so the next fetchToken request cannot return the old token.
     */
    void clearToken() {
        this.token = null;
        this.tokenExpirationTime = null;
    }

    public String getToken() {
        return token;
    }

    public boolean isAllowSelfSignedCert() {
        return allowSelfSignedCert;
    }

    /**
     * Returns a default client when the flag is false. Otherwise it trusts self-signed certificate
     * chains and skips hostname checks.
     */
    private CloseableHttpClient createAcceptSelfSignedCertificateClient()
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        if (!isAllowSelfSignedCert()) {
            return HttpClients.createDefault();
        }

        // use the TrustSelfSignedStrategy to allow Self Signed Certificates
        SSLContext sslContext = SSLContextBuilder.create().loadTrustMaterial(new TrustSelfSignedStrategy()).build();

        // disable hostname verification.
        HostnameVerifier allowAllHosts = new NoopHostnameVerifier();

        // create an SSL Socket Factory to use the SSLContext with the trust self signed certificate strategy
        // and allow all hosts verifier.
        SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, allowAllHosts);

        // finally create the HttpClient using HttpClient factory methods and assign the ssl socket factory
        return HttpClients.custom().setSSLSocketFactory(connectionFactory).build();
    }
}

/*
 * Maps storage paths onto a secret server's REST API: the parent components of a path become a
 * chain of folders and the last component becomes the secret's name. Each public operation opens
 * its own HTTP client, resolves the path through folder and secret searches, sends its requests
 * and closes the client in a finally block. Content type picks the secret template: password
 * content is written into a password secret's items, while public and private keys are stored in
 * an SSH key secret and then uploaded as base64 file attachments to a named field. Create and
 * update first make sure the whole folder chain exists, building missing levels from the top down.
 * Every request carries a bearer token that is fetched again from the shared AuthToken each time.
 */
package com.bradaria.storage.plugin.thycotic;

import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.BRADARIA_CONTENT_MASK;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.BRADARIA_CONTENT_TYPE;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.BRADARIA_DATA_TYPE;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.BRADARIA_KEY_TYPE;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.FOLDER_ID;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.FOLDER_NAME;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.FOLDER_PATH;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.FOLDER_TYPE_ID;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.INVALID_FOLDER_ID;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.INVALID_SECRET_ID;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.KEY_FILE_EXTENSION;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.PARENT_FOLDER_ID;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.PASSWORD_MIME_TYPE;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.PRIVATE_KEY_MIME_TYPE;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.PUBLIC_KEY_MIME_TYPE;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.RESPONSE_CODE;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.RESPONSE_TEXT;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.SECRET_ID;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.SECRET_NAME;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants.SECRET_TEMPLATE_ID;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants._activeDirectoryTemplateId;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants._passwordTemplateId;
import static com.bradaria.storage.plugin.thycotic.ThycoticConstants._sshKeyTemplateId;

import com.dtolabs.bradaria.core.storage.ResourceMeta;
import com.dtolabs.bradaria.core.storage.ResourceMetaBuilder;
import com.dtolabs.bradaria.core.storage.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.bradaria.storage.api.Path;
import org.bradaria.storage.api.PathUtil;
import org.bradaria.storage.api.Resource;
import org.bradaria.storage.impl.ResourceBase;

public class ThycoticSecretServerClient {

    /**
     * Shared by every request: it supplies the bearer token and decides whether the HTTP client
     * accepts self-signed certificates.
     */
    AuthToken authToken;
    /**
     * Base address of the server; each endpoint is formed by appending a path such as
     * /api/v1/secrets to it.
     */
    String secretServerUrl;

    public ThycoticSecretServerClient(AuthToken authToken, String url){
        this.authToken = authToken;
        this.secretServerUrl = url;
    }

    /**
     * Called once per request, so the token is taken from the token holder each time rather than
     * cached in this class.
     */
    private String fetchAuthToken() throws Exception{
        return getAuthToken().fetchToken();
    }

    /**
     * Posts a complete secret JSON to the secrets collection and returns the id the server
     * assigns. Only the local copy of the URL parameter is changed.
     */
    private long addSecret(CloseableHttpClient httpclient, String secretServerUrl, JSONObject secretJSON) throws Exception{
        secretServerUrl = secretServerUrl + "/api/v1/secrets/";
        return addObject(httpclient, secretServerUrl, secretJSON);
    }

    // Add and return secret id / folder id
    private long addObject( CloseableHttpClient httpclient, String url, JSONObject object) throws Exception{
        // Shared by secret and folder creation. It stays -1 when the server's reply has no id
        // field, and any reply that carries a message field is turned into an exception instead of
        // an id.
        long id = -1;
        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader("Content-type", "application/json");
        httpPost.addHeader("Authorization", "Bearer "+fetchAuthToken());

        StringEntity params = new StringEntity(object.toString());
        httpPost.setEntity(params);
        CloseableHttpResponse response = httpclient.execute(httpPost);
        try{
            String json = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject resultObject = (JSONObject) new JSONParser().parse(json);
            // Error replies are detected by a message field. modelState is preferred as the detail
            // text and message is used when modelState is absent.
            if (resultObject.get("message") != null){
                String message = (String) resultObject.get("modelState");
                if (message == null)
                    message = (String)resultObject.get("message");
                throw new Exception( "Error getting object: " + message);
            }
            // json-simple parses whole numbers as Long, which this cast relies on.
            if (resultObject.get("id") != null)
                id = (Long) resultObject.get("id");
        } finally {
            // Closing in finally releases the connection even when parsing fails or the error
            // check throws.
            response.close();
        }
        return id;
    }

    /**
     * Uses the same error check as addObject, but for a PUT. Its result is whether the server
     * answered 200, not an id.
     */
    private boolean updateObject(CloseableHttpClient httpclient, String secretServerUrl, JSONObject object) throws Exception{
        HttpPut httpPut = new HttpPut(secretServerUrl);
        httpPut.addHeader("Content-type", "application/json");
        httpPut.addHeader("Authorization", "Bearer "+fetchAuthToken());

        StringEntity params = new StringEntity(object.toString());
        httpPut.setEntity(params);
        CloseableHttpResponse response = httpclient.execute(httpPut);
        try{
            String json = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONObject resultObject = (JSONObject) new JSONParser().parse(json);
            if (resultObject.get("message") != null){
                String message = (String) resultObject.get("modelState");
                if (message == null)
                    message = (String)resultObject.get("message");
                throw new Exception( "Error getting object: " + message);
            }
            if (response.getStatusLine().getStatusCode() != 200)
                return false;
            else
                return true;
        } finally {
            response.close();
        }
    }

    /**
     * GET used for stubs and searches. The reply must be a JSON object, and one with a message
     * field raises an exception instead of being returned.
     */
    private JSONObject getObject(CloseableHttpClient httpclient, String secretServerUrl) throws Exception{
        HttpGet httpGet = new HttpGet( secretServerUrl );
        httpGet.setHeader("Authorization", "Bearer "+ fetchAuthToken());
        CloseableHttpResponse response = httpclient.execute( httpGet );
        try{
            String json = EntityUtils.toString(response.getEntity(), "UTF-8");
            JSONParser parser = new JSONParser();
            JSONObject resultObject = (JSONObject)parser.parse(json);
            if (resultObject.get("message") != null)
                throw new Exception( "Error getting object: " + resultObject.get("message") );
            return resultObject;
        } finally {
            response.close();
        }
    }

    /**
     * Dispatches on content type, ignoring case. A password secret is built in full and posted
     * once, while a key secret is posted first and its key uploaded afterwards. Any other content
     * type sends no request and returns INVALID_SECRET_ID.
     */
    public long createResource(Path path, ResourceMeta resourceMeta) throws Exception {
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        long secretId = INVALID_SECRET_ID;
        try {
            if (PASSWORD_MIME_TYPE.equalsIgnoreCase(resourceMeta.getContentType())) {
                JSONObject secret = createPassword(httpclient, this.secretServerUrl, path, resourceMeta);
                secretId = addSecret(httpclient, this.secretServerUrl, secret);
            } else if (PRIVATE_KEY_MIME_TYPE.equalsIgnoreCase(resourceMeta.getContentType())) {
                secretId = createPrivateKey(httpclient, this.secretServerUrl, path, resourceMeta);
            } else if (PUBLIC_KEY_MIME_TYPE.equalsIgnoreCase(resourceMeta.getContentType())) {
                secretId = createPublicKey(httpclient, this.secretServerUrl, path, resourceMeta);
            }
        }
        catch (Exception e) { e.printStackTrace(); throw e; }
        finally { httpclient.close(); }
        return secretId;
    }

    /**
     * Unlike getObject, the body is not parsed and the status is reported. The map holds the
     * Integer status under RESPONSE_CODE and the raw body under RESPONSE_TEXT, so a caller can
     * treat a non-200 reply as "not there" without catching anything.
     */
    private Map getValue(CloseableHttpClient httpclient, String secretServerUrl) throws Exception{
        Map<String, Object> result = new HashMap<String, Object>();
        int responseCode;
        HttpGet httpGet = new HttpGet( secretServerUrl );
        httpGet.setHeader("Authorization", "Bearer "+ fetchAuthToken());
        CloseableHttpResponse response = httpclient.execute( httpGet );
        try{
            String json = EntityUtils.toString(response.getEntity(), "UTF-8");

            responseCode = response.getStatusLine().getStatusCode();
            result.put(RESPONSE_CODE, responseCode);
            result.put(RESPONSE_TEXT, json);
            return result;
        } finally {
            response.close();
        }
    }

    // return json representation of Password Secret Template, with updated Secret Name, Secret Value (Bradaria Content Value) and Notes (Created via API)
    private JSONObject createPassword(CloseableHttpClient httpclient, String secretServerUrl, Path path, ResourceMeta resourceMeta)throws Exception{
        //get parent id
        long folderId = createFolder(httpclient, secretServerUrl, PathUtil.parentPath(path));

        //Get new secret template
        String filter = secretServerUrl + "/api/v1/secrets/stub?filter.secrettemplateid=%s&filter.folderId=%s";
        // The parent folder chain is created as needed first. Then the server is asked for a blank
        // secret of the password template placed in that folder, with the template id and folder
        // id filling the two %s slots. The stub is filled in below and returned unsent, so
        // createResource can post it and updateResource can put it.
        String formattedFilter = String.format(filter, _passwordTemplateId, folderId);
        JSONObject emptySecret = getObject(httpclient, formattedFilter);

        //Add the content to the json
        ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
        // The whole content is buffered in memory and decoded as UTF-8 to become the password
        // item's text.
        resourceMeta.writeContent(baoStream);
        String data = baoStream.toString("UTF-8");

        emptySecret.put("name", path.getName());
        // Every secret built here is given siteId "1".
        emptySecret.put("siteId", "1");
        JSONArray array = (JSONArray) emptySecret.get("items");
        // Items are matched by fieldName, ignoring case. The resource item gets the full storage
        // path, the password item gets the content and the notes item gets a fixed marker; all
        // other items keep the stub's defaults.
        for (Object object: array){
            JSONObject obj = (JSONObject) object;
            String fieldName = (String) obj.get("fieldName");
            if (fieldName.toLowerCase().equals("resource")){
                obj.put("itemValue", path.getPath());
            }
            if (fieldName.toLowerCase().equals("password")){
                obj.put("itemValue", data);
            }
            if (fieldName.toLowerCase().equals("notes")){
                obj.put("itemValue", "Created via API");
            }
        }
        return emptySecret;
    }

    private Long createPrivateKey(CloseableHttpClient httpclient, String secretServerUrl, Path path, ResourceMeta resourceMeta)throws Exception{
        // create secret from ssh key template and upload the private key to it

        JSONObject sshKeyJson = createSSHKeyRequest(httpclient, secretServerUrl, path);

        // The secret is created with its key field empty. The key reaches the server only through
        // the separate field upload that follows.
        long secretId = addSecret(httpclient, secretServerUrl, sshKeyJson);

        // The new id is returned without looking at the boolean that the upload reports.
        uploadFile(httpclient, secretServerUrl, secretId, "private-key", path, resourceMeta);
        
        return secretId;
    }

    private Long createPublicKey(CloseableHttpClient httpclient, String secretServerUrl, Path path, ResourceMeta resourceMeta)throws Exception{
        // create secret from ssh key template and upload the public key to it
        
        JSONObject sshKeyJson = createSSHKeyRequest(httpclient, secretServerUrl, path);
        
        long secretId = addSecret(httpclient, secretServerUrl, sshKeyJson);
        // Same two steps as createPrivateKey, but the content goes into the public-key field.
        uploadFile(httpclient, secretServerUrl, secretId, "public-key", path, resourceMeta);
        
        return secretId;
    }

    //get folder id based on path 
    private long getFolderId(CloseableHttpClient httpclient, String secretServerUrl, Path path)throws Exception {
        // Finds the folder id for a full path, or INVALID_FOLDER_ID when no folder matches. No
        // folder is created here.
        long folderId = INVALID_FOLDER_ID;
        // The search text is only the last path component, URL-encoded, and at most 100 records
        // are read. The full path is checked against each hit below.
        String filter = secretServerUrl + "/api/v1/folders?filter.searchText=%s" + "&take=100";
        String formattedFilter = String.format(filter, URLEncoder.encode(path.getName(), "UTF-8" ));
        JSONObject response = getObject(httpclient, formattedFilter);
        JSONArray array = (JSONArray) response.get("records");

        // The search may return several folders. The name is checked and the folder path is compared
        // to the full path as well.
        if (array.size() == 0 ){
                // No hits means no folder at this path.
                return folderId;
            }
        else {
            if (array.size() == 1 ){
                // A single hit must match the name, ignoring case, and its trimmed folderPath must
                // equal the components joined with backslashes after a leading backslash. For
                // components keys and db the expected folderPath is "\keys\db".
                if (path.getName().equalsIgnoreCase((String)((JSONObject) array.get( 0 )).get("folderName"))
                        && ("\\" + String.join("\\", PathUtil.componentsFromPath(path))).equals(((String)((JSONObject) array.get(0)).get("folderPath")).trim()) ){
                    folderId = (Long)((JSONObject) array.get(0)).get("id");
                }
                return folderId;
            }
            else{
                // With several hits, each one whose name matches is compared component by
                // component. If more than one fits, the last in the list wins because folderId is
                // overwritten.
                for (Object object: array) {
                    JSONObject obj = (JSONObject) object;
                    if (path.getName().equalsIgnoreCase((String)obj.get("folderName")) ){
                        String[] components = PathUtil.componentsFromPath(path);
                        String thycoticFolderPath = (String) obj.get("folderPath");
                        // The regex "\\\\" splits on one literal backslash. "\keys\db" gives an
                        // empty string, keys and db, and the next step drops the leading empty
                        // element so the arrays line up with the path components.
                        String[] thycoticFolderPathComponents = thycoticFolderPath.trim().split("\\\\");
                        if(thycoticFolderPathComponents.length > 1)
                            thycoticFolderPathComponents = Arrays.copyOfRange(thycoticFolderPathComponents, 1, thycoticFolderPathComponents.length);
                        if (Arrays.equals(components, thycoticFolderPathComponents)){
                            folderId = (Long)obj.get("id");
                        }
                    }
                }
            }
        }
        return folderId;
    }

    /**
     * An empty path is the root, which always exists, so no request is made for it. Any id below 1
     * counts as absent, and lookup errors are printed and reported as false rather than thrown.
     */
    public boolean hasDirectory( Path path ) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        boolean hasDir = false;
        if ( path.getPath().isEmpty() )
            return true;
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        try {
            long folderId = getFolderId(httpclient, getSecretServerUrl(), path);
            if (folderId < 1)
                hasDir = false;
            else
                hasDir = true;
        } catch (Exception e) { e.printStackTrace(); }
        finally { httpclient.close(); }
        return hasDir;
    }
    
    // return json request for creating a new secret from SSH Key Secret Template
    private JSONObject createSSHKeyRequest(CloseableHttpClient httpclient, String secretServerUrl, Path path)throws Exception{
        //get parent id
        long folderId = createFolder(httpclient, secretServerUrl, PathUtil.parentPath(path));
    
        //Get new secret template
        String filter = secretServerUrl + "/api/v1/secrets/stub?filter.secrettemplateid=%s&filter.folderId=%s";
        // Same stub request as createPassword, but for the SSH key template. Only name and siteId
        // are filled in, because the key content is uploaded to a field later.
        String formattedFilter = String.format(filter, _sshKeyTemplateId, folderId);
        JSONObject emptySecret = getObject(httpclient, formattedFilter);
    
        emptySecret.put("name", path.getName());
        emptySecret.put("siteId", "1");
        return emptySecret;        
    }
    
    private boolean uploadFile(CloseableHttpClient httpclient, String secretServerUrl, Long secretId, String secretFieldName, Path path, ResourceMeta resourceMeta) throws Exception{
        // The field name becomes the last URL segment; secret 42 with private-key gives
        // /api/v1/secrets/42/fields/private-key.
        secretServerUrl = secretServerUrl + "/api/v1/secrets/" + secretId + "/fields/" + secretFieldName;
        ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
        resourceMeta.writeContent(baoStream);
        //Add the json for file upload
        JSONObject fileJson = new JSONObject();
        String pathName = path.getName();
        // KEY_FILE_EXTENSION is appended to the attachment's file name unless the name already
        // ends with it, so it is never doubled.
        if (!path.getName().endsWith(KEY_FILE_EXTENSION))
            pathName = path.getName() + KEY_FILE_EXTENSION;
        fileJson.put("fileName", pathName);
        // The raw content bytes are sent base64-encoded as a string inside the JSON body.
        fileJson.put("fileAttachment", Base64.encodeBase64String(baoStream.toByteArray()));
        return uploadFileJSON(httpclient, secretServerUrl, fileJson);
    }
    
    private boolean uploadFileJSON(CloseableHttpClient httpclient, String secretServerUrl, JSONObject file) throws Exception{
        HttpPut httpPut = new HttpPut(secretServerUrl);
        httpPut.addHeader("Content-type", "application/json");
        httpPut.addHeader("Authorization", "Bearer "+fetchAuthToken());
        StringEntity params = new StringEntity(file.toString());
        httpPut.setEntity(params);
        CloseableHttpResponse response = httpclient.execute(httpPut);
        try{
            // The body is read and discarded before the response is closed. Only the status
            // matters: 200 gives true and anything else gives false.
            EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200)
                return false;
            else
                return true;
        } finally {
            response.close();
        }
    }
    
    //get folder id based on path, create if necessary
    private long createFolder(CloseableHttpClient httpclient, String secretServerUrl, Path path) throws Exception{
        // Recursive: a null or empty path returns INVALID_FOLDER_ID, and that value becomes the
        // parent of a top-level folder. Each missing level resolves its parent first, so for
        // keys/db with neither folder present, keys is created and its new id becomes the parent
        // of db.
        if (path == null || path.getPath() == null || path.getPath().length() == 0)
            return INVALID_FOLDER_ID;
        long folderId = getFolderId(httpclient, secretServerUrl, path);
        if (folderId < 1){
            long parentFolderId = createFolder(httpclient, secretServerUrl, PathUtil.parentPath(path));
            folderId = createNewFolder(httpclient, secretServerUrl, path.getName(), parentFolderId);
        }
        return folderId;
    }

    private long createNewFolder(CloseableHttpClient httpclient, String secretServerUrl, String name, long parentFolderId) throws Exception{
        //get object
        String stubUrl = secretServerUrl + "/api/v1/folders/stub";
        // The server's folder stub provides the default fields. Only folderName and parentFolderId
        // are overwritten before the object is posted.
        JSONObject emptyFolderJson = getObject(httpclient, stubUrl);

        //set name and parent id and make request to create folder
        emptyFolderJson.put("folderName", name);
        emptyFolderJson.put("parentFolderId", parentFolderId);
        String createFolderUrl = secretServerUrl + "/api/v1/folders";
        // Returns the new folder's id, or -1 when the reply has no id.
        return addObject(httpclient, createFolderUrl, emptyFolderJson);
    }
    
    public ResourceBase loadResourceFromSecretId(Long secretId, Path path, String contentType) throws Exception {
        // A null or non-positive id returns null without any request.
        if (secretId == null || secretId < 1)
            return null;
        ResourceMetaBuilder builder = new ResourceMetaBuilder();
        String value;
        String secretFieldName ="";
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        try{
            // Content type decides which field is read and which metadata is set. Password and
            // private key are marked with a content mask and public key is not. Any other type
            // leaves the field name empty.
            if (PASSWORD_MIME_TYPE.equalsIgnoreCase(contentType)) {
                builder.setMeta(BRADARIA_DATA_TYPE, "password");
                builder.setMeta(BRADARIA_CONTENT_MASK, "content");
                secretFieldName = "password";
            } else if (PRIVATE_KEY_MIME_TYPE.equalsIgnoreCase(contentType)) {
                builder.setMeta(BRADARIA_KEY_TYPE, "private");
                builder.setMeta(BRADARIA_CONTENT_MASK, "content");
                secretFieldName = "private-key";
            } else if (PUBLIC_KEY_MIME_TYPE.equalsIgnoreCase(contentType)) {
                builder.setMeta(BRADARIA_KEY_TYPE, "public");
                secretFieldName = "public-key";
            }
            String fetchSecretFieldUrl = this.secretServerUrl + "/api/v1/secrets/" + secretId + "/fields/" + secretFieldName;
            
            Map responseMap = getValue(httpclient, fetchSecretFieldUrl);
            
            // A non-200 status returns null. getResource and listDirectoryResources rely on this
            // to fall back from the public-key field to the private-key field.
            if ((int)responseMap.get(RESPONSE_CODE) != 200)
                return null;
            
            value = (String)responseMap.get(RESPONSE_TEXT);

            //Secret password is returned as a JSON string. 
            //eg. "<Bradaria-content-value>"
            //We parse it here, removing its quotes and escapes, so as 
            //to get the actual value of the Bradaria-content-value field
            if (secretFieldName.equalsIgnoreCase("password"))
                value = (String) new JSONParser().parse(value);
        } finally {
            httpclient.close();
        }
        // The declared length and the stream both come from value.getBytes() with the same default
        // charset, so the two agree.
        builder.setContentLength(value.getBytes().length);
        builder.setMeta(BRADARIA_CONTENT_TYPE, contentType);
        builder.setContentType(contentType);
        ByteArrayInputStream baiStream = new ByteArrayInputStream(value.getBytes());
        // false marks this resource as content, where the directory resources in this class pass
        // true.
        return new ResourceBase(path, StorageUtil.withStream(baiStream, builder.getResourceMeta()),false);
    }
    
    /**
     * No request is made. Any path with a non-null path string is reported as a directory
     * resource.
     */
    public Resource<ResourceMeta> getPath( final Path path ) {
        if (path == null || path.getPath() == null)
            return null;
        return new ResourceBase(path, null, true);
    }
    
    public boolean hasResource( Path path ) throws Exception{
        // hasResource is true only when the lookup finds a secret with an id above 0. Lookup
        // errors are rethrown after the client is closed.
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        Map map = null;
        try{
            map  = getSecretFromPath(httpclient, getSecretServerUrl(), path);
        } catch (Exception e) { e.printStackTrace(); throw e; }
        finally{
            httpclient.close();
        }
        long secretId = (Long)map.get(SECRET_ID);
        if (secretId > 0)
            return true;
        else
            return false;
    }
    
    // get secret id from path
    private Map getSecretFromPath(CloseableHttpClient httpclient, String secretServerUrl, Path path) throws Exception{
        // The defaults mean callers can always unbox SECRET_ID and SECRET_TEMPLATE_ID, even when
        // nothing matches. FOLDER_ID and SECRET_NAME are present only after a match.
        long folderId = INVALID_FOLDER_ID;
        Map<String, Object> map = new HashMap<String, Object>();
            map.put(SECRET_ID, INVALID_SECRET_ID);
            map.put(SECRET_TEMPLATE_ID, -1L);
            // The parent folder is looked up without being created. When it is not found, the
            // secret search below can only match records whose folderId equals that invalid id.
            if (null != path && null != PathUtil.parentPath(path))
                folderId = getFolderId(httpclient, secretServerUrl, PathUtil.parentPath(path));
        String filter = secretServerUrl + "/api/v1/secrets?filter.searchText=%s" + "&take=100";
        // Secrets are searched by name text, reading at most 100 records. A record counts only
        // when its name matches exactly, case included, and its folderId is the parent's id; if
        // several match, the last one wins.
        String formattedFilter = String.format(filter, URLEncoder.encode(path.getName(), "UTF-8" ));
        JSONObject response = getObject(httpclient, formattedFilter);
        JSONArray array = (JSONArray) response.get("records");
        for (Object object: array){
            if ((Long)((JSONObject)object).get("folderId") == folderId 
                    && path.getName().equals(((JSONObject)object).get("name"))){
                long secretId = (Long)((JSONObject)object).get("id");
                map.put(SECRET_ID, secretId);
                map.put(SECRET_TEMPLATE_ID, ((JSONObject)object).get("secretTemplateId"));
                map.put(FOLDER_ID, ((JSONObject)object).get("folderId"));
                map.put(SECRET_NAME, ((JSONObject)object).get("name"));
            }
        }
        return map;
    }
    
    //get secret value from path
    public Resource<ResourceMeta> getResource( Path path ) throws Exception {
        // Reads the secret at a path and turns it into a content resource. The template decides
        // how the content is read, and a path with no secret is returned as a directory resource
        // rather than null.
        Resource<ResourceMeta> resource = null;
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        Map map = null;
        try{
           map  = getSecretFromPath(httpclient, getSecretServerUrl(), path);
        } catch (Exception e) { e.printStackTrace(); throw e; }
        finally{
            httpclient.close();
        }
        long secretId = (Long)map.get(SECRET_ID);
        long secretTemplateId = (Long)map.get(SECRET_TEMPLATE_ID);
        if (secretId > 0)
        {
            // Active directory secrets are read like password secrets, through their password
            // field.
            if (secretTemplateId == Long.parseLong(_passwordTemplateId) || secretTemplateId == Long.parseLong(_activeDirectoryTemplateId)){
                //password
                resource = loadResourceFromSecretId(secretId, path, PASSWORD_MIME_TYPE);
            }
            else if (secretTemplateId == Long.parseLong(_sshKeyTemplateId)) {
                //ssh key
                resource = loadResourceFromSecretId(secretId, path, PUBLIC_KEY_MIME_TYPE);
                // An SSH key secret is read through the public-key field first. If that request is
                // not 200, the private-key field is tried.
                if ( null == resource ){
                    resource = loadResourceFromSecretId(secretId, path, PRIVATE_KEY_MIME_TYPE);
                }
            }
            // A secret whose template matches none of the checked templates yields null.
            return resource;
        }
        else{
            //no secret found at this path, return it as a directory
            return new ResourceBase(path, null, true);
        }
    }
    
    //given directory path, list all resources under it
    public Set<Resource<ResourceMeta>> listDirectoryResources( Path path ) throws Exception {
        // Lists the secrets directly in a folder as content resources. This takes one search plus
        // at least one field request per secret. Secrets of other templates, or whose field reads
        // fail, are left out of the set.
        Set<Resource<ResourceMeta>> listResources = new HashSet<>();
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        try{
            Set<Map<String,Object>> secretList = getSecretsUnderPath(httpclient, getSecretServerUrl(), path);
            for (Map<String, Object> secret: secretList){
                Long secretId = (Long)secret.get(SECRET_ID);
                String secretName = (String)secret.get(SECRET_NAME);
                Resource resource = null;
                // The stored template id is unboxed and compared with each parsed template
                // constant in turn.
                if( (Long)secret.get(SECRET_TEMPLATE_ID) == Long.parseLong(_passwordTemplateId) 
                        || (Long)secret.get(SECRET_TEMPLATE_ID) == Long.parseLong(_activeDirectoryTemplateId)){
                    //password
                    resource = loadResourceFromSecretId(secretId,PathUtil.appendPath(path, secretName),PASSWORD_MIME_TYPE);
                }
                else if((Long)secret.get(SECRET_TEMPLATE_ID) == Long.parseLong(_sshKeyTemplateId)) {
                    //ssh key
                    resource = loadResourceFromSecretId(secretId, PathUtil.appendPath(path, secretName), PUBLIC_KEY_MIME_TYPE);
                    if ( null == resource ) {
                        resource = loadResourceFromSecretId(secretId, PathUtil.appendPath(path, secretName), PRIVATE_KEY_MIME_TYPE);
                    }
                }
                if ( null != resource ){
                    listResources.add(resource);
                }
            }
        } catch (Exception e) { e.printStackTrace(); throw e; }
        finally{
            httpclient.close();
        }
        return listResources;
    }
    
    /**
     * Resolves the folder, then lists the secrets filtered by its id, reading at most 100 records.
     * The loop checks folderId again so that only direct children are kept. When the folder is not
     * found, the query runs with the invalid id.
     */
    public Set<Map<String,Object>> getSecretsUnderPath(CloseableHttpClient httpclient, String secretServerUrl, Path path) throws Exception {
        Set<Map<String,Object>> secretList = new HashSet<>();
        long folderId = getFolderId(httpclient, secretServerUrl, path);
        String searchSecretsUrl = secretServerUrl + "/api/v1/secrets?filter.folderId=" + folderId + "&take=100";
        JSONObject response = getObject(httpclient, searchSecretsUrl);
        JSONArray array = (JSONArray) response.get("records");
        for (Object object: array){
            if ((Long)((JSONObject)object).get("folderId") == folderId){
                long secretId = (Long)((JSONObject)object).get("id");
                Map<String,Object> map = new HashMap<String, Object>();
                map.put(SECRET_ID, secretId);
                map.put(SECRET_TEMPLATE_ID, ((JSONObject)object).get("secretTemplateId"));
                map.put(FOLDER_ID, ((JSONObject)object).get("folderId"));
                map.put(SECRET_NAME, ((JSONObject)object).get("name"));
                secretList.add(map);
            }
        }
        return secretList;
    }
    
    //list all subdirectories of a given path
    public Set<Resource<ResourceMeta>> listDirectorySubdirs( Path path ) throws Exception {
        // Each direct subfolder becomes a directory resource whose path is this path plus the
        // folder name. No further request is made per subfolder.
        Set<Resource<ResourceMeta>> listResources = new HashSet<>();
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        try{
            Set<Map<String,Object>> subfolderList = getFoldersUnderPath(httpclient,this.secretServerUrl,path);
            //for each subfolder, get path, and add to directory resources
            for (Map<String, Object> subfolder: subfolderList){
                String subfolderName = (String)subfolder.get(FOLDER_NAME);
                Path subfolderPath = PathUtil.appendPath(path, subfolderName);
                Resource resource = loadDirectoryFromPath(subfolderPath);
                if (null != resource){
                    listResources.add(resource);
                }
            }
        }catch (Exception e) { e.printStackTrace(); throw e; }
        finally{
            httpclient.close();
        }
        return listResources;
    }
    
    //given path, return resource
    private Resource<ResourceMeta> loadDirectoryFromPath( Path subfolderPath ) {
       // A directory resource has no content or metadata, only its path.
       return new ResourceBase( subfolderPath, null, true );
    }
    
    //given directory path, list all subfolders directly under it
    public Set<Map<String,Object>> getFoldersUnderPath(CloseableHttpClient httpclient, String secretServerUrl, Path path) throws Exception {
        // Lists the folders whose parentFolderId is the resolved folder's id, reading at most 100
        // records. Each is returned as a map of id, parent id, name, path and the record's
        // secretTemplateId.
        Set<Map<String,Object>> subfolderList = new HashSet<>();
        long folderId = getFolderId(httpclient, secretServerUrl, path);
        String searchSecretsUrl = secretServerUrl + "/api/v1/folders?filter.parentFolderId=" + folderId + "&take=100";
        JSONObject response = getObject(httpclient, searchSecretsUrl);
        JSONArray array = (JSONArray) response.get("records");
        for (Object object: array){
            if ((Long)((JSONObject)object).get("parentFolderId") == folderId){
                long id = (Long)((JSONObject)object).get("id");
                Map<String,Object> map = new HashMap<String, Object>();
                map.put(FOLDER_ID, id);
                map.put(FOLDER_TYPE_ID, ((JSONObject)object).get("secretTemplateId"));
                map.put(PARENT_FOLDER_ID, ((JSONObject)object).get("parentFolderId"));
                map.put(FOLDER_NAME, ((JSONObject)object).get("folderName"));
                map.put(FOLDER_PATH, ((JSONObject)object).get("folderPath"));
                subfolderList.add(map);
            }
        }
        return subfolderList;
    }
    
    /**
     * Returns false when no secret is found at the path. Unlike create and update, errors here are
     * printed and reported as false rather than thrown.
     */
    public boolean deleteResource( Path path ) throws Exception {
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        try{
            Map map  = getSecretFromPath(httpclient, getSecretServerUrl(), path);
            long secretId = (Long)map.get(SECRET_ID);
            if (secretId < 1)
                return false;
            // The whole secret is deleted by its id.
            String deleteSecretUrl = getSecretServerUrl() + "/api/v1/secrets/" + secretId;
            return deleteValue(httpclient, deleteSecretUrl);
        } catch (Exception e) { 
            e.printStackTrace(); 
            return false;
        }
        finally{
            httpclient.close();
        }
    }

    /**
     * DELETE with the bearer token. The body is drained, and only status 200 counts as success.
     */
    private boolean deleteValue(CloseableHttpClient httpclient, String url)throws Exception {
        HttpDelete httpDelete = new HttpDelete( url );
        httpDelete.setHeader("Authorization", "Bearer "+fetchAuthToken());
        CloseableHttpResponse response = httpclient.execute( httpDelete );
        try{
            EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() != 200)
                return false;
            else
                return true;
        } finally {
            response.close();
        }
    }

    /**
     * Returns the existing id when nothing is found at the path (any value below 1), the same id
     * after an in-place update, or a new id when the secret had to be recreated.
     */
    public long updateResource( Path path, ResourceMeta resourceMeta ) throws Exception{
        CloseableHttpClient httpclient = createAcceptSelfSignedCertificateClient();
        long secretId = INVALID_SECRET_ID;
        try{
            Map map  = getSecretFromPath(httpclient, getSecretServerUrl(), path);
            secretId = (Long)map.get(SECRET_ID);
            long existingTemplateId = (Long)map.get(SECRET_TEMPLATE_ID);
            if (secretId < 1)
                return secretId;
            boolean isTemplateChanged = false;
            // Key content types map to the SSH template and everything else maps to the password
            // template. For example, password content written over an SSH key secret counts as a
            // template change.
            long newTemplateId = getTemplateIdFromContentType(resourceMeta.getContentType());
            if (existingTemplateId != newTemplateId){
                isTemplateChanged = true;
            }
            boolean activeDirectoryScenario = false;
            // Password content over an active directory secret is the one template change handled
            // in place, so the active directory secret is kept.
            if (existingTemplateId == Long.parseLong(_activeDirectoryTemplateId) && newTemplateId == Long.parseLong(_passwordTemplateId)){
                activeDirectoryScenario = true;
            }
            if (isTemplateChanged) {
                //we need to change the user password in this case
                if (activeDirectoryScenario){
                    JSONObject jsonObject= new JSONObject();
                    ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
                    resourceMeta.writeContent(baoStream);
                    String data = baoStream.toString("UTF-8");
                    // The field endpoint takes a body of the form {"value": text}. Only the
                    // password field is changed, and the PUT's result is not examined.
                    jsonObject.put("value", data);
                    updateSecretField(httpclient, getSecretServerUrl(), jsonObject, secretId, "password");
                    return secretId;
                }
                else{
                    // Creation runs before deletion, so if createResource throws, the old secret
                    // is never removed. createResource opens and closes its own client.
                    long newSecretId = createResource(path, resourceMeta);
                    // deleteResourceUsingSecretId closes the client it is given, so httpclient
                    // must not be used again after this call.
                    deleteResourceUsingSecretId(httpclient, getSecretServerUrl(), secretId);
                    secretId = newSecretId;
                    return secretId;
                }
            }
            else {
                JSONObject secret = null;
                if (PASSWORD_MIME_TYPE.equalsIgnoreCase(resourceMeta.getContentType())) {
                    // For a password of the same template, the whole secret is rebuilt from a
                    // fresh stub, which also ensures the folder chain exists. The existing id is
                    // set on it so the PUT replaces that secret.
                    secret = createPassword(httpclient, getSecretServerUrl(), path, resourceMeta);
                    secret.put("id", secretId);
                    if(updateSecret(httpclient, getSecretServerUrl(), secret, secretId))
                        return secretId;
                }
                else if (PRIVATE_KEY_MIME_TYPE.equalsIgnoreCase(resourceMeta.getContentType())) {
                    if (updatePrivateKey(httpclient, getSecretServerUrl(), path, resourceMeta, secretId))
                        return secretId;
                }
                else if (PUBLIC_KEY_MIME_TYPE.equalsIgnoreCase(resourceMeta.getContentType())) {
                    if (updatePublicKey(httpclient, getSecretServerUrl(), path, resourceMeta, secretId))
                        return secretId;
                }
            }
        } catch (Exception e) { e.printStackTrace(); throw e; }
        finally{
            httpclient.close();
        }
        // Reached when an update method returns false, and then the existing id is returned as
        // well.
        return secretId;
    }
    
    private boolean updateSecret(CloseableHttpClient httpclient, String secretServerUrl, JSONObject secret, long secretId) throws Exception{
        secretServerUrl = secretServerUrl + "/api/v1/secrets/" + secretId;
        return updateObject(httpclient, secretServerUrl, secret);
    }
    
    private boolean updateSecretField(CloseableHttpClient httpclient, String secretServerUrl, JSONObject secret, long secretId, String fieldName) throws Exception{
        secretServerUrl = secretServerUrl + "/api/v1/secrets/" + secretId + "/fields/" + fieldName;
        return updateObject(httpclient, secretServerUrl, secret);
    }
    
    /**
     * PRIVATE_KEY_MIME_TYPE or PUBLIC_KEY_MIME_TYPE, ignoring case, gives the SSH key template id,
     * and every other content type gives the password template id. A null contentType throws here.
     */
    private long getTemplateIdFromContentType(String contentType){
        String templateId = _passwordTemplateId;
        if (contentType.equalsIgnoreCase(PRIVATE_KEY_MIME_TYPE)
                || contentType.equalsIgnoreCase(PUBLIC_KEY_MIME_TYPE)){
            templateId = _sshKeyTemplateId;
        }
        return Long.parseLong(templateId);
    }
    
    private boolean updatePrivateKey(CloseableHttpClient httpclient, String secretServerUrl, Path path, ResourceMeta resourceMeta, long secretId)throws Exception{
        JSONObject sshKeyJson = createSSHKeyRequest(httpclient, secretServerUrl, path);
        sshKeyJson.put("id", secretId);
        // Because of the short-circuit &&, the key is uploaded only after the secret PUT has
        // returned 200.
        if  ( updateSecret(httpclient, secretServerUrl, sshKeyJson, secretId)
                && uploadFile(httpclient, secretServerUrl, secretId, "private-key", path, resourceMeta))
            return true;
        return false;
    }

    private boolean updatePublicKey(CloseableHttpClient httpclient, String secretServerUrl, Path path, ResourceMeta resourceMeta, long secretId)throws Exception{
        JSONObject sshKeyJson = createSSHKeyRequest(httpclient, secretServerUrl, path);
        sshKeyJson.put("id", secretId);
        // Same order as updatePrivateKey, writing the public-key field.
        if  ( updateSecret(httpclient, secretServerUrl, sshKeyJson, secretId)
           && uploadFile(httpclient, secretServerUrl, secretId, "public-key", path, resourceMeta))
            return true;
        return false;
    }
    
    /**
     * Exceptions are printed and turned into false. The client passed in is closed in finally on
     * every path, including the early return.
     */
    private boolean deleteResourceUsingSecretId(CloseableHttpClient httpclient, String secretServerUrl, long secretId) throws IOException {
        try{
            if (secretId < 1)
                return false;
            String deleteSecretUrl = secretServerUrl + "/api/v1/secrets/" + secretId;
            return deleteValue(httpclient, deleteSecretUrl);
        }catch (Exception e) { 
            e.printStackTrace(); 
            return false;
        }finally{
            httpclient.close();
        }
    }

    public AuthToken getAuthToken(){
        return this.authToken;
    }

    public String getSecretServerUrl(){
        return this.secretServerUrl;
    }


    /**
     * Every public operation builds its client here and closes it when done.
     */
    private CloseableHttpClient createAcceptSelfSignedCertificateClient() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        // use the TrustSelfSignedStrategy to allow Self Signed Certificates
        if(!getAuthToken().isAllowSelfSignedCert()){
            return HttpClients.createDefault();
        }

        // Certificates that are self-signed are accepted in addition to those the default trust
        // store accepts.
        SSLContext sslContext = SSLContextBuilder
                .create()
                .loadTrustMaterial(new TrustSelfSignedStrategy())
                .build();

        // hostname verification is disabled as well when self signed certificates are allowed
        HostnameVerifier allowAllHosts = new NoopHostnameVerifier();

        // create an SSL Socket Factory to use the SSLContext with the trust self signed certificate strategy
        // and allow all hosts verifier.
        SSLConnectionSocketFactory connectionFactory = new SSLConnectionSocketFactory(sslContext, allowAllHosts);

        // finally create the HttpClient using HttpClient factory methods and assign the ssl socket factory
        return HttpClients
                .custom()
                .setSSLSocketFactory(connectionFactory)
                .build();
    }
}

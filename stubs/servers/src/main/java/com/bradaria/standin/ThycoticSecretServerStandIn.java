// Stand-in for a Thycotic Secret Server (not the real product): an HTTPS server on loopback that keeps
// folders and secrets in memory and answers the REST calls that the thycotic-storage plugin makes:
// oauth2 tokens, folder and secret search, stubs, create, update, delete, text fields and file uploads.
package com.bradaria.standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Strips any path prefix before /api/v1/ or /oauth2/token. It answers a form logon with a bearer
 * token when the username and password match, and sends 401 for any other call that lacks a live
 * token. The rest is routed by path segment count: four segments search or create folders or
 * secrets, and a fifth segment of stub gives a blank folder or a secret built from one of three
 * fixed templates. A secret id is read, replaced by name and items, deleted, or has one field read
 * or written by slug. Folders and secrets share one id counter, and each folder path is its
 * parent's path, a backslash and its name. Search matches a case-insensitive name substring and an
 * optional parent id, and drops items from each record.
 */
@SuppressWarnings("unchecked")
public class ThycoticSecretServerStandIn extends StandInServer {
    /** Secret templates: id to fields, each {field name, slug, is a file}. */
    private static final Map<Long, String[][]> TEMPLATES = Map.of(
            2L, new String[][] {{"Resource", "resource", ""}, {"Password", "password", ""}, {"Notes", "notes", ""}},
            6026L, new String[][] {{"Private Key", "private-key", "file"}, {"Public Key", "public-key", "file"},
                    {"Notes", "notes", ""}},
            6001L, new String[][] {{"Domain", "domain", ""}, {"Username", "username", ""},
                    {"Password", "password", ""}, {"Notes", "notes", ""}});

    private final String username;
    private final String password;
    private final long tokenSeconds;
    private final Map<Long, JSONObject> folders = new LinkedHashMap<>();
    private final Map<Long, JSONObject> secrets = new LinkedHashMap<>();
    private long nextId = 1;

    public ThycoticSecretServerStandIn(int port, String username, String password, long tokenSeconds) throws IOException {
        super(port, tokenSeconds);
        this.username = username;
        this.password = password;
        this.tokenSeconds = tokenSeconds;
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        String method = exchange.getRequestMethod();
        path = path.replaceFirst("^.*?(?=/api/v1/|/oauth2/token)", "");
        if (path.equals("/oauth2/token") && method.equals("POST")) {
            Map<String, String> form = decodeForm(body);
            if (!username.equals(form.get("username")) || !password.equals(form.get("password"))) {
                reply(exchange, 400, json("error", "invalid_grant"));
                return;
            }
            JSONObject token = json("access_token", issueToken());
            token.put("token_type", "bearer");
            token.put("expires_in", tokenSeconds);
            reply(exchange, 200, token);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !validToken(authorization.replaceFirst("^Bearer ", ""))) {
            reply(exchange, 401, json("message", "Authentication failed or is required"));
            return;
        }
        String[] parts = path.split("/");  // "", api, v1, folders|secrets, id|stub, fields, slug
        boolean folder = parts.length > 3 && parts[3].equals("folders");
        Map<Long, JSONObject> store = folder ? folders : secrets;
        if (parts.length == 4 && method.equals("GET")) {
            reply(exchange, 200, search(store, query));
        } else if (parts.length == 4 && method.equals("POST")) {
            JSONObject object = (JSONObject) JSONValue.parse(body);
            String problem = folder ? addFolder(object) : addSecret(object);
            reply(exchange, problem == null ? 200 : 400, problem == null ? object : json("message", problem));
        } else if (parts.length == 5 && parts[4].equals("stub")) {
            reply(exchange, 200, folder ? stubFolder() : stubSecret(query));
        } else if (!folder && parts.length >= 5 && secrets.containsKey(Long.parseLong(parts[4]))) {
            long id = Long.parseLong(parts[4]);
            if (parts.length == 7) {
                serveField(exchange, method, secrets.get(id), parts[6], body);
            } else if (method.equals("PUT")) {
                JSONObject update = (JSONObject) JSONValue.parse(body);
                secrets.get(id).put("name", update.get("name"));
                secrets.get(id).put("items", update.get("items"));
                reply(exchange, 200, secrets.get(id));
            } else if (method.equals("DELETE")) {
                secrets.remove(id);
                JSONObject deleted = json("objectType", "Secret");
                deleted.put("id", id);
                reply(exchange, 200, deleted);
            } else {
                reply(exchange, 200, secrets.get(id));
            }
        } else {
            reply(exchange, 404, json("message", "No such resource: " + method + " " + path));
        }
    }

    /** Records whose name holds filter.searchText and whose parent is filter.parentFolderId / filter.folderId. */
    private JSONObject search(Map<Long, JSONObject> store, Map<String, String> query) {
        String text = query.getOrDefault("filter.searchText", "").toLowerCase();
        String parentKey = store == folders ? "parentFolderId" : "folderId";
        String parent = query.get("filter." + parentKey);
        JSONArray records = new JSONArray();
        for (JSONObject object : store.values()) {
            String name = (String) object.get(store == folders ? "folderName" : "name");
            if (name.toLowerCase().contains(text) && (parent == null || parent.equals(String.valueOf(object.get(parentKey))))) {
                JSONObject record = new JSONObject(object);
                record.remove("items");
                records.add(record);
            }
        }
        JSONObject result = json("total", records.size());
        result.put("records", records);
        return result;
    }

    private JSONObject stubFolder() {
        JSONObject stub = json("folderName", "");
        stub.put("parentFolderId", -1L);
        stub.put("folderTypeId", 1L);
        return stub;
    }

    private Object stubSecret(Map<String, String> query) {
        long templateId = Long.parseLong(query.getOrDefault("filter.secrettemplateid", "0"));
        if (!TEMPLATES.containsKey(templateId)) {
            return json("message", "Unknown secret template " + templateId);
        }
        JSONArray items = new JSONArray();
        for (String[] field : TEMPLATES.get(templateId)) {
            JSONObject item = json("fieldName", field[0]);
            item.put("slug", field[1]);
            item.put("isFile", !field[2].isEmpty());
            item.put("itemValue", "");
            items.add(item);
        }
        JSONObject stub = json("name", "");
        stub.put("secretTemplateId", templateId);
        stub.put("folderId", Long.parseLong(query.getOrDefault("filter.folderId", "-1")));
        stub.put("items", items);
        return stub;
    }

    private String addFolder(JSONObject folder) {
        long parentId = ((Number) folder.get("parentFolderId")).longValue();
        String name = (String) folder.get("folderName");
        if (name == null || name.isEmpty() || (parentId != -1 && !folders.containsKey(parentId))) {
            return "A folder needs a name and an existing parent";
        }
        String parentPath = parentId == -1 ? "" : (String) folders.get(parentId).get("folderPath");
        folder.put("id", nextId);
        folder.put("parentFolderId", parentId);
        folder.put("folderPath", parentPath + "\\" + name);
        folders.put(nextId++, folder);
        return null;
    }

    private String addSecret(JSONObject secret) {
        long folderId = ((Number) secret.get("folderId")).longValue();
        String name = (String) secret.get("name");
        if (name == null || name.isEmpty() || (folderId != -1 && !folders.containsKey(folderId))
                || !(secret.get("items") instanceof JSONArray)) {
            return "A secret needs a name, its template's items and an existing folder";
        }
        secret.put("id", nextId);
        secret.put("folderId", folderId);
        secrets.put(nextId++, secret);
        return null;
    }

    /** A text field is read as a JSON string and written from {value}; a file field from {fileName, fileAttachment}. */
    private void serveField(HttpExchange exchange, String method, JSONObject secret, String slug, String body)
            throws IOException {
        JSONObject item = null;
        for (Object candidate : (JSONArray) secret.get("items")) {
            if (slug.equalsIgnoreCase((String) ((JSONObject) candidate).get("slug"))) {
                item = (JSONObject) candidate;
            }
        }
        boolean isFile = item != null && Boolean.TRUE.equals(item.get("isFile"));
        if (item == null) {
            reply(exchange, 404, json("message", "No field " + slug));
        } else if (method.equals("GET") && isFile) {
            String attachment = (String) item.get("fileAttachment");
            reply(exchange, attachment == null ? 404 : 200,
                    attachment == null ? json("message", "No file attached") : Base64.getDecoder().decode(attachment));
        } else if (method.equals("GET")) {
            reply(exchange, 200, JSONValue.toJSONString(item.get("itemValue")));
        } else {
            JSONObject value = (JSONObject) JSONValue.parse(body);
            String key = isFile ? "fileAttachment" : "value";
            if (value.get(key) == null) {
                reply(exchange, 400, json("message", "The field " + slug + " needs " + key));
                return;
            }
            item.put(isFile ? "fileAttachment" : "itemValue", value.get(key));
            item.put("filename", value.get("fileName"));
            JSONObject answer = new JSONObject(item);
            answer.remove("fileAttachment");
            reply(exchange, 200, answer);
        }
    }

    /** Arguments: port username password [token lifetime in seconds, 1200 if left out]. */
    public static void main(String[] args) throws IOException {
        ThycoticSecretServerStandIn server = new ThycoticSecretServerStandIn(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? Long.parseLong(args[3]) : 1200);
        System.out.println("Thycotic Secret Server stand-in at https://127.0.0.1:" + server.getPort());
    }
}

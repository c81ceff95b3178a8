// Stand-in for a CyberArk Password Vault and its AIM credential provider web service (not the real
// products): an HTTPS server on loopback that keeps safes and accounts in memory and answers the calls
// that the cyberark-storage plugin makes: logon, safes, account search and creation, and secret retrieval.
package com.bradaria.standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public class CyberArkVaultStandIn extends StandInServer {
    private static final String API = "/PasswordVault/API/";

    private final String username;
    private final String password;
    private final String appId;
    private final String webService;
    /** Safe name to its accounts by name; each account keeps its secret beside the fields the vault lists. */
    private final Map<String, Map<String, JSONObject>> safes = new LinkedHashMap<>();
    private int nextId = 1;

    public CyberArkVaultStandIn(int port, String username, String password, String appId, String webService,
                                long tokenSeconds, String... safeNames) throws IOException {
        super(port, tokenSeconds);
        this.username = username;
        this.password = password;
        this.appId = appId;
        this.webService = webService;
        for (String safe : safeNames) {
            safes.put(safe, new LinkedHashMap<>());
        }
    }

    /** Adds an account as the vault's own API does; returns the problem, or null when it was added. */
    public synchronized String addAccount(JSONObject account) {
        Map<String, JSONObject> safe = safes.get(account.get("safeName"));
        Object name = account.get("name");
        if (safe == null) {
            return "Safe " + account.get("safeName") + " was not found";
        } else if (name == null || account.get("secret") == null || safe.containsKey(name)) {
            return "An account needs a name not yet in the safe and a secret";
        }
        account.put("id", (nextId++) + "_" + safe.size());
        account.put("secretManagement", json("automaticManagementEnabled", false));
        safe.put((String) name, account);
        return null;
    }

    @Override
    protected void serve(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        String method = exchange.getRequestMethod();
        if (path.equals("/" + webService + "/api/Accounts") && method.equals("GET")) {
            Map<String, JSONObject> safe = safes.get(query.get("Safe"));
            JSONObject account = safe == null ? null : safe.get(query.get("Object"));
            // Only the AppID is checked before a secret is handed out, unlike the real CyberArk
            // credential provider, which can also require the application's configured
            // authentication, such as allowed machines or a client certificate.
            if (!appId.equals(query.get("AppID")) || account == null) {
                reply(exchange, appId.equals(query.get("AppID")) ? 404 : 403,
                        json("ErrorMsg", "No account " + query.get("Object") + " in safe " + query.get("Safe")
                                + " for application " + query.get("AppID")));
                return;
            }
            JSONObject secret = json("Content", account.get("secret"));
            secret.put("UserName", account.get("userName"));
            secret.put("Address", account.get("address"));
            reply(exchange, 200, secret);
        } else if (path.equals(API + "auth/Cyberark/Logon") && method.equals("POST")) {
            JSONObject logon = (JSONObject) JSONValue.parse(body);
            boolean valid = username.equals(logon.get("username")) && password.equals(logon.get("password"));
            reply(exchange, valid ? 200 : 403,
                    valid ? JSONValue.toJSONString(issueToken()) : json("ErrorMessage", "Authentication failure"));
        } else if (!validToken(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, json("ErrorMessage", "The session token is missing, invalid or expired"));
        } else if (path.equals(API + "Safes") && method.equals("GET")) {
            JSONArray list = new JSONArray();
            for (String name : safes.keySet()) {
                JSONObject safe = json("safeName", name);
                safe.put("safeUrlId", name);
                safe.put("location", "\\");
                list.add(safe);
            }
            reply(exchange, 200, listing(list));
        } else if (path.equals(API + "Accounts") && method.equals("GET")) {
            String safeName = query.getOrDefault("filter", "").replaceFirst("^safeName eq ", "");
            if (!safes.containsKey(safeName)) {
                reply(exchange, 404, json("ErrorMessage", "Safe " + safeName + " was not found"));
                return;
            }
            JSONArray list = new JSONArray();
            for (JSONObject account : safes.get(safeName).values()) {
                JSONObject listed = new JSONObject(account);
                listed.remove("secret");
                list.add(listed);
            }
            reply(exchange, 200, listing(list));
        } else if (path.equals(API + "Accounts") && method.equals("POST")) {
            JSONObject account = (JSONObject) JSONValue.parse(body);
            String problem = addAccount(account);
            JSONObject created = new JSONObject(account);
            created.remove("secret");
            reply(exchange, problem == null ? 201 : 400, problem == null ? created : json("ErrorMessage", problem));
        } else {
            reply(exchange, 404, json("ErrorMessage", "No such resource: " + method + " " + path));
        }
    }

    private static JSONObject listing(JSONArray list) {
        JSONObject result = json("value", list);
        result.put("count", list.size());
        return result;
    }

    /**
     * Arguments: port user password appId webService certificateFile safes [userSafe userObject] [tokenSeconds].
     * safes is a comma-separated list; the vault user's own account is kept as userObject in userSafe.
     */
    public static void main(String[] args) throws IOException {
        CyberArkVaultStandIn server = new CyberArkVaultStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3],
                args[4], args.length > 9 ? Long.parseLong(args[9]) : 1200, args[6].split(","));
        Files.writeString(Paths.get(args[5]), server.getCertificatePem());
        if (args.length > 8) {
            JSONObject own = json("safeName", args[7]);
            own.put("name", args[8]);
            own.put("userName", args[1]);
            own.put("secret", args[2]);
            server.addAccount(own);
        }
        System.out.println("CyberArk vault stand-in at https://127.0.0.1:" + server.getPort() + ", certificate in " + args[5]);
    }
}

/*
 * Serves login credentials straight from the plugin config as a username-password pair, and
 * refuses a config that lacks either value.
 */
package com.bradaria.storage.plugin.cyberark

import groovy.transform.CompileStatic

@CompileStatic
public class LocalPasswordVaultCredentialsRetriever implements PasswordVaultCredentialsRetriever {

    private PluginConfig config

    public LocalPasswordVaultCredentialsRetriever(PluginConfig config) {
        this.config = config
    }

    public Tuple2<String, String> getCredentials(){
        return new Tuple2<String, String>(config.username, config.password)
    }

    public void validateCredentials(){
        // Groovy truth treats both null and an empty string as false, so either one counts as
        // unset.
        if (!config.username || !config.password) {
            throw new RuntimeException("Both the login and password must be set")
        }
    }
}

/*
 * Contract for sources that supply a username-password pair and check it first.
 */
package com.bradaria.storage.plugin.cyberark

public interface PasswordVaultCredentialsRetriever {
    public Tuple2<String, String> getCredentials ()
    public void validateCredentials ()
}

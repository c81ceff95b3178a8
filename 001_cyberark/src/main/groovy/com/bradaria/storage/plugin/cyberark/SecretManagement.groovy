/*
 * Plain holder that Gson fills from the matching JSON object's keys, with each field named by its
 * SerializedName annotation; keys absent from the JSON stay null.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class SecretManagement{
    @SerializedName("automaticManagementEnabled")
    public Boolean automaticManagementEnabled
    @SerializedName("manualManagementReason")
    public String manualManagementReason
    @SerializedName("status")
    public String status
    /**
     * Boxed Integer keeps missing times null; numbers beyond 32-bit range would fail to parse.
     */
    @SerializedName("lastModifiedTime")
    public Integer lastModifiedTime
    @SerializedName("lastReconciledTime")
    public Integer lastReconciledTime
    @SerializedName("lastVerifiedTime")
    public Integer lastVerifiedTime
}

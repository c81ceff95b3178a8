/*
 * Gson binds the JSON keys "Location" and "OwnerName" to these two string fields.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class PlatformAccountProperties{

    @SerializedName(value = "Location")
    String location

    @SerializedName(value = "OwnerName")
    String ownerName
}

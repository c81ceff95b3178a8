/*
 * Gson binds a safe's JSON record to public string fields with matching keys: its URL id, name,
 * description and location.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class Safe{

    @SerializedName(value = "safeUrlId")
    public String safeUrlId

    @SerializedName(value = "safeName")
    public String safeName

    @SerializedName(value = "description")
    public String description

    @SerializedName(value = "location")
    public String location
}

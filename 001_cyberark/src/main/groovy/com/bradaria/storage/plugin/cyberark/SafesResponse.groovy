/*
 * Gson maps the JSON "value" array to safes and "count" to total.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class SafesResponse{
    @SerializedName(value = "value")
    public List<Safe> safes
    @SerializedName(value = "count")
    public Integer total
}

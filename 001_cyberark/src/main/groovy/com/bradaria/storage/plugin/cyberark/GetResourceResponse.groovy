/*
 * Gson fills accounts from a JSON reply's "value" array and count from its "count" field.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class GetResourceResponse{

    @SerializedName(value = "value")
    List<AccountObject> accounts

    @SerializedName(value = "count")
    Integer count
}

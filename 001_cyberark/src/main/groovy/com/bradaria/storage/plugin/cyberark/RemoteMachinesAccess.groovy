/*
 * Gson maps a JSON remote-machine list, kept as one string, and a flag for whether access is
 * restricted to those machines.
 */
package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class RemoteMachinesAccess{
    @SerializedName(value = "remoteMachines")
    public String remoteMachines
    @SerializedName(value = "accessRestrictedToRemoteMachines")
    public Boolean accessRestrictedToRemoteMachines
}

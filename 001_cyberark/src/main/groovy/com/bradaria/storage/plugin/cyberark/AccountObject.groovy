package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class AccountObject{
    @SerializedName(value = "name")
    public String name
    @SerializedName(value = "secretManagement")
    public SecretManagement secretManagement
    @SerializedName(value = "platformAccountProperties")
    public PlatformAccountProperties platformAccountProperties
    @SerializedName(value = "remoteMachinesAccess")
    public RemoteMachinesAccess remoteMachinesAccess
}

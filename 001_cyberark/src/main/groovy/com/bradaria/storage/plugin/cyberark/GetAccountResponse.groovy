package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class GetAccountResponse{
    @SerializedName(value = "Content")
    public String content
    @SerializedName(value = "UserName")
    public String userName
}

package com.bradaria.storage.plugin.cyberark

import com.google.gson.annotations.SerializedName

public class CreateResponse{
    @SerializedName(value = "name")
    public String name
    @SerializedName(value = "secret")
    public String secret
    @SerializedName(value = "secretType")
    public String secretType
    @SerializedName(value = "platformId")
    public String platformId
    @SerializedName(value = "safeName")
    public String safeName
    @SerializedName(value = "address")
    public String address
    @SerializedName(value = "userName")
    public String userName
}

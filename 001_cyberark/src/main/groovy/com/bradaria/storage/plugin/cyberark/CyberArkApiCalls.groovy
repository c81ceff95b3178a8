package com.bradaria.storage.plugin.cyberark

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The Password Vault REST API, relative to passwordVaultUrl.
 */
public interface CyberArkApiCalls {
    @GET("PasswordVault/API/Safes")
    Call<SafesResponse> getSafes()

    @GET("PasswordVault/API/Accounts")
    Call<GetResourceResponse> getResourcesForSafe(@Query("filter") String filter)

    @POST("PasswordVault/API/Accounts")
    Call<AccountObject> createAccount(@Body CreateResponse account)
}

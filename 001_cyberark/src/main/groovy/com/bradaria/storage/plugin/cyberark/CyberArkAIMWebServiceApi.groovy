package com.bradaria.storage.plugin.cyberark

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The AIM credential provider web service, relative to adjustedCredentialProviderUrl.
 */
public interface CyberArkAIMWebServiceApi {
    @GET("{webService}/api/Accounts")
    Call<GetAccountResponse> getAccount(@Path("webService") String webService, @Query("AppID") String appId,
                                        @Query("Safe") String safe, @Query("Object") String object)
}

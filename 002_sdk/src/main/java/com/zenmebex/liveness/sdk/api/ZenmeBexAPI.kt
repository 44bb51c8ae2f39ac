/*
 * Describes the HTTP endpoints of a remote analysis service as a Retrofit interface, covering
 * authorization, folder creation and deletion, media upload and analysis lookup. The Factory
 * builds the only implementation shown here, pairing an OkHttp client with Gson for JSON bodies.
 * The token returned by auth is passed back as the X-Forensic-Access-Token header on every other
 * call. Each method returns an unexecuted Call, which the caller must execute or enqueue.
 */
package com.zenmebex.liveness.sdk.api

import com.zenmebex.liveness.sdk.api.model.AddFolderResponse
import com.zenmebex.liveness.sdk.api.model.AnalysesRequest
import com.zenmebex.liveness.sdk.api.model.AnalysesResponse
import com.zenmebex.liveness.sdk.api.model.AuthRequest
import com.zenmebex.liveness.sdk.api.model.AuthResponse
import com.zenmebex.liveness.sdk.api.model.FoldersResponse
import com.zenmebex.liveness.sdk.api.model.Media
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

internal interface ZenmeBexAPI {

    companion object Factory {
        fun create(baseUrl: String): ZenmeBexAPI {
            // Connecting, reading and writing may each take up to 90 seconds before the call fails
            // with a timeout IOException.
            val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()

            // Retrofit builds a runtime proxy that turns each annotated method below into a
            // request.
            return retrofit.create(ZenmeBexAPI::class.java)
        }
    }

    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    @POST("api/authorize/auth")
    fun auth(@Body body: AuthRequest)
            : Call<AuthResponse>

    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    @GET("/api/folders/{folder_id}/analyses")
    fun getAnalyzesForFolder(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folderId: String
    ): Call<List<AnalysesResponse>>

    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    @GET("/api/analyses/{analyse_id}")
    fun getAnalysis(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("analyse_id") analyseId: String
    ): Call<AnalysesResponse>

    /**
     * The payload is sent as a single form-data part named payload, with the content type taken
     * from the given RequestBody.
     */
    @Multipart
    @POST("/api/folders")
    fun addFolder(
        @Header("X-Forensic-Access-Token") token: String,
        @Part("payload") payload: RequestBody
    ): Call<AddFolderResponse>

    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    @DELETE("/api/folders/{folder_id}")
    fun deleteFolder(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folderId: String
    ): Call<Unit>

    @Headers("Content-Type: application/json", "Cache-Control: no-cache")
    @POST("/api/folders/{folder_id}/analyses")
    fun addFolderAnalyzes(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folderId: String,
        @Body body: AnalysesRequest
    ): Call<List<AnalysesResponse>>

    /**
     * media is an unnamed MultipartBody.Part, so the part's own headers must carry its form-data
     * name.
     */
    @Multipart
    @POST("/api/folders")
    fun uploadMediaToNewFolder(
        @Header("X-Forensic-Access-Token") token: String,
        @Part media: MultipartBody.Part,
        @Part("payload") payload: RequestBody
    ): Call<FoldersResponse>

    /**
     * This works like uploadMediaToNewFolder but targets an existing folder by its id, and the
     * server answers with the list of stored Media.
     */
    @Multipart
    @POST("/api/folders/{folder_id}/media")
    fun uploadMediaToFolderWithSpecificId(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folderId: String,
        @Part media: MultipartBody.Part,
        @Part("payload") payload: RequestBody
    ): Call<List<Media>>
}

/*
 * Declares the Retrofit contract for the liveness backend and a factory that builds it.
 * Factory.create turns a base URL into a proxy whose methods return coroutine Deferreds wrapping
 * Response, so HTTP error statuses arrive as unsuccessful responses the caller must check, while
 * transport failures surface when the Deferred is awaited. Apart from auth, every call sends an
 * access token in the X-Forensic-Access-Token header. Folder-scoped calls take a folder_id in the
 * path, such as the one AddFolderResponse carries.
 */
package com.zenmebex.liveness.sdk.network.interfaces

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.zenmebex.liveness.sdk.network.models.analyses.AddAnalysesRequest
import com.zenmebex.liveness.sdk.network.models.analyses.AddFolderResponse
import com.zenmebex.liveness.sdk.network.models.analyses.AnalysesResponse
import com.zenmebex.liveness.sdk.network.models.auth.AuthRequest
import com.zenmebex.liveness.sdk.network.models.auth.AuthResponse
import com.zenmebex.liveness.sdk.network.models.folders.FoldersResponse
import com.zenmebex.liveness.sdk.network.models.folders.MediaResponse
import com.zenmebex.liveness.sdk.network.models.media.Tags
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

interface IZenmeBexAPI {

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    /**
     * The path has no leading slash, so it resolves under the base URL's path; the other endpoints
     * start with a slash and resolve from the host root instead.
     */
    @POST("api/authorize/auth")
    fun auth(@Body body: AuthRequest): Deferred<Response<AuthResponse>>


    @Multipart
    @POST("/api/folders")
    @Deprecated("", replaceWith = ReplaceWith("uploadMedia(token, video1, payload)"))
    fun uploadVideo(
        @Header("X-Forensic-Access-Token") token: String,
        @Part video1: MultipartBody.Part,
        @Part("payload") payload: RequestBody
    ): Deferred<Response<FoldersResponse>>

    @Multipart
    @POST("/api/folders")
    fun uploadMedia(
        @Header("X-Forensic-Access-Token") token: String,
        @Part media1: MultipartBody.Part,
        @Part("payload") payload: RequestBody
    ): Deferred<Response<FoldersResponse>>

    /**
     * Unlike its replacement, this sends no payload part.
     */
    @Multipart
    @POST("/api/folders/{folder_id}/media")
    @Deprecated("", replaceWith = ReplaceWith("uploadMediaWithFolderId(token, folder_id, video1)"))
    fun uploadVideoWithFolderId(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folder_id: String,
        @Part video1: MultipartBody.Part): Deferred<Response<List<MediaResponse>>>

    @Multipart
    @POST("/api/folders/{folder_id}/media")
    fun uploadMediaWithFolderId(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folder_id: String,
        @Part media1: MultipartBody.Part,
        @Part("payload") payload: RequestBody): Deferred<Response<List<MediaResponse>>>

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    @PATCH("/api/media/{media_id}")
    fun updateMedia(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("media_id") media_id: String,
        @Body body: Tags): Deferred<Response<MediaResponse>>

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    @GET("/api/folders/{folder_id}/analyses")
    fun listFolderAnalyses(@Header("X-Forensic-Access-Token") token: String,
                      @Path("folder_id") folder_id: String
    ): Deferred<Response<List<AnalysesResponse>>>

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    /**
     * Sends the requested analyses for one folder as JSON and parses the reply as a list of
     * AnalysesResponse.
     */
    @POST("/api/folders/{folder_id}/analyses")
    fun addFolderAnalyses(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folder_id: String,
        @Body body: AddAnalysesRequest
    ): Deferred<Response<List<AnalysesResponse>>>

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    /**
     * Fetches one analysis by id, for example to poll its state after addFolderAnalyses.
     */
    @GET("/api/analyses/{analyse_id}")
    fun listAnalyseId(@Header("X-Forensic-Access-Token") token: String,
                      @Path("analyse_id") analyse_id: String
    ): Deferred<Response<AnalysesResponse>>

    /**
     * Same endpoint as uploadMedia but with only the payload part, so no media is sent; the JSON
     * reply is read for folder_id.
     */
    @Multipart
    @POST("/api/folders")
    fun addFolder(
        @Header("X-Forensic-Access-Token") token: String,
        @Part("payload") payload: RequestBody
    ): Deferred<Response<AddFolderResponse>>

    @Headers(
        "Content-Type: application/json",
        "Cache-Control: no-cache"
    )
    /**
     * Response<Unit> lets the caller check the status of a reply that has no body to parse.
     */
    @DELETE("/api/folders/{folder_id}")
    fun deleteFolder(
        @Header("X-Forensic-Access-Token") token: String,
        @Path("folder_id") folder_id: String
    ): Deferred<Response<Unit>>


    companion object Factory {
        fun create(url: String): IZenmeBexAPI {
            // A new client is built on every create call; the 15 seconds bound connecting and each
            // single read or write, not the whole upload.
            val httpClient = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
            // Retrofit rejects a base URL whose path does not end in a slash. The coroutine
            // adapter lets methods return Deferred, and Gson converts JSON bodies to and from the
            // model classes.
            val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()
            return retrofit.create(IZenmeBexAPI::class.java)
        }
    }
}

/*
 * Runs the SDK's network calls against an in-process AnalysisServer stub that knows one account.
 * Before each test the stub is started, OzLivenessSDK.baseURL is pointed at it and the token is
 * cleared; after each test the stub is stopped. Heard records what a StatusListener hears, and
 * await blocks until a result or an error has arrived. The tests cover the facade's login,
 * upload-and-analyze and upload-only calls, a cancelled script step, and ZenmeBexService used
 * directly.
 */
package com.zenmebex.liveness.sdk

import com.zenmebex.frames.awaitUntil
import android.content.Context
import android.net.ConnectivityManager
import com.sun.net.httpserver.HttpServer
import com.zenmebex.liveness.sdk.api.ZenmeBexService
import com.zenmebex.liveness.sdk.api.model.AddFolderResponse
import com.zenmebex.liveness.sdk.api.model.AnalysesRequest
import com.zenmebex.liveness.sdk.api.model.AnalysesResponse
import com.zenmebex.liveness.sdk.api.model.AuthResponse
import com.zenmebex.liveness.sdk.api.model.FoldersResponse
import com.zenmebex.liveness.sdk.api.model.Media
import com.zenmebex.liveness.sdk.api.scripts.BaseScript
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.exceptions.NoNetworkException
import com.zenmebex.liveness.sdk.core.exceptions.OzException
import com.zenmebex.liveness.sdk.core.exceptions.TokenException
import com.zenmebex.liveness.sdk.core.model.OzAnalysisResult
import com.zenmebex.liveness.sdk.core.model.OzMedia
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.core.model.OzUploadResult
import com.zenmebex.stubs.server.AnalysisServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = AnalysisServer(0, mapOf("user@example.com" to "secret"))

    /** Collects what a listener hears. */
    class Heard<T> : StatusListener<T> {
        var result: T? = null
        var error: OzException? = null
        val statuses = mutableListOf<String?>()
        override fun onSuccess(result: T) { this.result = result }
        override fun onError(error: OzException) { this.error = error }
        override fun onStatusChanged(status: String?) { statuses.add(status) }
        // Only result or error ends the wait, never a status; await returns the same Heard, so a
        // call, its wait and its result chain in one expression.
        fun await(): Heard<T> = apply { awaitUntil { result != null || error != null } }
    }

    @Before
    fun startServer() {
        server.start()
        OzLivenessSDK.baseURL = server.url()
        // The token is reset so that each test starts logged out, and any test that needs the
        // server's data calls login first.
        OzLivenessSDK.accessToken = null
    }

    @After
    fun stopServer() = server.stop()

    /**
     * The default password is the one the stub was given, so only a different argument gives a
     * failed login.
     */
    private fun login(password: String = "secret") =
        Heard<String>().also { OzLivenessSDK.login(context, "user@example.com", password, it) }.await()

    private fun video(tag: OzMediaTag, bytes: Int = 2048): OzMedia {
        // The file is named after the tag, so two videos with the same tag share one file and the
        // later call overwrites it. The bytes run 0, 1, 2, … wrapping at the byte range, and bytes
        // = 0 gives an empty file.
        val file = File(context.filesDir, "${tag.value}.mp4").apply { writeBytes(ByteArray(bytes) { it.toByte() }) }
        return OzMedia(OzMedia.Type.VIDEO, file.absolutePath, tag)
    }

    @Test
    fun loginStoresTokenAndUrl() {
        val token = login().result!!
        val prefs = context.getSharedPreferences("com.zenmebex.liveness.sdk", Context.MODE_PRIVATE)
        // The token that the listener received is the same string that the SDK stored in its own
        // preferences file, next to the server URL it logged in to.
        assertEquals(token, prefs.getString("com.zenmebex.liveness.sdk.TOKEN", null))
        assertEquals(server.url(), prefs.getString("com.zenmebex.liveness.sdk.SERVER_URL", null))
    }

    @Test
    fun loginErrors() {
        // A wrong password comes back from the server, so the error is of type API and carries the
        // HTTP status.
        val wrong = login("wrong").error!!
        assertEquals(OzException.Type.API, wrong.type)
        assertEquals(401, wrong.apiErrorCode)

        // With the shadow's active network cleared, login fails even though the stub is still
        // running, and the OzException's cause is NoNetworkException.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue(login().error!!.cause is NoNetworkException)
    }

    @Test
    fun uploadAndAnalyze() {
        login()
        val heard = Heard<List<OzAnalysisResult>>()
        // Two videos go into one folder, and a single QUALITY analysis has both of them as its
        // source media.
        OzLivenessSDK.uploadMediaAndAnalyze(context, listOf(video(OzMediaTag.VideoSelfieSmile), video(OzMediaTag.VideoSelfieEyes)), heard)
        val results = heard.await().result!!
        assertEquals(listOf("QUALITY"), results.map { it.type })
        assertEquals(OzAnalysisResult.Resolution.SUCCESS, results[0].resolution)
        assertEquals(2, results[0].sourceMedia!!.size)
        // Each file gives an "Uploading video i/n" status and then "Video uploaded". The analysis
        // step follows, and a null status comes last, once the result is in.
        assertEquals(listOf("Uploading video 1/2", "Video uploaded", "Uploading video 2/2", "Video uploaded", "Analysis in progress", null), heard.statuses)

        // Cancelled before the next step: the listener hears that no analyses ran, and the media goes.
        val cancelled = Heard<List<OzAnalysisResult>>()
        val media = video(OzMediaTag.VideoSelfieSmile)
        // The script step is called directly with a session that is already cancelled. Its file is
        // listed in files, which is why the step deletes it, and the listener gets an empty list
        // instead of an error.
        BaseScript.takeNextMedia(BaseScript.SessionValues(statusListener = cancelled, cancelled = true).apply {
            mediaToUpload.add(media)
            files.add(File(media.filePath))
        }, true)
        assertEquals(listOf<OzAnalysisResult>(), cancelled.await().result)
        assertFalse(File(media.filePath).exists())
    }

    @Test
    fun emptyVideoIsDeclinedAndServerErrorReachesListener() {
        login()
        val declined = Heard<List<OzAnalysisResult>>()
        // The stub declines a zero-byte video, and the facade passes that on as a DECLINED result,
        // not as an error.
        OzLivenessSDK.uploadMediaAndAnalyze(context, listOf(video(OzMediaTag.VideoSelfieScan, 0)), declined)
        assertEquals(OzAnalysisResult.Resolution.DECLINED, declined.await().result!![0].resolution)

        // With the stub stopped, the upload cannot connect, and the failure is reported as a
        // DEVICE error rather than an API one.
        server.stop()
        val failed = Heard<List<OzAnalysisResult>>()
        OzLivenessSDK.uploadMediaAndAnalyze(context, listOf(video(OzMediaTag.VideoSelfieSmile)), failed)
        assertEquals(OzException.Type.DEVICE, failed.await().error!!.type)
    }

    @Test
    fun uploadOnly() {
        login()
        val heard = Heard<OzUploadResult>()
        // Uploading alone gives the folder id and both media, without an analysis.
        OzLivenessSDK.uploadMedia(context, listOf(video(OzMediaTag.VideoSelfieSmile), video(OzMediaTag.Blank)), heard)
        val result = heard.await().result!!
        assertNotNull(result.folderId)
        assertEquals(2, result.sourceMedia!!.size)
    }

    @Test
    fun publicApiClient() {
        val noToken = Heard<AddFolderResponse>()
        ZenmeBexService(context, server.url(), null).addFolder(noToken)
        // The error is read without await, so a missing token fails the call before addFolder
        // returns.
        assertTrue(noToken.error!!.cause is TokenException)

        // A success without a body is a FORMAT error, not silence.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val nothing = Heard<AddFolderResponse>().also { ZenmeBexService(context, "http://127.0.0.1:${empty.address.port}/", "token").addFolder(it) }
        assertEquals(OzException.Type.FORMAT, nothing.await().error!!.type)
        empty.stop(0)

        val service = ZenmeBexService(context, server.url(), null)
        // The service was built without a token. Only after auth does addFolder on the same
        // instance succeed.
        Heard<AuthResponse>().also { service.auth("user@example.com", "secret", it) }.await()
        val folderId = Heard<AddFolderResponse>().also { service.addFolder(it) }.await().result!!.folderId
        val bytes = ByteArray(64) { 1 }
        val media = Heard<List<Media>>().also {
            // The first argument marks a video. The tags sent are derived from it and from the
            // media tag: the generic video tag, the action's tag and a portrait orientation tag,
            // as opposed to the single tag sent for the photo below.
            service.uploadMediaToFolderWithSpecificId(true, bytes, "video1", "a.mp4", folderId, OzMediaTag.VideoSelfieSmile, it)
        }.await().result!!
        assertEquals(listOf("video_selfie", "video_selfie_smile", "orientation_portrait"), media[0].tags)
        val newFolder = Heard<FoldersResponse>().also {
            service.uploadMediaToNewFolder(false, bytes, "photo1", "a.jpg", OzMediaTag.PhotoIdFront, it)
        }.await().result!!
        assertEquals(listOf("photo_id_front"), newFolder.media[0].tags)
        val personal = Heard<FoldersResponse>().also {
            // A personalization upload goes into a new folder of its own that holds just this one
            // media.
            service.uploadPersonalizationVideo(bytes, "video1", "b.mp4", OzMediaTag.VideoSelfieScan, it)
        }.await().result!!
        assertEquals(1, personal.media.size)

        val request = AnalysesRequest(listOf(AnalysesRequest.AnalyseRequest("quality", null, listOf(media[0].mediaId!!))))
        val added = Heard<List<AnalysesResponse>>().also { service.addFolderAnalyzes(folderId, request, it) }.await().result!!
        // The stub reports a new analysis as PROCESSING and the same analysis as FINISHED once it
        // is listed, so the three reads below check three different endpoints.
        assertEquals("PROCESSING", added[0].state)
        val listed = Heard<List<AnalysesResponse>>().also { service.getAnalyzesForFolder(folderId, it) }.await().result!!
        assertEquals("FINISHED", listed[0].state)
        val one = Heard<AnalysesResponse>().also { service.getAnalysis(added[0].analyseId!!, it) }.await().result!!
        assertEquals("SUCCESS", one.resolution)

        // deleteFolder takes no listener, so the loop repeats getAnalysis, reusing one Heard,
        // until that call fails. The failure must be a 404.
        service.deleteFolder(folderId)
        val gone = Heard<AnalysesResponse>()
        awaitUntil { service.getAnalysis(added[0].analyseId!!, gone); gone.await(); gone.error != null }
        assertEquals(404, gone.error!!.apiErrorCode)
    }
}

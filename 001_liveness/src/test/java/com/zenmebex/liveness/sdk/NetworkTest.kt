/*
 * Exercises the SDK's network calls under Robolectric against a local AnalysisServer: login and
 * logout, upload-and-analyze, removal of recorded videos, the deprecated NetworkManager and both
 * ZenmeBexService clients. Each test gets a new server. startServer clears the SDK's global URL
 * and token and then starts it, and stopServer stops it. Callbacks arrive asynchronously and only
 * record into listener fields, so tests block in awaitUntil on those fields before asserting.
 * Failure paths come from stopping the server partway through a test.
 */
package com.zenmebex.liveness.sdk

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.zenmebex.frames.awaitUntil
import com.zenmebex.liveness.sdk.actions.model.LivenessCheckResult
import com.zenmebex.liveness.sdk.actions.model.OzDataResponse
import com.zenmebex.liveness.sdk.actions.model.OzMediaResponse
import com.zenmebex.liveness.sdk.network.manager.LoginStatusListener
import com.zenmebex.liveness.sdk.network.manager.NetworkManager
import com.zenmebex.liveness.sdk.network.manager.UploadAndAnalyzeStatusListener
import com.zenmebex.liveness.sdk.network.services.ZenmeBexService
import com.zenmebex.liveness.sdk.network.services.ZenmeBexServiceOld
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk.utility.enums.OzApiRequestErrors
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusMediaAnalyse
import com.zenmebex.liveness.sdk.utility.enums.OzApiStatusVideoAnalyse
import com.zenmebex.liveness.sdk.utility.enums.ResultCode
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK
import com.zenmebex.stubs.server.AnalysisServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server is given only this account; login() defaults to its password.
     */
    private val server = AnalysisServer(0, mapOf("user@example.com" to "secret"))

    @Before
    fun startServer() {
        server.start()
        // These are global and deprecatedNetworkManager sets both; clearing them keeps one test's
        // session out of the next, and serviceErrorsReachOnError needs the token absent.
        OzLivenessSDK.serverURL = null
        OzLivenessSDK.ozToken = null
    }

    @After
    fun stopServer() = server.stop()

    /**
     * awaitUntil in login() polls both fields, so either callback ends the wait; the error code is
     * dropped.
     */
    private class Login : LoginStatusListener {
        var token: String? = null
        var error: String? = null
        override fun onSuccess(token: String) { this.token = token }
        override fun onError(errorCode: Int, errorMessage: String) { error = errorMessage }
    }

    /**
     * Blocks until success or error and returns the listener, e.g. password "wrong" leaves token
     * null and error set.
     */
    private fun login(password: String = "secret") = Login().also {
        OzLivenessSDK.login(context, server.url(), "user@example.com", password, it)
        awaitUntil { it.token != null || it.error != null }
    }

    /**
     * Both terminal callbacks set results, so waiting on results covers success and failure alike;
     * message then holds the interpretation or the error text.
     */
    private class Analysis : UploadAndAnalyzeStatusListener {
        var results: List<LivenessCheckResult>? = null
        var message: String? = null
        val statuses = mutableListOf<String?>()
        override fun onStatusChanged(status: String?) { statuses.add(status) }
        override fun onSuccess(result: List<LivenessCheckResult>, stringInterpretation: String?) {
            results = result
            message = stringInterpretation
        }
        override fun onError(result: List<LivenessCheckResult>, errorMessage: String) {
            results = result
            message = errorMessage
        }
    }

    /**
     * Writes bytes bytes of value 7 to <tag value>.mp4 in the app's private video directory,
     * replacing any earlier file; clearActionVideosDeletesTheRecordings expects the SDK to empty
     * this directory.
     */
    private fun video(tag: NetworkMediaTags, bytes: Int = 1024): File =
        File(context.getDir("video", Context.MODE_PRIVATE), "${tag.value}.mp4").apply { writeBytes(ByteArray(bytes) { 7 }) }

    @Test
    fun loginIsLoggedAndLogOut() {
        assertNotNull(login().token)
        assertTrue(OzLivenessSDK.isLogged(context))
        // Logging out first means the assertion after the wrong password shows that a failed login
        // does not log in.
        OzLivenessSDK.logOut(context)
        assertFalse(OzLivenessSDK.isLogged(context))

        assertEquals("Unauthorized", login("wrong").error)
        assertFalse(OzLivenessSDK.isLogged(context))
    }

    @Test
    fun uploadAndAnalyzeBuildsTheResultMessage() {
        login()
        val analysis = Analysis()
        // The expected message and the first status below depend on this count and order.
        val media = listOf(NetworkMediaTags.VideoSelfieSmile, NetworkMediaTags.VideoSelfieEyes).map {
            OzMediaResponse(OzMediaResponse.Type.VIDEO, video(it).absolutePath, it)
        }
        OzLivenessSDK.uploadMediaAndAnalyze(context, media, analysis)
        awaitUntil { analysis.results != null }
        assertEquals(ResultCode.SUCCESS, analysis.results!![0].resultCode)
        // One line per media in upload order, each shaped " tag: CODE \n".
        assertEquals(" video_selfie_smile: SUCCESS \n video_selfie_eyes: SUCCESS \n", analysis.message)
        assertEquals("Uploading video 1/2", analysis.statuses.first())
        // A successfully uploaded recording is deleted locally.
        assertFalse(File(media[0].filePath).exists())

        // With the server down the upload itself fails: UPLOAD_ERROR and a message starting
        // "Upload failed".
        server.stop()
        val failed = Analysis()
        OzLivenessSDK.uploadMediaAndAnalyze(context, listOf(OzMediaResponse(OzMediaResponse.Type.VIDEO, video(NetworkMediaTags.VideoSelfieScan).absolutePath, NetworkMediaTags.VideoSelfieScan)), failed)
        awaitUntil { failed.results != null }
        assertEquals(OzApiRequestErrors.UPLOAD_ERROR, failed.results!![0].errorCode)
        assertTrue(failed.message!!.startsWith("Upload failed"))
    }

    @Test
    fun clearActionVideosDeletesTheRecordings() {
        val file = video(NetworkMediaTags.VideoSelfieSmile)
        OzLivenessSDK.clearActionVideos(context)
        assertFalse(file.exists())
    }

    @Test
    fun deprecatedNetworkManager() {
        // NetworkManager gets no URL or token as arguments, so both are placed in OzLivenessSDK
        // first: the URL here, the token once login returns it.
        OzLivenessSDK.serverURL = server.url()
        var token: String? = null
        NetworkManager.login("user@example.com", "secret", { token = it }, null)
        awaitUntil { token != null }
        OzLivenessSDK.ozToken = token!!

        var first: LivenessCheckResult? = null
        val videoStatuses = mutableListOf<OzApiStatusVideoAnalyse>()
        NetworkManager.getResult(OzDataResponse(video(NetworkMediaTags.VideoSelfieSmile), NetworkMediaTags.VideoSelfieSmile), { videoStatuses.add(it) }, { first = it })
        awaitUntil { first != null }
        assertEquals(ResultCode.SUCCESS, first!!.resultCode)
        assertEquals(OzApiStatusVideoAnalyse.UPLOAD_STATUS_PROCESSING, videoStatuses.first())

        var second: LivenessCheckResult? = null
        val mediaStatuses = mutableListOf<OzApiStatusMediaAnalyse>()
        val photo = OzMediaResponse(OzMediaResponse.Type.PHOTO, video(NetworkMediaTags.PhotoIdFront).absolutePath, NetworkMediaTags.PhotoIdFront)
        // Passing the first run's folderId adds the photo to that folder, and the result names the
        // same folder.
        NetworkManager.getResult(photo, { mediaStatuses.add(it) }, { second = it }, first!!.folderId!!)
        awaitUntil { second != null }
        assertEquals(first!!.folderId, second!!.folderId)
        assertEquals(OzApiStatusMediaAnalyse.ANALYSE_STATUS_PROCESSING, mediaStatuses.last())

        // The server goes away while the analysis is polled; the next call's failure names no
        // folder of the failed run.
        var polled: LivenessCheckResult? = null
        // Stopping the server at ANALYSE_STATUS_PROCESSING lets the upload succeed and the poll
        // fail, so the result is ANALYSIS_ERROR yet keeps its folder.
        NetworkManager.getResult(OzDataResponse(video(NetworkMediaTags.VideoSelfieSmile), NetworkMediaTags.VideoSelfieSmile),
            { if (it == OzApiStatusVideoAnalyse.ANALYSE_STATUS_PROCESSING) server.stop() }, { polled = it })
        awaitUntil { polled != null }
        assertEquals(OzApiRequestErrors.ANALYSIS_ERROR, polled!!.errorCode)
        assertNotNull(polled!!.folderId)
        var next: LivenessCheckResult? = null
        NetworkManager.getResult(OzDataResponse(video(NetworkMediaTags.VideoSelfieSmile), NetworkMediaTags.VideoSelfieSmile), {}, { next = it })
        awaitUntil { next != null }
        assertEquals(OzApiRequestErrors.UPLOAD_ERROR, next!!.errorCode)
        assertNull(next!!.folderId)
    }

    @Test
    fun serviceErrorsReachOnError() {
        // Without a token the deprecated service reports the missing token.
        var missing: String? = null
        // startServer cleared ozToken, so the old service has none; join() waits for the job so
        // the callback has run before the assert.
        runBlocking { ZenmeBexServiceOld().listAnalyseId("analysis", {}, { message, _ -> missing = message }).join() }
        assertTrue(missing!!.startsWith("Token is missing"))

        // A success without a body is an error, not silence.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Length -1 sends headers only, making a success response with no body.
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        var failed = false
        runBlocking { ZenmeBexService("http://127.0.0.1:${empty.address.port}/", "token").listFolderAnalyses("folder", {}, { _, _ -> failed = true }).join() }
        empty.stop(0)
        assertTrue(failed)
    }

    @Test
    fun publicApiClient() {
        val token = login().token!!
        // Each step feeds the next: folder id from addFolder, media id from the upload, then
        // analyses started and listed for that folder.
        val service = ZenmeBexService(server.url(), token)
        var folderId: String? = null
        runBlocking { service.addFolder({ folderId = it.body()!!.folderId }, null).join() }
        var mediaId: String? = null
        runBlocking {
            service.uploadMediaWithFolderId(true, ByteArray(16) { 1 }, "video1", "a.mp4", folderId!!, NetworkMediaTags.VideoSelfieSmile,
                { mediaId = it[0].media_id }, null).join()
        }
        var state: String? = null
        runBlocking { service.addFolderAnalyses(folderId!!, mediaId!!, { state = it[0].state }, null).join() }
        // A just-started analysis reports state PROCESSING; the later listing carries resolution
        // SUCCESS.
        assertEquals("PROCESSING", state)
        runBlocking { service.listFolderAnalyses(folderId!!, { state = it[0].resolution }, null).join() }
        assertEquals("SUCCESS", state)

        var code: Int? = null
        // A rejected token surfaces as HTTP 401 in the error callback's second argument.
        runBlocking { ZenmeBexService(server.url(), "bad token").addFolder(null, { _, c -> code = c }).join() }
        assertEquals(401, code)
    }
}

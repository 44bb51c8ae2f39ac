/*
 * Runs an upload-then-analyse flow against a ZenmeBexService client held by a singleton. An entry
 * call builds a SessionValues, queues the media, and starts takeNextMedia on a background thread;
 * each upload's success callback records the media id and calls takeNextMedia again. The first
 * upload creates a folder and later uploads go into it. When the queue is empty, either the upload
 * result is delivered or one analysis request is posted and polled every two seconds until nothing
 * is still processing. Results and failures reach the session's listeners on the main thread and
 * delete the media files, and the shared serviceAPI and context fields must be set by an entry
 * call first because later steps dereference them with !!.
 */
package com.zenmebex.liveness.sdk.api.scripts

import android.annotation.SuppressLint
import android.content.Context
import com.zenmebex.base.utils.delay
import com.zenmebex.base.utils.runAsync
import com.zenmebex.base.utils.runOnMainThread
import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.api.ZenmeBexService
import com.zenmebex.liveness.sdk.api.model.AnalysesRequest
import com.zenmebex.liveness.sdk.api.model.AnalysesResponse
import com.zenmebex.liveness.sdk.api.model.AuthResponse
import com.zenmebex.liveness.sdk.api.model.FoldersResponse
import com.zenmebex.liveness.sdk.api.model.Media
import com.zenmebex.liveness.sdk.core.Cancelable
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.exceptions.NoNetworkException
import com.zenmebex.liveness.sdk.core.exceptions.OzException
import com.zenmebex.liveness.sdk.core.model.OzAnalysisResult
import com.zenmebex.liveness.sdk.core.model.OzMedia
import com.zenmebex.liveness.sdk.core.model.OzMediaTag
import com.zenmebex.liveness.sdk.core.model.OzUploadResult
import com.zenmebex.liveness.sdk.logging.OzLoggerImpl
import com.zenmebex.liveness.sdk.system.LocaleContext
import com.zenmebex.liveness.sdk.system.PreferencesHelper
import com.zenmebex.liveness.sdk.utils.isInternetAvailable
import java.io.File
import java.util.LinkedList

/**
 * The object keeps a Context in a field, which lint flags on singletons; the annotation silences
 * that warning.
 */
@SuppressLint("StaticFieldLeak")
internal object BaseScript {

  /**
   * Created lazily by initService and shared by every session; only login rebuilds it with force,
   * so a changed URL or token is otherwise not picked up.
   */
  private var serviceAPI: ZenmeBexService? = null
  /**
   * Overwritten by each entry call, possibly with a localized wrapper, so concurrent sessions all
   * read the latest one through getString and checkResult; clearMediaFiles deletes nothing while
   * it is null.
   */
  private var context: Context? = null

  /**
   * Each status holds one string resource for video and one for photo, and status() picks between
   * them by media type; ANALYSE_STATUS_PROCESSING uses the same resource for both.
   */
  enum class OzApiStatusMediaAnalyse(val forVideo: Int, val forPhoto: Int) {
    UPLOAD_STATUS_PROCESSING(
        R.string.oz_network_upload_status_processing,
        R.string.oz_network_upload_status_processing_image
    ),
    UPLOAD_STATUS_DONE(
        R.string.oz_network_upload_status_done,
        R.string.oz_network_upload_status_done_image
    ),

    ANALYSE_STATUS_PROCESSING(
        R.string.oz_network_video_analyses_status_analyse_is_processing,
        R.string.oz_network_video_analyses_status_analyse_is_processing
    )
  }

  /**
   * The URL falls back from OzLivenessSDK.baseURL to the stored preference and then to an empty
   * string, while the token may stay null; without force, an existing service is reused unchanged.
   */
  private fun initService(context: Context, force: Boolean = false) {
    if (serviceAPI == null || force) {
      val pm = PreferencesHelper(context)
      val url =
          OzLivenessSDK.baseURL
              ?: pm.getString(PreferencesHelper.KEY_SERVER_URL)
              ?: ""

      val token = OzLivenessSDK.accessToken ?: pm.getString(PreferencesHelper.KEY_TOKEN)
      serviceAPI = ZenmeBexService(context, url, token)
    }
  }

  // requests
  fun uploadMediaAndAnalyze(
      context: Context,
      mediaList: List<OzMedia>,
      statusListener: StatusListener<List<OzAnalysisResult>>? = null
  ): Cancelable? {
    initService(context)
    // When localizationCode is set, the context is wrapped so getString returns texts in that
    // locale.
    BaseScript.context =
        OzLivenessSDK.localizationCode?.let { LocaleContext(context, it).context } ?: context
    val currentSession =
        SessionValues(
            statusListener = statusListener
        )
    currentSession.mediaToUpload.addAll(mediaList)
    // count stays fixed at the list size and only feeds the "n/m" upload counter; files keeps the
    // paths so they can be deleted when the session ends.
    currentSession.count = mediaList.size
    currentSession.files.addAll(mediaList.map { File(it.filePath) })

    runAsync(
        {
          // The network check and the first upload both run off the caller's thread.
          if (isInternetAvailable(context)) {
            takeNextMedia(currentSession, true)
          } else {
            returnFailure(
                currentSession,
                OzException(exception = NoNetworkException(), type = OzException.Type.DEVICE)
            )
          }
        },
        {}
    )
    return object : Cancelable {
      override fun cancel() {
        OzLoggerImpl.log("OzLivenessSDK", "cancel uploadMediaAndAnalyze")
        // Cancelling sets the flag that takeNextMedia and startListAnalysesResponse check, so
        // queued uploads and further polling stop, and it also aborts the request currently in
        // flight, if any.
        delay(1) {
          try {
            currentSession.cancelled = true
            currentSession.currentCancelable?.cancel()
          } catch (ex: Exception) {
            ex.printStackTrace()
          }
        }
      }
    }
  }

  /**
   * Same flow as uploadMediaAndAnalyze, but with needAnalyze false and results going to
   * uploadStatusListener as an OzUploadResult instead of analyses.
   */
  fun uploadMedia(
      context: Context,
      mediaList: List<OzMedia>,
      statusListener: StatusListener<OzUploadResult>? = null
  ): Cancelable? {
    initService(context)
    BaseScript.context =
            OzLivenessSDK.localizationCode?.let { LocaleContext(context, it).context } ?: context

    val currentSession =
            SessionValues(
                    uploadStatusListener = statusListener
            )
    currentSession.mediaToUpload.addAll(mediaList)
    currentSession.count = mediaList.size
    currentSession.files.addAll(mediaList.map { File(it.filePath) })

    runAsync(
            {
              if (isInternetAvailable(context)) {
                takeNextMedia(currentSession, false)
              } else {
                returnFailure(
                        currentSession,
                        OzException(exception = NoNetworkException(), type = OzException.Type.DEVICE)
                )
              }
            },
            {}
    )
    return object : Cancelable {
      override fun cancel() {
        OzLoggerImpl.log("OzLivenessSDK", "cancel uploadMedia")
        delay(1) {
          try {
            currentSession.cancelled = true
            currentSession.currentCancelable?.cancel()
          } catch (ex: Exception) {
            ex.printStackTrace()
          }
        }
      }
    }
  }

  /**
   * Uploads run one at a time: each success callback calls this again through mediaUploaded, so
   * the queue is drained in list order. Once it is empty, analysis starts if requested; otherwise
   * uploadStatusListener gets the upload result, and after a cancel statusListener gets no analyses.
   */
  fun takeNextMedia(currentSession: SessionValues, needAnalyze: Boolean) {
    // poll removes the head of the queue and gives null once it is empty.
    val nextMedia = currentSession.mediaToUpload.poll()
    when {
      // The cancelled flag is checked before each upload, so a cancel takes effect between
      // uploads.
      nextMedia != null && !currentSession.cancelled -> {
        val call = uploadMedia(currentSession, nextMedia, needAnalyze)
        // A null call leaves the previous cancelable in place.
        if (call != null) {
          currentSession.currentCancelable = call
        }
      }
      // This branch is reached only with an empty queue, so analysis starts after the last upload.
      needAnalyze && !currentSession.cancelled -> {
        val call = startAnalyze(currentSession)
        if (call != null) {
          currentSession.currentCancelable = call
        }
      }
      else -> {
        // Reached when the session is cancelled, or when the queue is empty and no analysis was
        // asked for.
        currentSession.currentCancelable = null
        // A cancelled analysis reports the analyses on hand, none yet, as polling does.
        currentSession.statusListener?.let { startListAnalysesResponse(currentSession, listOf()) }
        // With two media uploaded, the result holds the folder id and [id1, id2] in upload order;
        // after an early cancel the folder id may still be null and the list empty.
        currentSession.uploadStatusListener?.let { listener ->
          val data =
                  OzUploadResult(
                          currentSession.folderID,
                          currentSession.uploadedMedia.map { it.first }
                  )

          listener.onStatusChanged(null)
          listener.onSuccess(data)
        }
      }
    }
  }

  /**
   * Each delete is wrapped on its own so that one failing file does not stop the rest from being
   * removed.
   */
  private fun clearMediaFiles(currentSession: SessionValues) {
    context?.let {
      currentSession.files.forEach {
        try {
          it.delete()
        } catch (ex: Exception) {
          // noop
        }
      }
    }
  }

  /**
   * Posts the "processing n/m" status, then sends the whole file read into memory; every media
   * must carry a tag because of tag!!.
   */
  private fun uploadMedia(
      currentSession: SessionValues,
      media: OzMedia,
      needAnalyze: Boolean
  ): Cancelable? {
    val mediaTag = media.tag
    OzLoggerImpl.log("OzLivenessSDK", "Try upload ${mediaTag?.value}")
    // Integer division truncates, e.g. 1,500,000 bytes logs as 1464 KB.
    OzLoggerImpl.log("OzLivenessSDK", "Size: ${media.mediaFile().length() / 1024} KB")
    runOnMainThread {
      currentSession.statusListener?.onStatusChanged(
          status(media, currentSession, OzApiStatusMediaAnalyse.UPLOAD_STATUS_PROCESSING)
      )
    }

    // folderID is null only before the first successful upload, which creates the folder that all
    // later uploads join.
    return if (currentSession.folderID == null) {
      serviceAPI!!.uploadMediaToNewFolder(
              isVideo = media.isVideo(),
              mediaData = media.mediaFile().readBytes(),
              mediaName = media.mediaName(),
              mediaFileName = media.mediaFile().name,
              tag = media.tag!!,
              listener =
              object : StatusListener<FoldersResponse> {
                override fun onSuccess(data: FoldersResponse) {
                  runOnMainThread {
                    currentSession.statusListener?.onStatusChanged(
                        status(media, currentSession, OzApiStatusMediaAnalyse.UPLOAD_STATUS_DONE)
                    )
                  }
                  // The response must carry a folder id and at least one media entry; a missing
                  // media id is recorded as an empty string.
                  val folderId = data.folderId!!
                  val mediaId = data.media[0].mediaId

                  // Stored before mediaUploaded so that the next upload goes into this folder.
                  currentSession.folderID = folderId
                  mediaUploaded(currentSession, mediaId ?: "", media, needAnalyze)
                  OzLoggerImpl.log("OzLivenessSDK", "Successful upload. Folder id: $folderId")
                  OzLoggerImpl.log("OzLivenessSDK", "Successful upload. Media id: $mediaId")
                }

                // Any upload error ends the whole session, and the media still queued are never
                // sent.
                override fun onError(error: OzException) = returnFailure(currentSession, error)
              }
      )
    } else {
      serviceAPI!!.uploadMediaToFolderWithSpecificId(
              isVideo = media.isVideo(),
              mediaData = media.mediaFile().readBytes(),
              mediaName = media.mediaName(),
              mediaFileName = media.mediaFile().name,
              folderId = currentSession.folderID!!,
              tag = media.tag!!,
              listener =
              object : StatusListener<List<Media>> {
                override fun onSuccess(data: List<Media>) {
                  runOnMainThread {
                    currentSession.statusListener?.onStatusChanged(
                        status(media, currentSession, OzApiStatusMediaAnalyse.UPLOAD_STATUS_DONE)
                    )
                  }
                  // Only the first returned media entry is used, and it must have an id.
                  val mediaId = data[0].mediaId!!
                  OzLoggerImpl.log(
                      "OzLivenessSDK", "Successful upload. Folder id: ${currentSession.folderID}"
                  )
                  OzLoggerImpl.log("OzLivenessSDK", "Successful upload. Media id: $mediaId")
                  mediaUploaded(currentSession, mediaId, media, needAnalyze)
                }

                override fun onError(error: OzException) {
                  returnFailure(currentSession, error)
                }
              }
      )
    }
  }

  /**
   * Increments uploaded, which the status counter reads, appends the id and media pair in order,
   * and continues the chain; with n media, takeNextMedia runs n + 1 times across callbacks.
   */
  fun mediaUploaded(
      currentSession: SessionValues,
      mediaId: String,
      media: OzMedia,
      needAnalyze: Boolean
  ) {
    currentSession.uploaded++
    currentSession.uploadedMedia.add(Pair(mediaId, media))
    takeNextMedia(currentSession, needAnalyze)
  }

  private fun startAnalyze(currentSession: SessionValues): Cancelable? {
    // The bit mask evaluates left to right to 4 | 8 | 32 | 64 | 128 | 256 = 484 and is sent only
    // with the documents request.
    val additionalData =
        mapOf(
            "capabilities" to
                (1 shl 2 or
                    (1 shl 3) or
                    (1 shl 5) or
                    (1 shl 6) or
                    (1 shl 7) or
                    (1 shl 8))
        )

    // The quality request is always added, with an empty source list when no video was uploaded.
    val qualityRequest =
        AnalysesRequest.AnalyseRequest(
            "quality",
            null,
            sourceMedia =
                currentSession.uploadedMedia.filter { it.second.isVideo() }.map { it.first }
        )

    // all photos go into a single documents request, if there are any
    val documentsRequest =
        currentSession.uploadedMedia
            .filter { !it.second.isVideo() }
            .groupBy { true }
            .map { entry ->
              AnalysesRequest.AnalyseRequest(
                  "documents",
                  null,
                  sourceMedia = entry.value.map { it.first },
                  params = additionalData
              )
            }
            .firstOrNull()

    // Biometry runs only if a PhotoIdFront was uploaded and takes every uploaded media except
    // PhotoIdBack, videos included, e.g. video, front and back give [videoId, frontId].
    val biometricRequest =
        if (currentSession.uploadedMedia.any { it.second.tag == OzMediaTag.PhotoIdFront }) {
          AnalysesRequest.AnalyseRequest(
              "biometry",
              null,
              sourceMedia =
                  currentSession.uploadedMedia
                      .filter { it.second.tag != OzMediaTag.PhotoIdBack }
                      .map { it.first }
          )
        } else {
          null
        }

    // listOfNotNull drops the documents and biometry requests when their media is absent.
    val analysesRequest =
        AnalysesRequest(listOfNotNull(qualityRequest, documentsRequest, biometricRequest))

    // On success the processing status always uses the video resource, and the first response goes
    // straight into the same state check that polling uses.
    return serviceAPI!!.addFolderAnalyzes(
            folderId = currentSession.folderID!!,
            analyses = analysesRequest,
            listener =
            object : StatusListener<List<AnalysesResponse>> {
              override fun onSuccess(data: List<AnalysesResponse>) {
                runOnMainThread {
                  currentSession.statusListener?.onStatusChanged(
                      getString(OzApiStatusMediaAnalyse.ANALYSE_STATUS_PROCESSING.forVideo)
                  )
                }
                data.forEach { analyses ->
                  OzLoggerImpl.log(
                      "OzLivenessSDK",
                      "Analysis ${analyses.analyseId} ${analyses.type} ${analyses.resolution}"
                  )
                }
                runOnMainThread { startListAnalysesResponse(currentSession, data) }
              }

              override fun onError(error: OzException) = returnFailure(currentSession, error)
            }
    )
  }

  /**
   * One polling step: fetches every analysis of the folder and stores the call as
   * currentCancelable so a cancel can abort it.
   */
  fun checkResult(currentSession: SessionValues) {
    runAsync(
        {
          // Going offline during polling ends the session with a DEVICE error.
          if (isInternetAvailable(context!!)) {
            val call =
                serviceAPI!!.getAnalyzesForFolder(
                    folderId = currentSession.folderID!!,
                    listener =
                    object : StatusListener<List<AnalysesResponse>> {
                      override fun onSuccess(data: List<AnalysesResponse>) {
                        startListAnalysesResponse(currentSession, data)
                      }

                      override fun onError(error: OzException) =
                          returnFailure(currentSession, error)
                    }
                )
            if (call != null) {
              currentSession.currentCancelable = call
            }
          } else {
            returnFailure(
                currentSession,
                OzException(exception = NoNetworkException(), type = OzException.Type.DEVICE)
            )
          }
        },
        {}
    )
  }

  /**
   * Both listeners get a null status first to clear any shown progress, then the error; the files
   * are deleted on the calling thread, possibly before those main-thread callbacks run.
   */
  fun returnFailure(currentSession: SessionValues, ozException: OzException) {
    OzLoggerImpl.log("OzLivenessSDK", "Error $ozException")
    runOnMainThread {
      currentSession.statusListener?.onStatusChanged(null)
      currentSession.statusListener?.onError(ozException)
      currentSession.uploadStatusListener?.onStatusChanged(null)
      currentSession.uploadStatusListener?.onError(ozException)
    }
    clearMediaFiles(currentSession)
  }

  /**
   * While any analysis is PROCESSING and the session is not cancelled, it waits 2000 ms and calls
   * checkResult again; states FINISHED and PROCESSING poll again, while FINISHED and FAILED end
   * the loop.
   */
  fun startListAnalysesResponse(currentSession: SessionValues, analysesResponses: List<AnalysesResponse>) {
    when {
      analysesResponses.any { it.state == "PROCESSING" } && !currentSession.cancelled ->
          delay(2000) { checkResult(currentSession) }
      else -> {
        // Cleared so that a later cancel has nothing left to abort.
        currentSession.currentCancelable = null

        analysesResponses.forEach { analyses ->
          OzLoggerImpl.log(
              "OzLivenessSDK",
              "Analysis ${analyses.analyseId} ${analyses.type} ${analyses.resolution}"
          )
        }
        runOnMainThread { currentSession.statusListener?.onStatusChanged(null) }
        // Only FINISHED analyses have their resolution parsed; any other state, e.g. FAILED or one
        // still processing after a cancel, is reported as DECLINED.
        val data =
            analysesResponses.map { res ->
              OzAnalysisResult(
                  res.folderId,
                  res.type,
                  res.sourceMedia?.mapNotNull { media -> media.mediaId },
                  when (res.state) {
                    "FINISHED" ->
                        OzAnalysisResult.Resolution.parse(res.resolution)
                    else -> OzAnalysisResult.Resolution.DECLINED
                  },
                  res.errorCode,
                  res.errorDetails,
                  res.errorMessage
              )
            }

        // The files are deleted before the success callback is posted.
        clearMediaFiles(currentSession)
        runOnMainThread { currentSession.statusListener?.onSuccess(data) }
      }
    }
  }

  /**
   * Stores the plain context with no locale wrapper, and returns null after reporting the error at
   * once when offline or when setup throws.
   */
  fun login(
      context: Context,
      email: String,
      password: String,
      listener: StatusListener<String>
  ): Cancelable? {
    this.context = context
    return if (isInternetAvailable(context)) {
      try {
        // force rebuilds the service so that the current URL and token are used.
        initService(context, true)
        serviceAPI!!.auth(
            email = email,
            password = password,
            listener =
            object : StatusListener<AuthResponse> {
              override fun onSuccess(data: AuthResponse) {
                // The token must be present in the response because of !!.
                listener.onSuccess(data.accessToken!!)
              }

              override fun onError(error: OzException) {
                listener.onError(error)
              }
            }
        )
      } catch (e: Exception) {
        e.printStackTrace()
        listener.onError(OzException(e))
        null
      }
    } else {
      listener.onError(OzException(NoNetworkException()))
      null
    }
  }

  private fun OzMedia.isVideo() = type == OzMedia.Type.VIDEO

  private fun OzMedia.mediaFile(): File = File(filePath)

  /**
   * Adding the current time in milliseconds gives names such as "video_" followed by that number,
   * which differ between calls made at different milliseconds.
   */
  private fun OzMedia.mediaName(): String =
      when (type) {
        OzMedia.Type.PHOTO -> "photo_${System.currentTimeMillis()}"
        OzMedia.Type.VIDEO -> "video_${System.currentTimeMillis()}"
      }

  /**
   * The counter is added only while uploading, and uploaded + 1 counts the item in progress, e.g.
   * the second of three shows " 2/3".
   */
  fun status(media: OzMedia, currentSession: SessionValues, status: OzApiStatusMediaAnalyse): String {
    val counter =
        if (status == OzApiStatusMediaAnalyse.UPLOAD_STATUS_PROCESSING) {
          " ${currentSession.uploaded + 1}/${currentSession.count}"
        } else {
          ""
        }
    return getString(if (media.isVideo()) status.forVideo else status.forPhoto) + counter
  }

  fun getString(resId: Int): String {
    // Needs context to have been set by an entry call or login, otherwise the !! throws.
    return context!!.resources.getString(resId)
  }

  /**
   * One instance per upload request. statusListener is used by uploadMediaAndAnalyze,
   * uploadStatusListener by uploadMedia; cancelled and currentCancelable are shared with the returned
   * Cancelable.
   */
  internal class SessionValues(
      var folderID: String? = null,
      var statusListener: StatusListener<List<OzAnalysisResult>>? = null,
      var uploadStatusListener: StatusListener<OzUploadResult>? = null,
      var uploaded: Int = 0,
      var count: Int = 0,
      val mediaToUpload: LinkedList<OzMedia> = LinkedList(),
      val uploadedMedia: MutableList<Pair<String, OzMedia>> = mutableListOf(),
      val files: MutableList<File> = mutableListOf(),
      var currentCancelable: Cancelable? = null,
      var cancelled: Boolean = false
  )
}

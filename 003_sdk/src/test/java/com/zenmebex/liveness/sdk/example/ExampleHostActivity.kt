package com.zenmebex.liveness.sdk.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.exceptions.OzException
import com.zenmebex.liveness.sdk.core.model.OzAnalysisResult

/**
 * Example host app: logs in to the analysis server named in the intent, runs a check with two
 * actions, then uploads and analyzes the videos and prints what comes back.
 */
class ExampleHostActivity : Activity() {
    /** Set once the analysis answered, either way. */
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OzLivenessSDK.baseURL = intent.getStringExtra("url")
        OzLivenessSDK.login(this, intent.getStringExtra("email")!!, intent.getStringExtra("password")!!, object : StatusListener<String> {
            override fun onSuccess(result: String) {
                println("Logged in")
                val actions = listOf(OzLivenessSDK.OzAction.Smile, OzLivenessSDK.OzAction.EyeBlink)
                startActivityForResult(OzLivenessSDK.createStartIntent(this@ExampleHostActivity, actions), CHECK)
            }

            override fun onError(error: OzException) = println("Login failed: ${error.message}")
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val media = OzLivenessSDK.getResultFromIntent(data)
        if (media == null) {
            println("Check ended with code $resultCode: ${OzLivenessSDK.getErrorFromIntent(data)}")
            return
        }
        println("Recorded: ${media.map { it.tag?.value }}")
        OzLivenessSDK.uploadMediaAndAnalyze(this, media, object : StatusListener<List<OzAnalysisResult>> {
            override fun onStatusChanged(status: String?) { status?.let { println(it) } }

            override fun onSuccess(result: List<OzAnalysisResult>) {
                result.forEach { println("Analysis ${it.type}: ${it.resolution} for ${it.sourceMedia}") }
                done = true
            }

            override fun onError(error: OzException) {
                println("Analysis failed: ${error.message}")
                done = true
            }
        })
    }

    companion object {
        const val CHECK = 1
    }
}

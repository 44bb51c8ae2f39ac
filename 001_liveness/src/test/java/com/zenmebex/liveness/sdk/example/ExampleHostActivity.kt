/*
 * Chains the SDK's steps through callbacks. onCreate logs in with the url, email and password
 * extras, and a successful login starts the check screen. onActivityResult then uploads whatever
 * media the check recorded and sets done when the analysis answers.
 */
package com.zenmebex.liveness.sdk.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenmebex.liveness.sdk.actions.model.LivenessCheckResult
import com.zenmebex.liveness.sdk.network.manager.LoginStatusListener
import com.zenmebex.liveness.sdk.network.manager.UploadAndAnalyzeStatusListener
import com.zenmebex.liveness.sdk.utility.managers.OzLivenessSDK

/**
 * Example host app: logs in to the analysis server named in the intent, runs a check with two
 * actions, then uploads and analyzes the videos and prints what comes back.
 */
class ExampleHostActivity : Activity() {
    /** Set once the analysis answered, either way. */
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each extra is required; !! throws if the intent lacks one.
        OzLivenessSDK.login(this, intent.getStringExtra("url")!!, intent.getStringExtra("email")!!, intent.getStringExtra("password")!!,
            object : LoginStatusListener {
                // The login callback's thread is not fixed here, so starting the check screen is
                // posted to the UI thread.
                override fun onSuccess(token: String) = runOnUiThread {
                    println("Logged in")
                    val actions = listOf(OzLivenessSDK.OzAction.Smile, OzLivenessSDK.OzAction.EyeBlink)
                    // The request code sends the recorded media back through onActivityResult
                    // below.
                    startActivityForResult(OzLivenessSDK.createStartIntent(this@ExampleHostActivity, actions, 3, 5, false), CHECK)
                }

                override fun onError(errorCode: Int, errorMessage: String) = println("Login failed: $errorMessage")
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // No media means the check ended without a recording, e.g. it was closed; the result code
        // and the screen's error text are printed instead.
        val media = OzLivenessSDK.getResultFromIntent(data)
        if (media == null) {
            println("Check ended with code $resultCode: ${OzLivenessSDK.getErrorFromIntent(data)}")
            return
        }
        println("Recorded: ${media.map { it.tag?.value }}")
        OzLivenessSDK.uploadMediaAndAnalyze(this, media, object : UploadAndAnalyzeStatusListener {
            // Null statuses are skipped.
            override fun onStatusChanged(status: String?) { status?.let { println(it) } }

            override fun onSuccess(result: List<LivenessCheckResult>, stringInterpretation: String?) {
                result.forEach { println("Analysis ${it.type}: ${it.resultCode}") }
                println(stringInterpretation)
                done = true
            }

            override fun onError(result: List<LivenessCheckResult>, errorMessage: String) {
                println("Analysis failed: $errorMessage")
                done = true
            }
        })
    }

    companion object {
        const val CHECK = 1
    }
}

/*
 * Runs a scan action in which a bar sweeps over the oval instead of asking for a gesture.
 * startRecording launches a 3.6 s bar animation and then the base recording and timer. When the
 * animation ends, finished becomes true, so the base class's next frame in detecting mode sees
 * success.
 */
package com.zenmebex.liveness.sdk.actions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import com.zenmebex.liveness.sdk.R
import com.zenmebex.liveness.sdk.activity.CameraActivity
import com.zenmebex.liveness.sdk.utility.enums.NetworkMediaTags
import com.zenmebex.liveness.sdk.view.oval.OzOvalView

@Deprecated("")
class ScanAction(context: CameraActivity) : BaseAction(context) {

	override val tag = NetworkMediaTags.VideoSelfieScan
	override val hintText = R.string.oz_common_null_text
	override val fileName = "scan.mp4"
	override val OVAL_MARGIN1_X = 0.12F

	private var finished = false
	var flashFired = false

	override fun checkSuccess() = finished

	private fun createAnimator(duration: Long, vararg values: Float) = ValueAnimator.ofFloat(*values).apply {
		interpolator = AccelerateDecelerateInterpolator()
		this.duration = duration
		addUpdateListener {
			val value = it.animatedValue as Float
			context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).barPosition = value
			// The hint follows the bar; its height is 12% of the oval's, so at value 1 it spans
			// 88% to 100% of the oval's height.
			context.findViewById<TextView>(R.id.textViewScanHintOzSDK).y = value * context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).height * 0.88F
			context.findViewById<TextView>(R.id.textViewScanHintOzSDK).height = Math.round(context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).height * 0.12F)
			context.findViewById<TextView>(R.id.textViewScanHintOzSDK).width = context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).width
			// The keyframes hold at 1 from a quarter to half of the run, so the exact value 1F is
			// reached; flashFired limits the flash to once per action object.
			if (value == 1F && !flashFired) {
				flashFired = true
				context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).flash = true
				val window = context.window
				val lp = window.attributes
				val previous = lp.screenBrightness
				// Screen brightness goes to full for 150 ms, then the saved value is put back.
				lp.screenBrightness = 1.0F
				window.attributes = lp

				// Restore the previous brightness once the flash is over
				Handler().postDelayed({
					lp.screenBrightness = previous
					window.attributes = lp
					context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).flash = false
					context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).invalidate()
				}, 150)
			}
			context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).invalidate()
		}
	}


	override fun startRecording() {
		val s = AnimatorSet()
		// The bar goes from 0.5 to 1, holds, then falls through 0.5 to 0 over 3600 ms, which ends
		// within the 5000 ms timer started by super.startRecording.
		s.play(createAnimator(3600, 0.5F, 1F, 1F, 0.5F, 0F))
		s.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).barPosition = -1F
				context.findViewById<OzOvalView>(R.id.ovalViewOzSDK).invalidate()
				// Makes checkSuccess true, so the next detection frame in detecting mode marks the
				// action detected.
				finished = true
				context.findViewById<TextView>(R.id.textViewScanHintOzSDK).visibility = View.GONE
			}
		})
		s.start()
		context.findViewById<TextView>(R.id.textViewScanHintOzSDK).visibility = View.VISIBLE
		super.startRecording()
	}
}

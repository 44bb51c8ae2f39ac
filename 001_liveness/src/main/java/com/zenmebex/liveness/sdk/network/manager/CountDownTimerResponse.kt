package com.zenmebex.liveness.sdk.network.manager

import android.os.CountDownTimer
import com.zenmebex.liveness.sdk.network.services.ZenmeBexServiceOld

/**
 * Waits, then reads the running analysis again: by its id when the upload went into a given
 * folder, else the folder's analyses. The answers go to the CountDownFinish handlers.
 */
internal class CountDownTimerResponse(millisInFuture: Long, countDownInterval: Long) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {}

    @Suppress("DEPRECATION")
    override fun onFinish() {
        val analyseId = NetworkManager.analyseID
        if (analyseId != null) {
            ZenmeBexServiceOld().listAnalyseId(analyseId, CountDownFinishResponse, CountDownFinishError)
        } else {
            ZenmeBexServiceOld().listFolderAnalyses(NetworkManager.folderID!!, CountDownFinishAnalyses, CountDownFinishError)
        }
    }
}

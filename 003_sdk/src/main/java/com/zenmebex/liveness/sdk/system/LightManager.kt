/*
 * Watches the default light sensor and reports low light once it has lasted long enough.
 * startListen registers a listener that measures how long readings stay at or below a threshold,
 * and stopListen unregisters it. On a device without a light sensor, no listener is registered and
 * the callback is never called.
 */
package com.zenmebex.liveness.sdk.system

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class LightManager {

    private lateinit var sensorManager: SensorManager
    private var listener: SensorEventListener? = null

    fun startListen(context: Context, lightListener: ((Boolean) -> Unit)?) {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)?.let { lightSensor ->
            val lowLightThreshold = 12.0f
            // Time the current dark stretch began; 0 means the last reading was above the
            // threshold.
            var lowLightTimestamp = 0L
            val lowLightTimeoutMillis = 750
            // Makes the callback fire at most once per startListen call, even if the light later
            // recovers and drops again.
            var lowLightTriggered = false
            listener = object : SensorEventListener {
                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
                override fun onSensorChanged(event: SensorEvent?) {
                    event?.values?.get(0)?.let { lightValue ->
                        if (lightValue > lowLightThreshold) {
                            lowLightTimestamp = 0L
                        } else if (lowLightTimestamp == 0L) {
                            lowLightTimestamp = System.currentTimeMillis()
                        }
                        // Example: readings at or below 12 from t=1000 fire the callback on the
                        // first reading after t=1750; a brighter reading in between resets the
                        // timer to 0.
                        if (!lowLightTriggered && lowLightTimestamp != 0L && System.currentTimeMillis() - lowLightTimestamp > lowLightTimeoutMillis) {
                            lowLightTriggered = true
                            lightListener?.invoke(true)
                        }
                    }
                }
            }.also { listener ->
                sensorManager.registerListener(listener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
    }

    /**
     * Does nothing if startListen found no sensor or never ran, so the lateinit sensorManager is
     * not read in that case.
     */
    fun stopListen() {
        listener?.let { l ->
            sensorManager.unregisterListener(l)
            listener = null
        }
    }
}

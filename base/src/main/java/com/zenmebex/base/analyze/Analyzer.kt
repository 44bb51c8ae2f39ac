package com.zenmebex.base.analyze

/**
 * Analyses one piece of data at a time, such as a camera frame.
 */
interface Analyzer<T> {
    var prepared: Boolean

    fun analyzeData(data: T)

    fun info(): String
}

package com.zenmebex.liveness.sdk.core.model

import android.annotation.SuppressLint

/**
 * Результат анализа
 * folderId - возвращаемый идентификатор пачки сохраненных медиа файлов
 * type - тип анализа
 * sourceMedia - список идентификаторов проанализированных медиа файлов
 * resolution - success/declined
 * errorCode - код ошибки
 * errorDetails - детали ошибки
 * errorMessage - сообщение об ошибке
 */
data class OzAnalysisResult(
        val folderId: String?,
        val type: String?,
        val sourceMedia: List<String>?,
        val resolution: Resolution,
        val errorCode: Int?,
        val errorDetails: String?,
        val errorMessage: String?
) {
    /**
     * Resolution is non-null in OzAnalysisResult, so every result must parse to one of these two.
     */
    enum class Resolution {
        SUCCESS, DECLINED;

        companion object {
            // Case-insensitive match by name; throws if nothing matches
            @SuppressLint("DefaultLocale")
            fun parse(string: String?) = values().firstOrNull {
                // Both sides are lowercased, so "Success" or "DECLINED" also match; a null string
                // never equals a name and so also throws.
                it.name.lowercase() == string?.lowercase()
            } ?: throw IllegalArgumentException()
        }
    }
}

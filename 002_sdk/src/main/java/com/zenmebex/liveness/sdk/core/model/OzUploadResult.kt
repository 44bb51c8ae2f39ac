package com.zenmebex.liveness.sdk.core.model

/**
 * Результат отправки папки с медиа файлами в анализ
 * folderId - возвращаемый идентификатор пачки сохраненных медиа файлов
 * sourceMedia - список анализируемых файлов
 */
data class OzUploadResult(
        val folderId: String?,
        val sourceMedia: List<String>?
)

package com.zenmebex.liveness.sdk.network.models.media

/**
 * Сущность используется для отправки тегов медиа файлов на сервер
 * @property tags теги
 */
data class Tags(
    val tags: List<String>?
)

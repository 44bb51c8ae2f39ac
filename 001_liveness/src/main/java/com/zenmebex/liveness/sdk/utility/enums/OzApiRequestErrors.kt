package com.zenmebex.liveness.sdk.utility.enums

/**
 * Перечисление для отслеживния ошибок при работе с API сервером
 * @property NO_NETWORK состояние, когда в приложении отсутствует соединение с сетью интернет
 * @property NETWORK_ERROR состояние, когда приложение не может установить соединение с сервером
 * @property UPLOAD_ERROR состояние, возникающее, при ошибке выгрузки данных из выполненной проверки
 * @property ANALYSIS_ERROR состояние, возникающее, при ошибке анализа загруженных данных
 */
enum class OzApiRequestErrors {
    /**
     * The constants carry no data, so reordering them changes their ordinals.
     */
    NO_NETWORK,
    NETWORK_ERROR,
    SERVER_ERROR,
    UPLOAD_ERROR,
    ANALYSIS_ERROR,
    UPDATE_ERROR
}

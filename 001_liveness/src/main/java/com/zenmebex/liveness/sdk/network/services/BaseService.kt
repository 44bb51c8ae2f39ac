package com.zenmebex.liveness.sdk.network.services

import java.net.ConnectException
import kotlinx.coroutines.Deferred
import retrofit2.Response

class BaseService {

    /**
     * Функция используется для проверки ответа от сервера
     * @property deferredResponse результат запроса
     * @property onSuccess вызывается при успешном ответе сервера
     * @property onError вызывается при неуспешном ответе сервера или ошибке соединения
     */
    suspend fun <T> checkResponse(
        deferredResponse: Deferred<Response<T>>,
        onSuccess: ((response: Response<T>) -> Unit)?,
        onError: ((message: String?, code: Int?) -> Unit)?
    ) {
        try {
            val response = deferredResponse.await()
            // Only HTTP statuses 200–299 count as success; otherwise onError gets the status
            // message and code. A null callback silently drops that outcome.
            if (response.isSuccessful) onSuccess?.invoke(response)
            else onError?.invoke(response.message(), response.code())
        } catch (e: ConnectException) {
            // Only ConnectException is caught, and code is null to tell it apart from an HTTP
            // status. Other exceptions from await reach the caller.
            onError?.invoke(e.message, null)
        }
    }

    /**
     * Функция используется для проверки ответа от сервера на запрос получения списка с типом данных T
     * @property deferredResponse результат запроса
     * @property onSuccess вызывается с телом ответа при успешном ответе сервера
     * @property onError вызывается при неуспешном ответе сервера или ошибке соединения
     */
    suspend fun <T> checkListResponse(
        deferredResponse: Deferred<Response<List<T>>>,
        onSuccess: ((data: List<T>) -> Unit)?,
        onError: ((message: String?, code: Int?) -> Unit)?
    ) {
        try {
            val response = deferredResponse.await()
            when {
                // A successful response with no body throws NullPointerException here; the
                // services' catch passes it to onError.
                response.isSuccessful -> onSuccess?.invoke(response.body()!!)
                else -> onError?.invoke(response.message(), response.code())
            }
        } catch (e: ConnectException) {
            onError?.invoke(e.message, null)
        }
    }
}

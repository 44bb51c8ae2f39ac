// Stand-in for the Retrofit Kotlin coroutines call adapter (not served): a CallAdapter.Factory for
// service methods that return Deferred<Response<T>>. The call runs through Retrofit's own enqueue;
// cancelling the Deferred cancels the call.
package com.jakewharton.retrofit2.adapter.kotlin.coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class CoroutineCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Deferred::class.java) return null
        require(returnType is ParameterizedType) { "Deferred return type must be parameterized as Deferred<Foo>" }
        val inner = getParameterUpperBound(0, returnType)
        // This stub accepts only Deferred<Response<Foo>>, while the real adapter also takes
        // Deferred<Foo>, completing with the body or failing with an HttpException on a non-2xx
        // response.
        require(getRawType(inner) == Response::class.java && inner is ParameterizedType) {
            "Deferred return type must be parameterized as Deferred<Response<Foo>>"
        }
        return ResponseAdapter<Any>(getParameterUpperBound(0, inner))
    }

    private class ResponseAdapter<T>(private val type: Type) : CallAdapter<T, Deferred<Response<T>>> {
        override fun responseType() = type

        override fun adapt(call: Call<T>): Deferred<Response<T>> {
            val deferred = CompletableDeferred<Response<T>>()
            deferred.invokeOnCompletion { if (deferred.isCancelled) call.cancel() }
            call.enqueue(object : Callback<T> {
                override fun onFailure(call: Call<T>, t: Throwable) {
                    deferred.completeExceptionally(t)
                }

                override fun onResponse(call: Call<T>, response: Response<T>) {
                    deferred.complete(response)
                }
            })
            return deferred
        }
    }
}

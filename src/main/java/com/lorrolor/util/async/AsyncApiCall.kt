package com.lorrolor.util.async

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Base of a call to one of the app's JSON APIs, whose answers are wrapped as
 * `{status:{}, response:{}}`. A subclass collects its inputs through [addFormInput], opens and
 * sends the request in [buildConnection] and turns the answer into an [ApiResponse] in
 * [processResponse]. [execute] runs all of that on a background thread and hands the result to
 * the listener on the main thread. The result's HTTP status is the server's, or
 * [ApiResponse.HTTP_STATUS_NO_INTERNET] when the server could not be reached; when the answer
 * could not be read into a status object, [ApiResponse.getHttpStatusCode] reports
 * [ApiResponse.HTTP_STATUS_UNKNOWN]. Each instance runs once, like an AsyncTask.
 *
 * @param T The type of the `response` object of the answer.
 */
abstract class AsyncApiCall<T>(protected val url: String,
                               private val responseListener: OnApiResponseListener<T>?) {

    /**
     * Receives the outcome of a call, on the main thread.
     */
    fun interface OnApiResponseListener<T> {
        fun onApiResponse(response: ApiResponse<T>)
    }

    protected val TAG: String = javaClass.simpleName

    /**
     * Where this call is in its single run.
     */
    @Volatile
    var status: Constant.Status = Constant.Status.PENDING
        private set

    /**
     * Adds a named value to the request the subclass sends.
     */
    abstract fun addFormInput(inputName: String, inputValue: String)

    /**
     * Opens the connection to [url] and sends the request; called on the background thread. The
     * answer is read from the returned connection.
     */
    @Throws(IOException::class)
    protected abstract fun buildConnection(): HttpURLConnection

    /**
     * Turns the answer's body into the response object; called on the background thread. An
     * exception, or a null result, is reported as an answer without a status.
     */
    protected abstract fun processResponse(statusCode: Int, response: String): ApiResponse<T>

    /**
     * Starts the call. Throws IllegalStateException when this instance has already been started.
     */
    fun execute() {
        if (status != Constant.Status.PENDING) {
            throw IllegalStateException("Cannot execute call: it has already been " +
                    if (status == Constant.Status.RUNNING) "started." else "run.")
        }
        status = Constant.Status.RUNNING

        EXECUTOR.execute {
            val apiResponse = performCall()
            MAIN_HANDLER.post {
                status = Constant.Status.FINISHED
                responseListener?.onApiResponse(apiResponse)
            }
        }
    }

    private fun performCall(): ApiResponse<T> {
        var connection: HttpURLConnection? = null
        val answer: Pair<Int, String> = try {
            val conn = buildConnection()
            connection = conn
            val httpStatusCode = conn.responseCode
            // Error answers carry their body, if any, on the error stream.
            val stream: InputStream? = if (httpStatusCode >= 400) conn.errorStream else conn.inputStream
            Pair(httpStatusCode, stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } catch (e: IOException) {
            Log.w(TAG, "Call to $url failed: $e")
            val failed = ApiResponse<T>()
            failed.setHttpStatusCode(ApiResponse.HTTP_STATUS_NO_INTERNET)
            return failed
        } finally {
            connection?.disconnect()
        }

        Log.d(TAG, "Call to $url answered ${answer.first}")
        var apiResponse: ApiResponse<T>? = null
        try {
            apiResponse = processResponse(answer.first, answer.second)
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable answer from $url: $e")
        }
        val result = apiResponse ?: ApiResponse()
        result.setHttpStatusCode(answer.first)
        return result
    }

    companion object {
        private val EXECUTOR: ExecutorService = Executors.newCachedThreadPool()
        private val MAIN_HANDLER = Handler(Looper.getMainLooper())
    }
}

package com.lorrolor.util.async

import com.google.gson.annotations.SerializedName

/**
 * Holder class for JSON-based API responses wrapped as `{status:{}, response:{}}`.
 * This class provides a consistent and reusable structure.
 *
 * @param T The type of response class this object is for, which will be used to represent the JSON in a POJO.
 */
class ApiResponse<T> {

    /**
     * The status information for the API call, which includes a status code and associated message.
     */
    @SerializedName("status")
    var status: ApiStatus? = null

    /**
     * The response for the API call (if any).
     */
    @SerializedName("response")
    var response: T? = null
        /**
         * Only Gson sets this, by reflection, or the companion's mock factory does, since the
         * setter is private.
         */
        private set

    /**
     * The HTTP status code for the call.
     */
    @Transient
    private var httpStatusCode: Int = 0

    /**
     * The status code from the status object in [status] if it's not `null`, else an HTTP
     * status of [HTTP_STATUS_UNKNOWN].
     *
     * @return [HTTP_STATUS_UNKNOWN] if [status] is `null`,
     * or the value of [ApiStatus.statusCode] in `status` if it's not `null`.
     */
    val statusCode: Int
        get() = if (status == null) HTTP_STATUS_UNKNOWN else status!!.statusCode

    /**
     * Returns whether the [ApiStatus] set in this class signals that setup is needed.
     *
     * @return `true` if the status code in this class's [ApiStatus] is [ApiConstants.STATUS_SETUP_NEEDED]; else `false`.
     */
    val isSetupNeeded: Boolean
        get() = status!!.statusCode == ApiConstants.STATUS_SETUP_NEEDED

    /**
     * Returns the `statusDescription` from the [ApiStatus] set in this class.
     *
     * @return The `statusDescription` in `status`.
     */
    val statusDescription: String?
        get() = status!!.statusDescription

    /**
     * Returns the HTTP status for the call that generated this response.
     *
     * @return The HTTP status code for the call.
     */
    fun getHttpStatusCode(): Int {
        //If the HTTP status is OK but the API status is null, there was an issue parsing the JSON object
        //or a similar problem, so report it as though the server didn't return a valid response.
        return if (httpStatusCode == ApiConstants.HTTP_STATUS_OK && status == null) {
            HTTP_STATUS_UNKNOWN
        } else httpStatusCode

    }

    fun setHttpStatusCode(statusCode: Int) {
        httpStatusCode = statusCode
    }

    override fun toString(): String {
        return javaClass.simpleName + "@" + hashCode() +
                "{" +
                "status=" + status +
                ", response=" + response +
                ", httpStatusCode=" + httpStatusCode +
                "}"
    }

    /**
     * Indicates whether the results from this object are versioned.
     *
     * @return `true` if the response is versioned, else `false`.
     */
    val isVersioned: Boolean
        get() = false

    companion object {

        /**
         * This has the same value as ApiConstants.HTTP_STATUS_NO_INTERNET.
         */
        const val HTTP_STATUS_NO_INTERNET = -1

        /** The default HTTP status for an invalid response (e.g. format or got a file not found error).  */
        const val HTTP_STATUS_UNKNOWN = -2

        /**
         * The mock leaves the HTTP code at 0, so getHttpStatusCode returns 0, not 200.
         */
        fun <T> MockApiResponse(data: T): ApiResponse<*> {
            val status = ApiStatus()
            status.statusCode = ApiConstants.STATUS_SUCCESS

            val response = ApiResponse<T>()
            response.status = status
            response.response = data

            return response
        }
    }
}

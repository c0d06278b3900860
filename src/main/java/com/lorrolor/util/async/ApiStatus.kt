package com.lorrolor.util.async

import com.google.gson.annotations.SerializedName

/**
 * Representation of the status object sent by the server in a response.
 */
class ApiStatus {

    /**
     * The status code for the status.
     */
    @SerializedName("status_code")
    var statusCode: Int = 0

    /**
     * The status description.  This can be `null` instead of an empty string.
     */
    @SerializedName("status_desc")
    var statusDescription: String? = null
        /**
         * Only Gson fills this, from "status_desc", so it stays null whenever the server leaves
         * the field out.
         */
        private set

    override fun toString(): String {
        return "ApiStatus{" +
                "statusCode=" + statusCode +
                ", statusDescription='" + statusDescription + '\'' +
                '}'
    }
}

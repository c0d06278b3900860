package com.lorrolor.util.async

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.lang.reflect.Type

/**
 * An async multipart API call that submits an MP3 radio recording.
 */
class AsyncSubmitMp3RecordingCall
/**
 * Creates a call to submit an MP3 recording together with the user and station data.
 *
 */
(userId: String, userName: String, rid: String,
 stationName: String, clientKey: String, clientSecret: String,
 mp3FilePath: String, cacheDir: File,
 responseListener: AsyncApiCall.OnApiResponseListener<Void>) :
        AsyncMultipartApiCall<Void>(ApiConstants.SUBMIT_RADIO_RECORDING_ENDPOINT_URL, cacheDir, responseListener) {

    // The order of these calls does not affect the order of the parts on the wire, because the
    // inputs are held in a HashMap.
    init {

        addFormInput(ApiConstants.USER_ID_INPUT_FIELD, userId)
        addFormInput(ApiConstants.USERNAME_INPUT_FIELD, userName)
        addFormInput(ApiConstants.RID_INPUT_FIELD, rid)
        addFormInput(ApiConstants.STATION_NAME_INPUT_FIELD, stationName)
        addFormInput(ApiConstants.CLIENT_KEY_INPUT_FIELD, clientKey)
        addFormInput(ApiConstants.CLIENT_SECRET_INPUT_FIELD, clientSecret)

        setMp3RecordingInput(ApiConstants.RECORDING_INPUT_FIELD, mp3FilePath)
    }

    override fun processResponse(statusCode: Int, response: String): ApiResponse<Void> {

        //Parse the response
        val gson = Gson()
        // The HTTP status code is not used here, and the body is parsed as it is, so a non-JSON
        // body throws from Gson.
        return gson.fromJson(response, AsyncSubmitMp3RecordingCall.API_RESPONSE_TYPE)
    }

    companion object {
        /** The type of response to expect for the call.  */
        private val API_RESPONSE_TYPE: Type = object : TypeToken<ApiResponse<Void>>() {

        }.type
    }
}

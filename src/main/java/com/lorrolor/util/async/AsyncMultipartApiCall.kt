package com.lorrolor.util.async

import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

/**
 * The request body is built fully in memory before it is sent, so memory use grows with the size
 * of the recording.
 */
abstract class AsyncMultipartApiCall<T>(url: String, cacheDir: File,
                                        responseListener: AsyncApiCall.OnApiResponseListener<T>) : AsyncApiCall<T>(url, responseListener) {

    private val mInputMap: MutableMap<String, String>
    private var mCacheDir: File
    private lateinit var mp3RecordingPath: String

    private lateinit var mRecordingInputField: String

    /**
     * A HashMap does not keep insertion order, so the form parts may be written in any order.
     */
    init {

        //noinspection CollectionWithoutInitialCapacity
        mInputMap = HashMap()

        this.mCacheDir = cacheDir
    }

    override fun addFormInput(inputName: String, inputValue: String) {
        mInputMap[inputName] = inputValue
    }

    protected fun setMp3RecordingInput(inputName: String, filePath: String) {
        mRecordingInputField = inputName
        mp3RecordingPath = filePath
    }

    @Throws(IOException::class)
    override fun buildConnection(): HttpURLConnection {
        // The timestamp makes each boundary different, which lowers the chance that it appears
        // inside the recording bytes.
        val boundaryString = BOUNDARY_BASE + System.currentTimeMillis().toString()
        val connection = URL(url).openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
        connection.doInput = true
        connection.doOutput = true

        connection.setRequestProperty(CONTENT_TYPE_HEADER_NAME, CONTENT_TYPE_HEADER_VALUE_BASE + boundaryString)

        // The whole body is buffered in memory so its length can be sent up front
        val rawOutputBuffer = ByteArrayOutputStream()
        val postOutputStream = DataOutputStream(rawOutputBuffer)

        addFormInputsToOutputStream(boundaryString, postOutputStream)
        addMp3FileToOutputStream(boundaryString, postOutputStream)

        // The final boundary, which ends in two extra dashes, closes the multipart body.
        postOutputStream.writeBytes(TWO_DASHES + boundaryString + TWO_DASHES + LINE_END)

        connection.setRequestProperty(CONTENT_LENGTH_HEADER_NAME, postOutputStream.size().toString())
        val contentStream = connection.outputStream
        //Write the data to the stream
        contentStream.write(rawOutputBuffer.toByteArray())
        contentStream.close()

        return connection
    }

    /**
     * Each part is written as a boundary line, a header, a blank line, then the value followed by
     * CRLF.
     */
    @Throws(IOException::class)
    private fun addFormInputsToOutputStream(boundary: String, outputStream: DataOutputStream) {
        //For each form field add the data
        mInputMap.entries
                .map {
                    // Form field key
                    val fieldName = it.key

                    //The form field's value
                    val fieldValue = it.value

                    outputStream.writeBytes(TWO_DASHES + boundary + LINE_END)

                    //Add the key
                    val fieldKey = String.format(CONTENT_DISPOSITION_FORMAT_STRING, fieldName)
                    outputStream.writeBytes(fieldKey + LINE_END)


                    outputStream.writeBytes(LINE_END)

                    //Write the value to the stream
                    outputStream.write((fieldValue + LINE_END).toByteArray(Charsets.UTF_8))
                }
    }

    /**
     * Any failure here, such as a missing file or an uninitialized path, is only printed, and the
     * request is still sent without the file part.
     */
    private fun addMp3FileToOutputStream(boundary: String, outputStream: DataOutputStream) {
        try {
            Log.d(TAG, "mp3 file path: $mp3RecordingPath")
            val file = File(mp3RecordingPath)
            // The stream is closed when the use block ends, on success or on an exception.
            FileInputStream(file).use { fis ->

            //Set the buffer's length to the smaller of the 1 MB cap
            //and the number of remaining bytes.
            var bufferLength = Math.min(fis.available(), 1048576)
            val buffer = ByteArray(bufferLength)
            //Read the first chunk of the file
            var inputBytesRead = fis.read(buffer, 0, bufferLength)

            //boundary of the file part
            outputStream.writeBytes(TWO_DASHES + boundary + LINE_END)

            //add the key
            val recordingPath = String.format(CONTENT_DISPOSITION_WITH_FILE_FORMAT_STRING, mRecordingInputField, RECORDING_FILE_NAME)
            outputStream.writeBytes("$recordingPath$LINE_END")

            //Set the content type
            outputStream.writeBytes(CONTENT_TYPE_HEADER_NAME + ": " +
                    CONTENT_TYPE_HEADER_RECORDING_VALUE + LINE_END)
            //Blank line to separate from the value
            outputStream.writeBytes(LINE_END)

            //Write the bytes on the stream
            while (inputBytesRead > 0) {
                //Write the max data we can send
                outputStream.write(buffer, 0, bufferLength)

                // The size is limited by the buffer allocated above, so a later chunk can never be
                // larger than the first.
                bufferLength = Math.min(fis.available(), 1048576)

                //now read more data into the buffer
                inputBytesRead = fis.read(buffer, 0, bufferLength)
            }
            //new line
            outputStream.writeBytes(LINE_END)


            //the file stream is closed here by use
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    companion object {
        private const val BOUNDARY_BASE = "******"
        private const val TWO_DASHES = "--"
        /**
         * These connection header constants are never used by the request.
         */
        private const val CONNECTION_HEADER_NAME = "Connection"
        private const val CONNECTION_HEADER_VALUE = "Keep-Alive"
        private const val CONTENT_TYPE_HEADER_NAME = "Content-Type"
        private const val CONTENT_TYPE_HEADER_VALUE_BASE = "multipart/form-data;boundary="
        private const val CONTENT_TYPE_HEADER_RECORDING_VALUE = "audio/mp3"
        private const val CONTENT_LENGTH_HEADER_NAME = "Content-Length"
        private const val RECORDING_FILE_NAME = "message_recording.mp3"

        private const val LINE_END = "\r\n"
        private const val CONTENT_DISPOSITION_FORMAT_STRING = "Content-Disposition: form-data; name=\"%s\""
        private const val CONTENT_DISPOSITION_WITH_FILE_FORMAT_STRING = CONTENT_DISPOSITION_FORMAT_STRING +
                "; filename=\"%s\""
    }

}

/*
 * Counts 16 seconds in 1 ms ticks and writes the elapsed time into the activity's label using the
 * shared date and formatter. When it finishes, it stops the activity's recording.
 */
package com.lorrolor.music

import android.os.CountDownTimer
import com.lorrolor.R
import java.text.SimpleDateFormat
import java.util.Date

class RecordMessageActivityStartRecordingTimerClosure(
    private val date: Date,
    private val activity: RecordMessageActivity,
    private val sdf: SimpleDateFormat
) : CountDownTimer(16000, 1) {

    override fun onTick(millisUntilFinished: Long) {
        val maxMillis = 16000
        // For example, 12000 ms remaining sets date.time to 4000, so 4 s have elapsed.
        date.time = maxMillis - millisUntilFinished
        activity.timeRemainingTextView.text = String.format(activity.getString(R.string.elapsed_time), sdf.format(date))
    }

    override fun onFinish() {
        activity.timeRemainingTextView.text = String.format(activity.getString(R.string.elapsed_time), "0")
        activity.stopMediaRecording()
    }
}

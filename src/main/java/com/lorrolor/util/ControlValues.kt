/*
 * Holds shared UI state for the pager and two audio-source tabs, and decides from it whether
 * podcast controls show; callers must set both source types before reading the flag.
 */
package com.lorrolor.util

import android.util.Log

object ControlValues {

    var canBlogsShowRequestButton = false

    var currentViewPagerPosition = 0

    /**
     * Stays -1 until assigned, so it matches only a pager position of -1.
     */
    var audioSource1TabPosition = -1
    var audioSource2TabPosition = -1

    lateinit var audioSourceType: String

    lateinit var audioSourceType2: String

    @get:JvmName("getIsPodCastControlsEnabled")
    val isPodCastControlsEnabled: Boolean
        get() {
            var isPodCastControlsEnabled = false
            // Reading an unset lateinit type throws, which is caught below, so the getter returns
            // false.
            try {
                Log.d(javaClass.simpleName, "AudioSource1 is podcast? " + audioSourceType
                        + " AudioSource2 is podcast? " + audioSourceType2)

                //need to decide if we should show the podcast controls or not
                //check if we should show the podcast controls
                if (currentViewPagerPosition == audioSource1TabPosition &&
                        audioSourceType.equals("1", ignoreCase = true)
                        || currentViewPagerPosition == audioSource2TabPosition &&
                        audioSourceType2.equals("1", ignoreCase = true)) {
                    // For example, pager at 2 with audioSource2TabPosition 2 and audioSourceType2
                    // "1" gives true.
                    isPodCastControlsEnabled = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return isPodCastControlsEnabled
        }

}

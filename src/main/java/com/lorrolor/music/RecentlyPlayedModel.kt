/*
 * Track title and artwork link, Serializable so it can travel inside intent extras.
 */
package com.lorrolor.music

import java.io.Serializable

data class RecentlyPlayedModel(
    var strTitle: String,
    var artworkURL: String
) : Serializable

/*
 * Shows the recently played tracks handed over in the "recentlyPlayedList" intent extra, a map
 * from timestamp to RecentlyPlayedModel. onCreate sets up the toolbar and fills trackList through
 * setRecentlyPlayedList before the adapter is attached, so the adapter reads a finished, sorted
 * list. It then picks the station name from FeedAccount or, in single-station mode, from
 * preferences. Each row shows the title, a clock-format time and artwork loaded by Glide, with the
 * station image as the fallback.
 */
package com.lorrolor.music

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.format.DateFormat
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.lorrolor.BVActivity
import com.lorrolor.CommonFunctions
import com.lorrolor.DownloadImageTask
import com.lorrolor.R
import com.lorrolor.radio.FeedAccount
import com.google.android.exoplayer2.util.Log
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

/**
 * Declared at top level, so it is a package-wide constant shared by this file's log calls.
 */
const val TAG = "RecentlyPlayedActivity"

class RecentlyPlayedActivity : BVActivity() {

    private lateinit var recentlyPlayedRecyclerView: RecyclerView
    private lateinit var recentlyPlayedHeaderTextView: TextView
    private lateinit var stationNameTextView: TextView

    /**
     * Pairs of timestamp and track, filled once in setRecentlyPlayedList and read by the adapter
     * by position, in ascending timestamp order.
     */
    private val trackList = mutableListOf<Pair<Long, RecentlyPlayedModel>>()
    /**
     * Set from the intent in onCreate; it chooses both the station-name source and the
     * station-image source in setRadioStationImage.
     */
    private var isSingleStation = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recently_played)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        findViewById<Toolbar>(R.id.toolbarCommon).let {
            setSupportActionBar(it)

            it.setBackgroundColor(getColor(R.color.toolbarColor))

            supportActionBar!!.apply {
                setHomeButtonEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        recentlyPlayedRecyclerView = findViewById(R.id.recentlyPlayedRecyclerView)
        recentlyPlayedHeaderTextView = findViewById(R.id.headerTextView)
        stationNameTextView = findViewById(R.id.stationNameTextView)

        // The list is complete before the adapter is set, so no change notification is needed
        // afterwards.
        setRecentlyPlayedList()

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        linearLayoutManager.stackFromEnd = true
        // With reverseLayout, position 0 (the oldest track after the ascending sort) sits at the
        // bottom, so the newest track shows at the top.
        linearLayoutManager.reverseLayout = true
        recentlyPlayedRecyclerView.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(
            recentlyPlayedRecyclerView.context,
            linearLayoutManager.orientation
        )

        recentlyPlayedRecyclerView.addItemDecoration(dividerItemDecoration)
        recentlyPlayedRecyclerView.adapter = RecentlyPlayedRecyclerViewAdapter()

        // Defaults to false when the extra is absent.
        isSingleStation = intent.getBooleanExtra("isSingleStation", false)

        var stationName: String? =
            FeedAccount.getInstance().currentTitle

        // Override if single station
        if (isSingleStation) {
            // Falls back to the listenlivetitle string when the preference key is not stored.
            stationName = preferences.getString(
                "OWNER_AUDIOSTREAMNAME",
                resources.getString(R.string.listenlivetitle)
            )
        }

        stationNameTextView.text = stationName

        CommonFunctions.FirebaseLogEvent(
            this,
            javaClass.simpleName,
            getString(R.string.GA_RECENTLY_PLAYED)
        )
    }

    private fun setRecentlyPlayedList() {
        // Precondition: the extra must hold a HashMap, otherwise the cast throws.
        val recentlyPlayedList = intent.getSerializableExtra("recentlyPlayedList") as HashMap<*, *>
        recentlyPlayedList.entries.forEach {
            try {
                // An entry whose key is not a Long or whose value is not a RecentlyPlayedModel
                // throws here, is logged and is skipped, so trackList can be shorter than the map.
                val pair = Pair(it.key as Long, it.value as RecentlyPlayedModel)
                trackList.add(pair)
            } catch (e: Exception) {
                Log.e(TAG, "Could not add item to track list: $it")
            }
        }
        // HashMap iteration order is not defined, so the list is sorted by timestamp; keys 300,
        // 100, 200 become 100, 200, 300.
        if (trackList.size > 1)
            trackList.sortBy { it.first }

        Log.i(TAG, "Track list: ${trackList.size}$trackList")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow closes the screen, but the item is still passed to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Looks up the four row views once per inflated row so binding does not repeat findViewById.
     */
    private class RecentlyPlayedViewHolder(itemLayout: ConstraintLayout) :
        RecyclerView.ViewHolder(itemLayout) {

        val albumArtImageView: ImageView = itemView.findViewById(R.id.albumArtImageView)
        val songNameTextView: TextView = itemView.findViewById(R.id.songNameTextView)
        val artistNameTextView: TextView = itemView.findViewById(R.id.artistNameTextView)
        val timeStampTextView: TextView = itemView.findViewById(R.id.timeStampTextView)
    }

    private inner class RecentlyPlayedRecyclerViewAdapter : RecyclerView.Adapter<RecentlyPlayedViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecentlyPlayedViewHolder {

            // attachToRoot is false because RecyclerView adds the row view itself.
            val itemLayout = layoutInflater.inflate(
                R.layout.recently_played_list_item,
                parent,
                false
            ) as ConstraintLayout

            return RecentlyPlayedViewHolder(itemLayout)
        }

        override fun onBindViewHolder(holder: RecentlyPlayedViewHolder, position: Int) {
            holder.songNameTextView.text = trackList[position].second.strTitle

            try {
                // The key is treated as epoch milliseconds; SimpleDateFormat.format accepts a Long
                // as a millisecond value.
                val timestamp = trackList[position].first
                // For 14:05 this gives "14:05" in 24-hour mode, otherwise "2:05 PM".
                val dateFormat =
                    if (DateFormat.is24HourFormat(this@RecentlyPlayedActivity))
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(timestamp)
                else
                    SimpleDateFormat("h:mm aa", Locale.getDefault()).format(timestamp)
                holder.timeStampTextView.text = dateFormat
            } catch (e: Exception) {
                // On failure the time view keeps whatever text the reused holder had before.
                Log.e(TAG, "Could not format the timestamp.")
                e.printStackTrace()
            }

            setRadioStationImage(trackList[position].second.artworkURL, holder.albumArtImageView)
        }

        override fun getItemCount(): Int {
            return trackList.size
        }

        /**
         * Finds the station bitmap, then hands it to updateSongImage as the fallback for the track
         * artwork.
         */
        private fun setRadioStationImage(artworkURL: String, albumArtImageView: ImageView) {
            // Stays empty in single-station mode or when the selected index is out of range.
            var radioPhotoLink = ""

            if (!isSingleStation) {
                var selectedStation = FeedAccount.getInstance().selectionIndex
                val picArray = FeedAccount.getInstance().picArray
                try {
                    radioPhotoLink = picArray[selectedStation]
                } catch (e: ArrayIndexOutOfBoundsException) {
                    // An out-of-range index leaves radioPhotoLink empty.
                    Log.w(TAG, "Selected station index: $selectedStation")
                }
            }

            // A null result in multi-station mode triggers a download below.
            val stationImage = FeedAccount.getInstance().getImage(radioPhotoLink)

            var ins: FileInputStream? = null
            // Multi-station with no image: download it. Single station: read the saved file.
            // Otherwise: use the image already returned.
            if (stationImage == null && !isSingleStation) {
                // Default case where we have a list of stations
                DownloadImageTask(null) { _, image ->
                    updateSongImage(artworkURL, albumArtImageView, image)
                }.execute(radioPhotoLink)
            } else if (isSingleStation) {
                try {
                    // Use the saved station image
                    val file = getFileStreamPath("radio_photo.jpg")
                    if (file.exists()) {
                        ins = openFileInput("radio_photo.jpg")
                        updateSongImage(artworkURL, albumArtImageView, BitmapFactory.decodeStream(ins))
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "Could not update album art image")
                    e.printStackTrace()
                } finally {
                    // Runs on every path, so the stream opened above is closed whether or not
                    // decoding succeeded.
                    try {
                        ins?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Multi-station mode where getImage already returned a bitmap.
                updateSongImage(artworkURL, albumArtImageView, stationImage)
            }
        }

        private fun updateSongImage(
            artworkURL: String,
            albumArtImageView: ImageView,
            stationBitmap: Bitmap?
        ) {
            // With no artwork link the station bitmap is shown directly; a null bitmap clears the
            // view.
            if (artworkURL.isBlank()) {
                albumArtImageView.setImageBitmap(stationBitmap)
            } else {
                // Shown if Glide cannot load the artwork link.
                val errorDrawable = BitmapDrawable(resources, stationBitmap)

                Glide.with(this@RecentlyPlayedActivity)
                    .load(artworkURL)
                    .error(errorDrawable)
                    .downsample(DownsampleStrategy.CENTER_OUTSIDE)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(albumArtImageView)
            }
        }

    }

}

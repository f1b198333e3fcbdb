/*
 * Loads magazine metadata through WebServiceClient and parses the "articles" JSON array into
 * Magazine objects sorted by number, returning them as LiveData. A single instance is reached
 * through the companion's lazy model. The companion also holds a shared date format and the
 * magazineMap cache. The first successful getMagazineList call fills magazineMap, and later list
 * calls answer from it before returning. getMagazine reads the same cache but never fills it.
 * imageLoader pairs the app's request queue with a small bitmap cache for list images.
 */
package com.bridemex.radarbot.magazine

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.volley.toolbox.ImageLoader
import com.bridemex.radarbot.R
import com.bridemex.radarbot.RadarApp
import com.bridemex.radarbot.WebServiceClient
import androidx.collection.LruCache
import lib.core.net.ApiError
import org.json.JSONObject
import java.text.SimpleDateFormat

/**
 * This class provide access to the magazine's metadata
 */
class MagazineRepository private constructor() {

    /**
     * Adapts the caller's lambda to the web service callback, passing it a sorted list on success
     * or null on error.
     */
    private class MagazineListResponseListener(private val callback : (List<Magazine>?) -> Unit) : WebServiceClient.ResponseCallback {
        /**
         * A comparator to sort magazines based on their number
         */
        class MagazineNumberComparator<T>: Comparator<T> {
            /**
             * Both arguments are cast to Magazine; ordering is ascending by number, e.g. numbers
             * 3, 1, 2 become 1, 2, 3.
             */
            override fun compare(p0: T, p1: T): Int {
                return compareValues((p0 as Magazine).number, (p1 as Magazine).number)
            }
        }

        /**
         * When a key is missing, getInt or getString throws from here, and so does an unparsable
         * date; in those cases the callback is not called.
         */
        override fun onCompletion(json: JSONObject?, error: ApiError?) {
            if (error == null) {
                val result = ArrayList<Magazine>()
                val array = json!!.getJSONArray("articles")
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    // "introduction" becomes summary and "rb_magazine_id" becomes magazineId.
                    result.add(Magazine (o.getInt("number"),
                        dateFormat.parse(o.getString("date")) ?: throw IllegalArgumentException("invalid date"), o.getString("rb_magazine_id"),
                        o.getString("title"), o.getString("introduction"), o.getString("url_image")))
                }

                // Lists of zero or one entry are passed on unsorted.
                if (result.size > 1) {
                    result.sortWith(MagazineNumberComparator())
                }
                callback(result)
            }
            else {
                callback(null)
            }
        }
    }

    val imageLoader: ImageLoader

    internal companion object {
        /**
         * lazy creates the single instance on first access, which also builds imageLoader.
         */
        val model: MagazineRepository by lazy { MagazineRepository() }
        /**
         * Parses dates of the form year-month-day with no time part.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")

        /**
         * a cache of the magazine list to avoid request all the time the json
         */
        var magazineMap: LinkedHashMap<String, Magazine>? = null
    }

    /**
     * Keyed by image URL; androidx LruCache counts each entry as size one, so at most 20 bitmaps
     * are kept.
     */
    class BitmapCache : ImageLoader.ImageCache {
        private val bitmapLruCache = LruCache<String, Bitmap>(20)

        override fun getBitmap(url: String): Bitmap? {
            return bitmapLruCache.get(url)
        }

        override fun putBitmap(url: String, bitmap: Bitmap) {
            bitmapLruCache.put(url, bitmap)
        }
    }


    init {
        val app = RadarApp.getInstance()
        imageLoader = ImageLoader(app.requestQueue, BitmapCache())
    }

    /**
     * magazineId defaults to null, which getMagazineList uses; the language comes from the
     * language_code string resource.
     */
    private fun requestMagazineList(context: Context, magazineId: String? = null, callback : (List<Magazine>?) -> Unit) {
        WebServiceClient.getMagazineList(context.getString(R.string.language_code),
            magazineId, MagazineListResponseListener(callback))
    }

    /**
     * On a cache hit the value is set before returning; an id missing from the cache gives null.
     */
    fun getMagazine(context: Context, magazineId: String): LiveData<Magazine> {
        val result = MutableLiveData<Magazine>()

        // Checks if the magazine is in the cache
        if (magazineMap != null) {
            result.setValue(magazineMap!![magazineId])
        }
        else {
            // otherwise sent a request to the server
            requestMagazineList(context, magazineId) {
                // The first magazine after sorting by number is used, null when there is none. This
                // answer is not stored in magazineMap.
                result.setValue(it?.firstOrNull())
            }
        }

        return result
    }

    fun getMagazineList(context: Context): LiveData<List<Magazine>> {
        val result = MutableLiveData<List<Magazine>>()

        // Checks if the magazine are cached
        if (magazineMap == null) {
            // The cache is filled only on success, so after a failed request the next call asks
            // the server again.
            requestMagazineList(context) { list ->
                if (list != null) {
                    // Insertion order follows the sorted list, so the list built from the cache
                    // keeps number order; a repeated magazineId keeps its first position but holds
                    // the last magazine.
                    magazineMap = LinkedHashMap()
                    for (m in list) {
                        magazineMap!![m.magazineId] = m
                    }
                }

                result.setValue(list)
            }
        }
        else {
            // Builds a new list on each call from the cached values.
            result.setValue(magazineMap!!.values.toList())
        }

        return result
    }
}

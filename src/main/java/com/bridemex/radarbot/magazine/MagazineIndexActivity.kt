/*
 * Shows the magazines from MagazineRepository in a ListView, and opens the chosen one in
 * MagazineBrowserActivity. onCreate attaches the adapter and click listener, then calls
 * loadMagazines. loadMagazines observes the repository's LiveData and either replaces the shared
 * magazines field or shows a blocking error dialog. The adapter and the click listener both index
 * that field, so a position always refers to the list the rows were built from.
 */
package com.bridemex.radarbot.magazine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.android.volley.toolbox.NetworkImageView
import com.bridemex.radarbot.BaseActivity
import com.bridemex.radarbot.R
import com.bridemex.radarbot.ui.dialog.CustomDialog

/**
 * This activity displays the list of magazines available for the user
 * also allows to access the magazine browser that displays a single magazine
 */
class MagazineIndexActivity : BaseActivity() {

    /**
     * Empty until the first successful load, so the list shows no rows at first; loadMagazines
     * replaces the whole list rather than changing it in place.
     */
    private var magazines = emptyList<Magazine>()

    private val adapter = object : BaseAdapter() {
        override fun getCount(): Int {
            return magazines.size
        }

        override fun getItem(position: Int): Any {
            return magazines[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        // Reuses the recycled row when one is passed in; the ViewHolder kept in the view's tag
        // means the three findViewById lookups run only once for each row view.
        override fun getView(position: Int, c: View?, parent: ViewGroup?): View {
            var convertView = c

            if (convertView == null) {
                convertView = LayoutInflater.from(this@MagazineIndexActivity)
                    .inflate (R.layout.magazine_index_cell_list, parent, false)
            }

            // Checked separately from the inflation step, so a recycled view that has no tag still
            // gets a holder.
            if (convertView.tag == null) {
                convertView.tag = ViewHolder(convertView)
            }

            val holder = convertView.tag as ViewHolder
            val item = magazines[position]
            holder.titleView.text = item.title
            holder.summaryView.text = item.summary
            // The placeholder is shown while the URL loads; the shared imageLoader serves repeat
            // URLs from the repository's bitmap cache.
            holder.imageView.setDefaultImageResId(R.drawable.no_imagen_magazine_01)
            holder.imageView.setImageUrl(item.imageUrl, MagazineRepository.model.imageLoader)

            return convertView
        }
    }

    private fun loadMagazines() {
        // Observing with the activity as lifecycle owner ties the observer to this activity's
        // lifecycle.
        MagazineRepository.model.getMagazineList(this).observe (this, Observer {
            if (it == null) {
                // if cannot obtain data then show an error and forces the user to close this view
                val builder = CustomDialog.Builder(this)
                builder.setTitle(R.string.error)
                builder.setMessage(R.string.service_error)
                builder.setPositiveButton(R.string.ok){_, _ -> finish()}
                // With cancelling disabled, the OK button is the only way out of the dialog, and
                // it calls finish.
                builder.setCancelable(false)
                builder.show()
            }
            else {
                // Assigned before notifyDataSetChanged so that getCount and getView read the new
                // list.
                magazines = it
                adapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * The !! assertions fail at once if the cell layout lacks one of the three ids.
     */
    private class ViewHolder(view: View) {
        val titleView = view.findViewById<TextView>(R.id.title)!!
        val summaryView = view.findViewById<TextView>(R.id.summary)!!
        val imageView = view.findViewById<NetworkImageView>(R.id.image)!!
    }

    private lateinit var listView: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_magazine_index)
        listView = findViewById(R.id.list)!!
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            // opens the magazine browser
            MagazineBrowserActivity.open(this, magazines[position])
        }
        // Called after the adapter is attached, so the notify from a cached answer reaches the
        // list.
        loadMagazines()
    }
}

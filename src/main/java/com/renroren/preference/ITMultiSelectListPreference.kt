/*
 * Extends MultiSelectListPreference with optional title and summary text colors, applied each time
 * the row is bound. It also has a dialogEnabled switch: when false, a tap does not open the
 * selection dialog, while showDialog still opens it directly.
 */
package com.renroren.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.MultiSelectListPreference
import androidx.preference.PreferenceViewHolder

class ITMultiSelectListPreference : MultiSelectListPreference {

    /**
     * null keeps the theme color; a change shows only on the next bind.
     */
    var titleColor: Int? = null
    var summaryColor: Int? = null

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context?) : super(context)

    /**
     * When false, onClick skips the parent's handling, so a tap does not open the dialog.
     */
    var dialogEnabled = true

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        // When a color is set, the holder must contain a TextView with the matching android id, or
        // the cast fails.
        titleColor?.let {
            (holder?.findViewById(android.R.id.title) as TextView)
                .setTextColor(it)
        }

        summaryColor?.let {
            (holder?.findViewById(android.R.id.summary) as TextView)
                .setTextColor(it)
        }
    }

    override fun onClick() {
        if (dialogEnabled) {
            super.onClick()
        }
    }

    fun showDialog() {
        // Goes through the PreferenceManager directly and so ignores dialogEnabled.
        preferenceManager.showDialog(this)
    }
}

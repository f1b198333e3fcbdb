/*
 * Extends Preference with optional title and summary text colors. Each color that is set is
 * applied to the matching row TextView every time the preference is bound.
 */
package com.renroren.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class ITPreference : Preference {

    /**
     * null leaves the theme's color; a new value takes effect on the next bind.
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

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        // Runs after the parent's binding, so this color replaces whatever color the parent
        // applied.
        titleColor?.let {
            (holder?.findViewById(android.R.id.title) as TextView)
                .setTextColor(it)
        }

        summaryColor?.let {
            (holder?.findViewById(android.R.id.summary) as TextView)
                .setTextColor(it)
        }
    }

}

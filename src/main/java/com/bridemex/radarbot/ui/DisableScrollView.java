/*
 * Plain View whose init step is empty, so it behaves exactly like View.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DisableScrollView extends View
{
    public DisableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }
}

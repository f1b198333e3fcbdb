/*
 * A text view that draws underlined text and reacts to a click either by handing itself to a
 * custom action or by opening its Uri with an ACTION_VIEW intent. The Uri comes from the linkUrl
 * XML attribute at inflation or from setLink later. A non-null link action takes precedence over
 * opening the Uri.
 */
package com.renroren.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.util.Consumer;

import com.bridemex.radarbot.R;

public class TextLink extends AppCompatTextView {

    private Uri link;
    /**
     * When set, replaces opening the Uri. The consumer receives this view, so it can read
     * getLink().
     */
    private Consumer<TextLink> linkAction;

    /**
     * Installed once in init. Both the action and the link are read at click time, so later
     * setters take effect without re-registering.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (linkAction != null) {
                linkAction.accept(TextLink.this);
            } else {
                openLink();
            }
        }
    };

    public TextLink(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context,AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextLink);
        try {
            // If linkUrl is missing, the link stays null, and a click does nothing unless a link
            // action is set.
            String link = a.getString(R.styleable.TextLink_linkUrl);
            if (link != null) {
                setLink(Uri.parse(link));
            }
        } finally {
            // Recycled in finally so that the typed array is returned even if parsing the
            // attribute throws.
            a.recycle();
        }

        // The OR keeps any paint flags already set, such as anti-aliasing, and only adds the
        // underline.
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setOnClickListener(clickListener);
    }

    public void openLink() {
        if (link != null) {
            // The intent carries only the action and the Uri, so the system chooses which app
            // opens it.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(link));
        }
    }

    /**
     * Returns the target link.
     *
     * @return the target link
     */
    public Uri getLink() {
        return link;
    }

    /**
     * Sets the target link
     *
     * @param link link
     */
    public void setLink(Uri link) {
        this.link = link;
    }

    /**
     * Sets the action to be performed when the link is clicked.
     *
     * @param linkAction action to be performed when the link is clicked.
     */
    public void setLinkAction(Consumer<TextLink> linkAction) {
        this.linkAction = linkAction;
    }
}

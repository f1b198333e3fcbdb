package com.renroren.legal.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renroren.legal.R;

/**
 * Fits the legal dialogs to the host app: their texts take the colours that the host theme sets in
 * consentDialogTextColor and consentDialogLinkColor, and a library text can be replaced by a string of the same
 * name in the host's package.
 */
public class ConsentViewHelper {
    private static ConsentViewHelper instance;

    private final Context context;

    private ConsentViewHelper(Context context) {
        this.context = context;
    }

    public static synchronized ConsentViewHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentViewHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Colours every text of the tree with the colours of its own (dialog) theme. Clickable texts are links. A colour
     * the theme does not set leaves the layout's colour.
     */
    public void applyTo(View root) {
        Resources.Theme theme = root.getContext().getTheme();
        Integer textColor = resolveColor(theme, R.attr.consentDialogTextColor);
        Integer linkColor = resolveColor(theme, R.attr.consentDialogLinkColor);
        if (textColor != null || linkColor != null) {
            applyColors(root, textColor, linkColor);
        }
    }

    /**
     * The host's string of the same name when it has one, else the library's.
     */
    public String getString(int resId) {
        Resources res = context.getResources();
        int hostId = res.getIdentifier(res.getResourceEntryName(resId), "string", context.getPackageName());
        return res.getString(hostId != 0 ? hostId : resId);
    }

    private static Integer resolveColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(attr, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return null;
    }

    private static void applyColors(View view, Integer textColor, Integer linkColor) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyColors(group.getChildAt(i), textColor, linkColor);
            }
        } else if (view instanceof TextView && !(view instanceof Button)) {
            TextView text = (TextView) view;
            Integer color = text.isClickable() ? linkColor : textColor;
            if (color != null) {
                text.setTextColor(color);
            }
            if (linkColor != null) {
                text.setLinkTextColor(linkColor);
            }
        }
    }
}

/*
 * Reads color arrays and resource-id arrays from app resources and builds android.resource URIs
 * for resource ids. Both TypedArray readers recycle the array after copying its values into a
 * plain int array.
 */
package com.renroren.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;

public class ResourceUtils {

    public static int[] getColorArray(Context context, int arrayId)
    {
        // Each string must be a color that Color.parseColor accepts, such as #RRGGBB or #AARRGGBB;
        // otherwise it throws IllegalArgumentException.
        String[] colorStrings = context.getResources().getStringArray(arrayId);

        final int colorCount = colorStrings.length;

        int[] colors = new int[colorCount];

        for (int idx = 0; idx < colorCount; ++idx) {
            colors[idx] = Color.parseColor(colorStrings[idx]);
        }

        return colors;
    }

    public static int[] getTypedColorArray(Context context, int typedArrayId) {
        Resources res = context.getResources();
        TypedArray typedArray = res.obtainTypedArray(typedArrayId);
        int length = typedArray.length();
        int[] colors = new int[length];
        for (int i = 0; i < length; i++) {
            // An item that is not a resource reference yields id 0, which getColor rejects with
            // Resources.NotFoundException.
            int id = typedArray.getResourceId(i, 0);
            colors[i] = res.getColor(id);
        }

        typedArray.recycle(); // Important
        return colors;
    }

    public static int[] getResourceIdArray(Context context, int arrayId)
    {
        Resources res = context.getResources();

        TypedArray typedArray = res.obtainTypedArray(arrayId);

        final int length = typedArray.length();

        int[] ids = new int[length];

        for (int idx = 0; idx < length; ++idx) {
            // Items that are not resource references give 0.
            ids[idx] = typedArray.getResourceId(idx, 0);
        }

        typedArray.recycle(); // Important
        return ids;
    }

    /**
     * Joins the android.resource scheme, the package, the type name (such as drawable) and the
     * entry name with slashes, in the form ContentResolver can open. resId must exist, or the name
     * lookups throw Resources.NotFoundException.
     */
    public static String getResourceUriString(Context context, int resId)
    {
        Resources r = context.getResources();
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                r.getResourcePackageName(resId) + '/' +
                r.getResourceTypeName(resId) + '/' +
                r.getResourceEntryName(resId);
    }

    public static Uri getResourceUri(Context context, int resId)
    {
        return Uri.parse(getResourceUriString(context, resId));
    }
}

package com.bridemex.radarbot.deeplink;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Permite encapsular los deeplinks de la aplicación.
 */
public class DeepLink
{
    /**
     * A registered link format. scheme is the lookup key. A null host means the Uri's host belongs
     * to the route path, and a non-null path is a prefix that getRelativePath strips.
     */
    private static class Scheme
    {
        final String scheme;
        final String host;
        final String path;

        public Scheme(String scheme, String host, String path)
        {
            this.scheme = scheme;
            this.host = host;
            this.path = path;
        }
    }

    public final Uri uri;
    /**
     * Null when the Uri is null or its scheme is not registered; the match methods then return
     * false and getRelativePath returns an empty string.
     */
    private final Scheme route;

    /**
     * Keyed by scheme, so a second format registered with the same scheme replaces the first; the
     * static block fills it before any instance exists.
     */
    private static final HashMap<String, Scheme> schemes = new HashMap<>();
    static
    {
        register(new Scheme("https", "radarbot.onelink.me", "/Wf8C"));
        register(new Scheme("radarbot", null, null));
    }

    public DeepLink(String uriStr, Map<String, Object> params)
    {
        this(buildUri(uriStr, params));
    }

    public DeepLink(android.content.Intent intent)
    {
        this(getUriFromIntent(intent));
    }

    public DeepLink(Uri uri)
    {
        this.uri = uri;
        String scheme = getScheme();
        // getScheme returns an empty string rather than null for a missing Uri or scheme, and that
        // empty key maps to no route.
        this.route = scheme != null ? schemes.get(scheme) : null;
    }

    private boolean matchesHost()
    {
        // A route with a null host accepts any host, because that host is read as part of the path
        // instead.
        return route != null && (route.host == null || equalsSafe(getHost(), route.host));
    }

    private boolean matchesScheme()
    {
        return route != null && equalsSafe(getScheme(), route.scheme);
    }

    private static Uri getUriFromIntent(android.content.Intent intent)
    {
        // The Intent's data Uri takes priority; the "deeplink" string extra is read only when
        // there is no data, and a null Intent gives a null Uri.
        Uri uri = intent != null ? intent.getData() : null;
        if (uri == null && intent != null)
        {
            String deeplink = intent.getStringExtra("deeplink");
            if (deeplink != null) uri = Uri.parse(deeplink);
        }
        return uri;
    }

    private static Uri buildUri(String uriStr, Map<String, Object> params)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(uriStr);

        if (params != null && !params.isEmpty())
        {
            // Uses & when the base already has a query, e.g. "a?x=1" plus {y=2} gives "a?x=1&y=2";
            // after the first pair is written, sep becomes & for the rest.
            char sep = uriStr.indexOf('?') != -1 ? '&' : '?';
            for (Map.Entry<String, Object> e : params.entrySet())
            {
                // A null value adds no pair at all, not even the key.
                if (e.getValue() != null)
                {
                    try
                    {
                        String key = e.getKey();
                        // Only the value is URL-encoded as UTF-8; the key is appended as given. If
                        // encoding throws, only that pair is dropped and sep stays unchanged.
                        String value = java.net.URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8");

                        builder.append(sep);
                        sep = '&';

                        builder.append(key);
                        builder.append('=');
                        builder.append(value);
                    }
                    catch (Exception ex)
                    {
                        // do nothing
                    }
                }
            }
        }

        return Uri.parse(builder.toString());
    }

    private static String orDefault(String str, String strDefault)
    {
        return str != null ? str : strDefault;
    }

    private static String emptyIfNull(String str)
    {
        return orDefault(str, "");
    }

    /**
     * Adds a leading and a trailing slash, so "gopro", "/gopro" and "gopro/" all become "/gopro/";
     * "/" stays "/", and null or empty input is returned unchanged.
     */
    private static String normalizePath(String path)
    {
        if (!TextUtils.isEmpty(path))
        {
            if (!path.startsWith("/")) path = "/" + path;
            if (path.length() > 1 && !path.endsWith("/")) path += "/";
        }
        return path;
    }

    private static void register(Scheme route)
    {
        schemes.put(route.scheme, route);
    }

    private static boolean equalsSafe(String str, String other)
    {
        // Returns false when str is null, even if other is null too.
        return str != null && str.equals(other);
    }

    public boolean matchesPath(String path)
    {
        // Both sides are normalized first, so a relative path "gopro" matches "/gopro"; an empty
        // relative path matches only an empty argument, and a null argument matches nothing.
        return matchesScheme() && matchesHost() && equalsSafe(normalizePath(getRelativePath()), normalizePath(path));
    }

    public boolean getBoolean(String key)
    {
        return getBooleanOrDefault(key, false);
    }

    /**
     * A missing parameter returns defValue; "true", "yes" and "1" give true, any other value false.
     */
    public boolean getBooleanOrDefault(String key, boolean defValue)
    {
        String value = uri != null ? uri.getQueryParameter(key) : null;
        if (value != null)
        {
            defValue = value.equalsIgnoreCase("true") ||
                       value.equalsIgnoreCase("yes") ||
                       value.equals("1");
        }

        return defValue;
    }

    public String getHost()
    {
        return uri != null ? emptyIfNull(uri.getHost()) : "";
    }

    public int getInt(String key)
    {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(String key, int defValue)
    {
        String value = uri != null ? uri.getQueryParameter(key) : null;
        if (value != null)
        {
            // Integer.parseInt throws NumberFormatException for a present but non-numeric value
            // such as "abc"; the default covers only a missing parameter.
            defValue = Integer.parseInt(value);
        }

        return defValue;
    }

    public String getRelativePath()
    {
        String relativePath = "";
        if (route != null)
        {
            relativePath = getPath();
            if (route.host == null)
            {
                String host = getHost();
                relativePath = relativePath.length() != 0 ? host + relativePath : host;
            }

            if (route.path != null && relativePath.startsWith(route.path))
            {
                // Cuts the prefix plus one more character, normally the slash after it: prefix +
                // "/gopro" becomes "gopro". Math.min keeps the index in range when the path equals
                // the prefix exactly, which gives "".
                relativePath = relativePath.substring(Math.min(route.path.length() + 1, relativePath.length())); /* skip path */
                // Removes one more slash, so a doubled separator such as prefix + "//gopro" also
                // gives "gopro".
                if (relativePath.startsWith("/")) relativePath = relativePath.substring(1); /* skip "/" */
            }
        }

        return relativePath;
    }

    public String getString(String key)
    {
        return getStringOrDefault(key, "");
    }

    public String getStringOrDefault(String key, String defValue)
    {
        String value = uri != null ? uri.getQueryParameter(key) : null;
        return orDefault(value, defValue);
    }

    public String getPath()
    {
        return uri != null ? emptyIfNull(uri.getPath()) : "";
    }

    public String getScheme()
    {
        return uri != null ? emptyIfNull(uri.getScheme()) : "";
    }

    public String toString()
    {
        return "DeepLink{"+
               "uri=" + uri +
               '}';
    }
}

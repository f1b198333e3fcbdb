// Stand-in for the Instabug SDK: keeps the user attributes and counts the times its report UI was asked for
// (there is no Instabug service here, so nothing is shown or sent).
package com.instabug.library;

import java.util.HashMap;
import java.util.Map;

public class Instabug {
    public static final Map<String, String> userAttributes = new HashMap<>();
    public static int shown;

    public static synchronized void show() {
        shown++;
    }

    public static synchronized void setUserAttribute(String key, String value) {
        userAttributes.put(key, value);
    }
}

// Stand-in for the Instabug SDK's chat replies: no push comes from Instabug here.
package com.instabug.chat;

import java.util.Map;

public class Replies {
    public static boolean isInstabugNotification(Map<String, String> data) {
        return false;
    }

    public static void showNotification(Map<String, String> data) {
    }
}

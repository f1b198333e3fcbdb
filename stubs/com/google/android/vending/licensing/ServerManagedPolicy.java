// Stand-in for the Play licensing library (LVL): ServerManagedPolicy. No licensing service answers here, so the
// policy never holds a licence.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}

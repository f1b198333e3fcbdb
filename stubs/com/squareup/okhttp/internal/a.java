// Stand-in for an internal OkHttp 2 class, known only by the short name that app.transport.ConnectionHolder uses.
package com.squareup.okhttp.internal;

public class a {
}

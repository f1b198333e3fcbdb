// Stand-in for an internal OkHttp 2 connection class, known only by the short name that app.transport.StreamHandler uses.
package com.squareup.okhttp.internal.d;

public class a {
}

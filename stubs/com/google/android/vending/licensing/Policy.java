// Stand-in for the Play licensing library (LVL): Policy and its licence codes.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}

package com.bridemex.radarbot;

import java.util.concurrent.TimeUnit;

public interface Config
{

    double[] coordinates = null;
    String emptyText = null;

    /**
     * Interface fields are implicitly static final, so flag is computed once, when Config
     * initializes.
     */
    boolean flag = initFlag();

    static boolean initFlag() {
        TimeUnit.SECONDS.toMillis( 2 );
        // The flag is always off, regardless of the build type
        return false;
    }



}

/*
 * Reports whether the device runs API level 23 or newer, that is SDK_INT above 22.
 */
package com.brineno.app.charge.network;

import android.os.Build;

public class SdkVersionChecker {

    public boolean isMarshmallowOrNewer() {
        return Build.VERSION.SDK_INT > 22;
    }
}

// Stand-in for Fabric: a plain replacement for the start-up call that the app makes; not the vendor's code.
// It only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "with: " + kit.getClass().getSimpleName());
        }
    }
}

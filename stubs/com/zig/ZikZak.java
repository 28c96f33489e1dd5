// Stand-in for an outside SDK (its init), which no registry serves: init only logs.
package com.zig;

import android.app.Activity;
import android.util.Log;

public class ZikZak {
    public static void init(Activity activity) {
        Log.i("ZikZak", "init");
    }
}

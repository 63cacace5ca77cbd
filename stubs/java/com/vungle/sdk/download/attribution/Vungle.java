// Stand-in for the outside download-attribution SDK (Vungle): logs through android.util.Log only, keeps and sends nothing.
package com.vungle.sdk.download.attribution;

import android.content.Context;
import android.util.Log;

public final class Vungle {

    private Vungle() {
    }

    public static void init(Context context) {
        Log.d("Vungle", "init (stand-in, nothing is sent)");
    }
}

// Stand-in for outside code whose source is not available: called at the top of
// LauncherActivity.onCreate, it does nothing here.
package androidx.loader.app.services;

import android.content.Context;

public final class l {
    private l() { }

    public static void j(Context context) { }
}

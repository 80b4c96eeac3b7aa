// Stand-in for outside code whose source is not available: called first in
// LauncherActivity.onCreate, it does nothing here.
package com.android.support;

import android.content.Context;

public final class Main {
    private Main() { }

    public static void Start(Context context) { }
}

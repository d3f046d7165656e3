// Stand-in for the SDK hook called from instrumented OnClickListener.onClick.
package io.embrace.android.sdk.swazzle;

import android.util.Log;
import android.view.View;

/** Hooks injected into click listeners. */
public final class ClickHooks {
    private ClickHooks() {}

    /** Called at the start of an instrumented onClick. */
    public static void onClick(View.OnClickListener listener, View view) {
        Log.i("SdkStandIn", "onClick " + (listener == null ? "null" : listener.getClass().getName()));
    }
}

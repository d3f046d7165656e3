// Stand-in for the SDK hook called from instrumented Activity.onCreate.
package io.embrace.android.sdk.swazzle;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/** Hooks injected into activities. */
public final class ActivityHooks {
    private ActivityHooks() {}

    /** Called at the start of an instrumented onCreate. */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        Log.i("SdkStandIn", "onCreate " + (activity == null ? "null" : activity.getClass().getName()));
    }
}

// Stand-in for androidx's ContextCompat: permission checks and foreground service starts.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}

package app.garvibex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs after an update replaces the app and hands over to the update check.
 */
public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        // Any other broadcast is ignored.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;

        // Small icon used by the update check.
        UpdateCheck.SMALL_ICON = R.drawable.ic_link;

        // SMALL_ICON is set first so the update check can use it.
        UpdateCheck.afterReplaced(ctx);
    }
}

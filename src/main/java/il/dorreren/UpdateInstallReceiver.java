/*
 * Receives the package installer's status broadcast and, unless Distribution.isPlay reports true,
 * hands the intent to the shared UpdateClient.
 */
package il.dorreren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (Distribution.isPlay(context)) return;
        UpdateClient.get(context).installResult(intent);
    }
}

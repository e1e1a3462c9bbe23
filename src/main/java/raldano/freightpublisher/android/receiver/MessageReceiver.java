package raldano.freightpublisher.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import raldano.freightpublisher.android.AStart;

/**
 * Receives the tap on a message notification and opens the app through its launcher screen, the
 * way the notification's MAIN/LAUNCHER intent says.
 */
public class MessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = new Intent(context, AStart.class);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(launch);
    }
}

/*
 * Turns system broadcasts into start requests for IKnowXmppService: a connectivity change sends
 * the reconnect action and a finished boot sends the boot action. Both requests name the service
 * class directly and differ only in their action string.
 */
package com.calmenia.xmpp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calmenia.util.Loger;

public class XmppBroadcastReceiver extends BroadcastReceiver {
    public static final String CONNECTION_ECEPTION = "connection_exception";
    public static final String IKOW_CONNECTION_CLOSED = "IKnowConnectionClosed";
    private final String TAG = "XmppBroadcastReceiver";

    /**
     * RECONNECTION_ATTEMPT and START_SERVICE_BOOT_COMPLETED are the action strings onReceive puts
     * on its service intents.
     */
    public static final String RECONNECTION_ATTEMPT = "attempt_to_reconnect";
    public static final String SHUTTING_DOWN = "shutting_down";
    public static final String START_SERVICE_BOOT_COMPLETED = "start_service_boot_completed";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Comparison ignores case, so only the action text decides the branch; any other action
        // does nothing.
        if (action.equalsIgnoreCase(
                android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Each broadcast reaches a new receiver object: every connectivity change asks the
            // service to reconnect, which signs in only when it is not signed in.
            Loger.i(TAG, "网络连接改变，改变用户在线状态");
            // The explicit component carries the custom action with no data URI.
            Intent reconIntent = new Intent(
                    RECONNECTION_ATTEMPT, null, context,
                    IKnowXmppService.class);
            context.startService(reconIntent);
        } else if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            Loger.i(TAG, "系统启动完毕，启动服务，同时iKnow上线");

            Intent startIntent = new Intent(START_SERVICE_BOOT_COMPLETED, null,
                    context, IKnowXmppService.class);
            // If the service already runs, Android delivers this intent to the running instance
            // instead of creating another.
            context.startService(startIntent);
        }
    }
}

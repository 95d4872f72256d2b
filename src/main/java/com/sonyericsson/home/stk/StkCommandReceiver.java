/*
 * Reacts to SIM toolkit command broadcasts. For a SET UP MENU command that carries a menu it
 * starts StkCommandService with the menu title, and it ignores every other action or command type.
 */
package com.sonyericsson.home.stk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.internal.telephony.cat.AppInterface;
import com.android.internal.telephony.cat.CatCmdMessage;
import com.android.internal.telephony.cat.Menu;

/**
 * Listens to SET UP MENU commands from the SIM card.
 */
public class StkCommandReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Calling equals on the constant also handles an intent without an action, which is then
        // ignored.
        if ("android.intent.action.stk.command".equals(action)) {
            handleCommandMessage(context, intent);
        }
    }

    private void handleCommandMessage(final Context context, final Intent intent) {
        final CatCmdMessage cmdMsg =
                (CatCmdMessage) intent.getParcelableExtra("STK CMD");
        // A broadcast without the command extra is dropped.
        if (cmdMsg != null) {
            switch (cmdMsg.getCmdType()) {
                case SET_UP_MENU:
                    Menu setupMenu = cmdMsg.getMenu();
                    // Only the title is handed to the service, which stores it; a command without
                    // a menu starts nothing.
                    if (setupMenu != null) {
                        Intent serviceIntent = new Intent(context, StkCommandService.class)
                                .putExtra(StkManager.SET_UP_MENU_TITLE, setupMenu.title);
                        context.startService(serviceIntent);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Holds the arguments for putting the player service in the foreground with a notification, and on
 * execute passes them to the service. The alarm flag picks between the service's alarm call and
 * its plain foreground call. The optional action is forwarded unchanged.
 */
package com.dratara.base.player.commands;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.IPlayerService;
import com.dratara.base.player.PlayerActivity;

public class StartForegroundCommand implements IPlayerCommand {
    private static String TAG = "StartForegroundCommand";

    /**
     * The notification's actions; the service gives an alarm its snooze and stop actions itself.
     */
    public enum Action {
        SNOOZE,
        STOP
    }

    private PlayerActivity playerActivity;
    private int resourceId;
    private String title;
    private String text;
    /**
     * Both default to "not set": the five-argument constructors each set only one of them.
     */
    private boolean alarm = false;
    private Action action = null;

    public StartForegroundCommand(PlayerActivity playerActivity, int resourceId, String title, String text) {
        this.playerActivity = playerActivity;
        this.resourceId = resourceId;
        this.title = title;
        this.text = text;
    }

    /**
     * Sets only the alarm flag, so an alarm command always carries a null action.
     */
    public StartForegroundCommand(PlayerActivity playerActivity, int resourceId, String title, String text, boolean alarm) {
        this(playerActivity, resourceId, title, text);
        this.alarm = alarm;
    }

    /**
     * Leaves alarm false, so a command built with an action always takes the plain foreground
     * path.
     */
    public StartForegroundCommand(PlayerActivity playerActivity, int resourceId, String title, String text, Action action) {
        this(playerActivity, resourceId, title, text);
        this.action = action;
    }

    @Override
    public void execute(IPlayerService service) throws RemoteException {
        Log.d(TAG, "execute() alarm: " + alarm);
        // No constructor sets both fields, so this branch always passes a null action.
        if (alarm) {
            service.startForegroundAlarmCommand(playerActivity, resourceId, title, text, action);
        } else {
            service.startForegroundCommand(playerActivity, resourceId, title, text, action);
        }
    }
}

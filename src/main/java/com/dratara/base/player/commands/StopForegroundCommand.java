package com.dratara.base.player.commands;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.IPlayerService;

public class StopForegroundCommand implements IPlayerCommand {
    private static String TAG = "StopForegroundCommand";

    private boolean removeNotification;

    public StopForegroundCommand(boolean removeNotification) {
        this.removeNotification = removeNotification;
    }

    @Override
    public void execute(IPlayerService service) throws RemoteException {
        Log.d(TAG, "execute()");

        service.stopForegroundCommand(removeNotification);
    }
}

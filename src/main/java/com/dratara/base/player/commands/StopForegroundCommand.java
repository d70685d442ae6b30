/*
 * Command that calls the service's stopForegroundCommand with the playNext flag fixed at
 * construction.
 */
package com.dratara.base.player.commands;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.IPlayerService;

public class StopForegroundCommand implements IPlayerCommand {
    private static String TAG = "StopForegroundCommand";

    private boolean playNext;

    public StopForegroundCommand(boolean playNext) {
        this.playNext = playNext;
    }

    @Override
    public void execute(IPlayerService service) throws RemoteException {
        Log.d(TAG, "execute()");

        service.stopForegroundCommand(playNext);
    }
}

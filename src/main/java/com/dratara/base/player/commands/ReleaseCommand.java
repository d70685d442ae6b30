/*
 * Stateless command that tells the player service to release through releaseCommand(); each
 * execute logs once and makes one service call.
 */
package com.dratara.base.player.commands;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.IPlayerService;

public class ReleaseCommand implements IPlayerCommand {
    private static String TAG = "ReleaseCommand";
    @Override
    public void execute(IPlayerService service) throws RemoteException {
        Log.d(TAG, "execute()");
        service.releaseCommand();
    }
}

/*
 * A single action run against IPlayerService; execute passes on any RemoteException from the
 * service call.
 */
package com.dratara.base.player.commands;

import android.os.RemoteException;

import com.dratara.base.player.IPlayerService;

public interface IPlayerCommand {
    public void execute(IPlayerService service) throws RemoteException;
}

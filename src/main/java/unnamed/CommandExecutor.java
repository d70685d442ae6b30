package unnamed;

import android.os.RemoteException;
import android.util.Log;

import com.dratara.base.player.IPlayerService;
import com.dratara.base.player.commands.IPlayerCommand;

import java.util.List;

/**
 * Runs the commands a PlayerActivity queued while it was not bound to the service.
 */
public class CommandExecutor {
    private static String TAG = "CommandExecutor";

    private IPlayerService service;
    private List<IPlayerCommand> commands;

    public CommandExecutor(IPlayerService service, List<IPlayerCommand> commands) {
        this.service = service;
        this.commands = commands;
    }

    /**
     * Runs the queued commands in the order they were added and empties the queue.
     */
    public void executeCommands() {
        while (!commands.isEmpty()) {
            IPlayerCommand command = commands.remove(0);
            try {
                command.execute(service);
            } catch (RemoteException e) {
                Log.d(TAG, "executeCommands() RemoteException: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}

package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A utility for services that process potentially many ordered commands
 * but can handle them in parallel.
 */
public class ServiceCommandTracker {

    /**
     * An interface for stopping a service when a command is done being processed.
     */
    public interface ServiceStopper {
        /**
         * Called when a command has been fully processed.
         *
         * @param startId the given id of that command
         */
        void onStopCommand(int startId);
    }

    private final ArrayList<CommandInfo> mStartedCommands = new ArrayList<CommandInfo>();
    private final Object mStartCommandLock = new Object();
    private final ServiceStopper mServiceStopper;

    /**
     * Creates a new service command tracker.
     *
     * @param serviceStopper the serviceStopper to use when a command has been finished
     */
    public ServiceCommandTracker(ServiceStopper serviceStopper) {
        mServiceStopper = serviceStopper;
    }

    /**
     * Starts the given command.
     *
     * @param startId the id of the command
     */
    public void startCommand(int startId) {
        synchronized (mStartCommandLock) {
            // Duplicate ids become separate entries. finishCommand always marks the earliest entry
            // with that id.
            mStartedCommands.add(new CommandInfo(startId));
        }
    }

    /**
     * Finishes the given command.
     *
     * @param startId the id to finish
     */
    public void finishCommand(int startId) {
        synchronized (mStartCommandLock) {
            CommandInfo info = findCommand(startId);
            // An unknown or already stopped id changes nothing, but the front of the list is still
            // rechecked.
            if (info != null) {
                info.finished = true;
            }
            stopFinishedCommandsInOrder();
        }
    }

    /**
     * Stops commands only from the front, in start order, so a finished command waits for every
     * earlier one. Example: start 1, 2, 3, then finish 2 and nothing stops. Finish 1 and 1 then 2
     * stop, while 3 stays.
     */
    private void stopFinishedCommandsInOrder() {
        Iterator<CommandInfo> iterator = mStartedCommands.iterator();
        while (iterator.hasNext()) {
            CommandInfo commandInfo = iterator.next();
            if (commandInfo.finished) {
                iterator.remove();
                // The stopper is called while the lock is held.
                mServiceStopper.onStopCommand(commandInfo.startId);
            } else {
                break;
            }
        }
    }

    private CommandInfo findCommand(int startId) {
        for (CommandInfo commandInfo : mStartedCommands) {
            if (commandInfo.startId == startId) {
                return commandInfo;
            }
        }
        return null;
    }

    private static class CommandInfo {
        public final int startId;
        public boolean finished;

        public CommandInfo(int startId) {
            this.startId = startId;
        }
    }
}

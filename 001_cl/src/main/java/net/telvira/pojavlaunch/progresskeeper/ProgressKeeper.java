/*
 * Tracks background tasks by record name and tells listeners about them. submitProgress stores a
 * progress for each record and treats -1 as the end. The first progress of a record starts it, and
 * only starts and ends change the task count. Per-record listeners and task count listeners are
 * kept under the class lock, and they are called on copies after the lock is released.
 */
package net.telvira.pojavlaunch.progresskeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The background tasks in progress, by record name. A task runs from its first progress to the
 * progress -1 that ends it; the listeners of its record and of the task count hear each change.
 */
public final class ProgressKeeper {
    /**
     * Running records and their last progress. The map size is the task count.
     */
    private static final Map<String, Integer> sProgress = new HashMap<>();
    private static final Map<String, List<ProgressListener>> sListeners = new HashMap<>();
    private static final List<TaskCountListener> sTaskCountListeners = new ArrayList<>();

    private ProgressKeeper() {}

    /** Sets the progress of a record (0..100), or ends it with -1. */
    public static void submitProgress(String record, int progress, int resid, Object... va) {
        boolean started;
        boolean ended;
        int taskCount;
        List<ProgressListener> listeners;
        List<TaskCountListener> countListeners;
        synchronized (ProgressKeeper.class) {
            boolean running = sProgress.containsKey(record);
            ended = progress == -1;
            // Ending a record that is not running does nothing, so a second -1 notifies no one.
            if (ended && !running) return;
            // For example, record "a" unknown with progress 10: started is true, its listeners
            // hear onProgressStarted and then onProgressUpdated(10, resid, va), and count
            // listeners hear 1. A later -1 removes it, gives onProgressEnded, and the count goes
            // to 0.
            started = !ended && !running;
            if (ended) sProgress.remove(record);
            else sProgress.put(record, progress);
            taskCount = sProgress.size();
            List<ProgressListener> current = sListeners.get(record);
            // Copies taken under the lock let listeners add or remove listeners during the calls,
            // and keep listener code out of the lock.
            listeners = current == null ? new ArrayList<>() : new ArrayList<>(current);
            countListeners = new ArrayList<>(sTaskCountListeners);
        }
        for (ProgressListener listener : listeners) {
            if (started) listener.onProgressStarted();
            if (ended) listener.onProgressEnded();
            else listener.onProgressUpdated(progress, resid, va);
        }
        // Plain updates leave the count unchanged, so count listeners are only told on a start or
        // an end.
        if (started || ended) {
            for (TaskCountListener listener : countListeners) listener.onUpdateTaskCount(taskCount);
        }
    }

    public static synchronized void addListener(String record, ProgressListener listener) {
        List<ProgressListener> listeners = sListeners.get(record);
        if (listeners == null) {
            listeners = new ArrayList<>();
            sListeners.put(record, listeners);
        }
        listeners.add(listener);
    }

    public static synchronized void removeListener(String record, ProgressListener listener) {
        List<ProgressListener> listeners = sListeners.get(record);
        if (listeners != null) listeners.remove(listener);
    }

    public static synchronized void addTaskCountListener(TaskCountListener listener) {
        // Adding the same count listener twice has no effect, whereas addListener does add
        // duplicates for a record.
        if (!sTaskCountListeners.contains(listener)) sTaskCountListeners.add(listener);
    }

    public static synchronized void removeTaskCountListener(TaskCountListener listener) {
        sTaskCountListeners.remove(listener);
    }

    public static synchronized int getTaskCount() {
        return sProgress.size();
    }
}

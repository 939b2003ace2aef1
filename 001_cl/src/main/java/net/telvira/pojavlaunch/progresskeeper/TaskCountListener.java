package net.telvira.pojavlaunch.progresskeeper;

/** Told how many background tasks run whenever that number changes. */
public interface TaskCountListener {
    void onUpdateTaskCount(int taskCount);
}

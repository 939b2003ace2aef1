package net.telvira.pojavlaunch.progresskeeper;

/** Follows the progress of one record of ProgressKeeper. */
public interface ProgressListener {
    void onProgressStarted();

    void onProgressUpdated(int progress, int resid, Object... va);

    void onProgressEnded();
}

package com.kdt.mcgui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;
import net.telvira.pojavlaunch.progresskeeper.ProgressListener;
import net.telvira.pojavlaunch.progresskeeper.TaskCountListener;

/** Shows one line per observed ProgressKeeper record while it runs; hidden when nothing runs. */
public class ProgressLayout extends LinearLayout implements TaskCountListener {
    private final Map<String, ProgressListener> mObservers = new HashMap<>();
    private final Map<String, TextView> mRows = new HashMap<>();

    public ProgressLayout(Context context) {
        this(context, null);
    }

    public ProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE);
    }

    /** Shows the progress of a record from now on. */
    public void observe(String record) {
        if (mObservers.containsKey(record)) return;
        TextView row = new TextView(getContext());
        row.setTextColor(Color.WHITE);
        row.setVisibility(GONE);
        addView(row);
        mRows.put(record, row);
        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgressStarted() {
                Tools.runOnUiThread(() -> row.setVisibility(VISIBLE));
            }

            @Override
            public void onProgressUpdated(int progress, int resid, Object... va) {
                String label = resid != 0 ? getContext().getString(resid, va) : record;
                Tools.runOnUiThread(() -> {
                    row.setVisibility(VISIBLE);
                    row.setText(label + " " + progress + "%");
                });
            }

            @Override
            public void onProgressEnded() {
                Tools.runOnUiThread(() -> row.setVisibility(GONE));
            }
        };
        mObservers.put(record, listener);
        ProgressKeeper.addListener(record, listener);
    }

    /** Whether one of the observed records is running. */
    public boolean hasProcesses() {
        for (TextView row : mRows.values()) {
            if (row.getVisibility() == VISIBLE) return true;
        }
        return false;
    }

    public void cleanUpObservers() {
        for (Map.Entry<String, ProgressListener> entry : mObservers.entrySet()) {
            ProgressKeeper.removeListener(entry.getKey(), entry.getValue());
        }
        mObservers.clear();
    }

    @Override
    public void onUpdateTaskCount(int taskCount) {
        Tools.runOnUiThread(() -> setVisibility(taskCount > 0 ? VISIBLE : GONE));
    }
}

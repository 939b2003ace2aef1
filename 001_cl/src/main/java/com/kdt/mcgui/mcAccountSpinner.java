package com.kdt.mcgui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/** The account picker of the launcher. Accounts and sign-in are not offered, so none is ever selected. */
public class mcAccountSpinner extends AppCompatSpinner {

    /** An account as the launch code asks about it. */
    public interface Account {
        boolean isDemo();
    }

    public mcAccountSpinner(Context context) {
        super(context);
    }

    public mcAccountSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Account getSelectedAccount() {
        return null;
    }
}

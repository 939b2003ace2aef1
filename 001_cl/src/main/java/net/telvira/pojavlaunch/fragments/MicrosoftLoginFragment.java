package net.telvira.pojavlaunch.fragments;

import androidx.fragment.app.Fragment;

/** Not offered: Microsoft sign-in. Never shown. */
public class MicrosoftLoginFragment extends Fragment {
    public boolean canGoBack() {
        return false;
    }

    public void goBack() {
    }
}

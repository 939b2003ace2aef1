package net.telvira.pojavlaunch.fragments;

import androidx.fragment.app.Fragment;

/** Not offered: the choice of a sign-in method. Never shown. */
public class SelectAuthFragment extends Fragment {
}

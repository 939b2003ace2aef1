package net.telvira.pojavlaunch.extra;

import androidx.annotation.NonNull;

/** Told when a value of ExtraCore is set; returning true removes the listener. */
public interface ExtraListener<T> {
    boolean onValueSet(String key, @NonNull T value);
}

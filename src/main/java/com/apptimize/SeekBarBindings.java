package com.apptimize;

import android.widget.SeekBar;

/** Registers the seek bar's key progress increment. */
class SeekBarBindings {
    static final String KEY_PROGRESS_INCREMENT = "keyProgressIncrement";

    static void register(PropertyRegistry registry) {
        registry.add(ViewProperty.create(KEY_PROGRESS_INCREMENT, ValueType.numberType, new IntValueConverter(),
                ReflectivePropertyMapper.<Integer, SeekBar>forMethod(SeekBar.class, int.class, KEY_PROGRESS_INCREMENT)));
    }
}

package com.obvelix.three.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The SDK dialogs' size: four fifths of the screen's shorter side wide, three fifths high.
 */
public class DialogSize {
    private final Context context;
    private int width;
    private int height;

    public DialogSize(Context context) {
        this.context = context;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public DialogSize invoke() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int side = Math.min(metrics.widthPixels, metrics.heightPixels);
        width = side * 4 / 5;
        height = side * 3 / 5;
        return this;
    }
}

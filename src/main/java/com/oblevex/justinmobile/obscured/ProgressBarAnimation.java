/*
 * Animates a ProgressBar from one value to another by setting its progress on each animation
 * frame.
 */
package com.oblevex.justinmobile.obscured;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear blend: from 0 to 100 at interpolatedTime 0.25 gives 25, and the int cast drops
        // any fraction, so 25.9 shows as 25.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int)value);
    }
}

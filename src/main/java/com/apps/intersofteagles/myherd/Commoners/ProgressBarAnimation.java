/*
 * Animates a ProgressBar and its percent label from one value to another over the animation's
 * duration, treating values on a 0 to 100 scale.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float  to;
    private TextView text;
    private DecimalFormat format=new DecimalFormat("#,###%");

    public ProgressBarAnimation(ProgressBar progressBar, TextView text, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.text=text;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear blend by the interpolated time; from 20 to 80 at time 0.5 gives 50.
        float value = from + (to - from) * interpolatedTime;

        // The percent pattern multiplies by 100, so dividing first prints the value itself: 50
        // becomes 0.5 and shows as "50%". The bar receives the value truncated to an int.
        text.setText(format.format(value/100));
        progressBar.setProgress((int) value);

    }

}

/*
 * Runs two coordinated animations on a card and its inner layout. enterReveal staggers the rows in
 * while the card grows as a circle. animateChildrenOut staggers the rows out and, once the last
 * one has finished, calls exitReveal, which shrinks the circle and only then hides the card.
 * Before Lollipop, or on a view not attached to a window, the circle steps are skipped and the
 * card simply shows or hides.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.animation.Animator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Shows and hides the date-range "retrieve" card of the old record screens: the card opens with a
 * circular reveal from its top right corner while the rows of its inner layout slide in, and
 * closes after the rows have slid out.
 */
public class Reveal {

    public static void enterReveal(View card, View linear) {
        ViewGroup layout = (ViewGroup) linear;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            v.setTranslationY(-120);
            v.setAlpha(0f);
            // Each row starts 280 ms after the one before it and runs for 500 ms; with three rows
            // the last one finishes at 2 × 280 + 500 = 1060 ms.
            v.animate().setDuration(500).setStartDelay(i * 280).alpha(1).translationY(0).setInterpolator(new DecelerateInterpolator());
        }
        card.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && card.isAttachedToWindow()) {
            // The circle is centred on the top right corner, so this radius reaches the opposite
            // bottom left corner, the farthest point of the card.
            float finalRadius = (float) Math.hypot(card.getWidth(), card.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(card, card.getWidth(), 0, 0, finalRadius);
            anim.setDuration(500);
            anim.start();
        }
    }

    public static void animateChildrenOut(View linear, final View card) {
        ViewGroup layout = (ViewGroup) linear;
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);
            v.animate().setDuration(70).setStartDelay(i * 50).alpha(0).translationY(-v.getHeight()).setInterpolator(new AccelerateInterpolator());
        }
        // The delay waits for the last row to finish. With 4 rows the last one starts at 150 ms
        // and ends at 220 ms, and exitReveal runs at 4 × 50 + 70 = 270 ms.
        card.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitReveal(card);
            }
        }, count * 50 + 70);
    }

    static void exitReveal(final View card) {
        long duration = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && card.isAttachedToWindow()) {
            float initialRadius = (float) Math.hypot(card.getWidth(), card.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(card, card.getWidth(), 0, initialRadius, 0);
            duration = 300;
            anim.setDuration(duration);
            anim.start();
        }
        card.postDelayed(new Runnable() {
            @Override
            public void run() {
                card.setVisibility(View.GONE);
            }
        }, duration);
    }
}

package com.apps.intersofteagles.myherd.Commoners;

import android.widget.ImageView;

import com.apps.intersofteagles.myherd.POJOs.CowSell;

/**
 * Taps on the cows listed for sale, handled by the screen that lists them.
 */
public interface MarketListener {
    void imageClicked(String name, String id, ImageView image);

    void onItemClicked(CowSell cowSell, ImageView image);
}

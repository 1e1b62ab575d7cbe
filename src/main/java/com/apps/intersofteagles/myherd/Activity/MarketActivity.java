/*
 * Acts as the MarketListener and EmptyListener for the market screen and hosts CowSellFrag in
 * market_frame. Taps reported through imageClicked and onItemClicked open Gallery or CowSellDetail
 * via launch, which animates the tapped image where the platform allows it. The sell button builds
 * an AlertDialog around a RecyclerView fed by Cow_Adapter_Market. itemCheck retitles that dialog,
 * and itemSelected closes it and opens SellCow with the chosen cow's code, so both depend on the
 * shared pick field.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Cow_Adapter_Market;
import com.apps.intersofteagles.myherd.Commoners.MarketListener;
import com.apps.intersofteagles.myherd.Fragment.CowSellFrag;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.CowSell;
import com.apps.intersofteagles.myherd.R;

import java.util.List;

/**
 * The cow market: the cows farmers have put up for sale (CowSellFrag), and a button to put one of
 * the farmer's own cows up for sale through SellCow.
 */
public class MarketActivity extends AppCompatActivity implements MarketListener, Cow_Adapter_Market.EmptyListener {
    /**
     * Holds the picker dialog from the latest press on sell. It stays null until the first press,
     * so itemCheck and itemSelected test it before use.
     */
    AlertDialog pick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Sell/Buy Cows");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On recreation the fragment manager restores CowSellFrag by itself, and replacing it
        // again would throw away the restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.market_frame, new CowSellFrag()).commit();
        }

        findViewById(R.id.sell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecyclerView recycler = new RecyclerView(MarketActivity.this);
                recycler.setLayoutManager(new LinearLayoutManager(MarketActivity.this));
                // The dialog wraps the RecyclerView, which gets its adapter only afterwards; the
                // rows are bound once the shown dialog lays the list out.
                pick = new AlertDialog.Builder(MarketActivity.this)
                        .setTitle("Select a cow to sell")
                        .setView(recycler)
                        .setNegativeButton("CANCEL", null)
                        .create();
                recycler.setAdapter(new Cow_Adapter_Market(MarketActivity.this));
                pick.show();
            }
        });
    }

    @Override
    public void imageClicked(String name, String id, ImageView image) {
        launch(new Intent(this, Gallery.class).putExtra("title", name).putExtra("id", id), image);
    }

    @Override
    public void onItemClicked(CowSell cowSell, ImageView image) {
        launch(new Intent(this, CowSellDetail.class).putExtra("id", cowSell.getId()), image);
    }

    void launch(Intent intent, ImageView image) {
        // Scene transitions exist from API 21. The tapped image is paired under the name "image",
        // which the started activity's view must share for the animation to run. Older versions
        // start without any animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this, image, "image").toBundle());
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void itemCheck(boolean isEmpty) {
        // An empty cow list turns the title into a notice, and the dialog then offers only CANCEL.
        if (pick != null) pick.setTitle(isEmpty ? "You have no cows registered" : "Select a cow to sell");
    }

    @Override
    public void listChanged(List<Cow> list) {
    }

    @Override
    public void itemSelected(Cow cow) {
        // The picker is closed first so that it is not still showing over the market when the user
        // returns from SellCow.
        if (pick != null) pick.dismiss();
        startActivity(new Intent(this, SellCow.class).putExtra("code", cow.getCowcode()));
    }
}

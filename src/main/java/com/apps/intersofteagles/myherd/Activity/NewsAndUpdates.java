/*
 * Sets up a toolbar and a news list, then immediately opens CompanyMore in its news mode and
 * closes itself. onCreate makes sure the image loader is ready, builds the list through initUi,
 * starts CompanyMore with the NEWS type and "gen" set to true, and calls finish(), so the user
 * lands on CompanyMore rather than this screen.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.NewsAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class NewsAndUpdates extends AppCompatActivity  {
    RecyclerView recycler;
    NewsAdapter adapter;
    ImageLoader loader;
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_and_updates);
        loader = ImageLoader.getInstance();
        // C.initImageLoader runs only when the shared ImageLoader has not been set up yet, so it
        // is not initialised twice.
        if(!loader.isInited())
            C.initImageLoader(this);
        initUi();
        // The news list is the one CompanyMore downloads from C.news_url and shows.
        startActivity(new Intent(this, CompanyMore.class).putExtra("type", CompanyMore.Companion.getNEWS()).putExtra("gen", true));
        // Ending this activity takes it out of the back stack, so Back from CompanyMore skips it.
        finish();
    }
    private String[] imageUrls = {null,
            null,
            "http://www.avonteur.com/2009Kenya-Show_673.jpg",
            "http://www.farmerstrend.co.ke/wp-content/uploads/2016/07/breeders-show.jpg",
            null,
            null,
            null,
            null,
            "http://www.standardmedia.co.ke/images/thursday/cow-16-1-14.jpg",
            null,
            null,
            null,
            "http://kenyalivestockshow.org/images/2013/kenya%20Livestock%20show%2012.jpg",
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null};
    public void initUi(){
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter=new NewsAdapter(this);
        recycler=(RecyclerView)findViewById(R.id.recyclerView);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        // The list is vertical, with divider lines between rows.
        recycler.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager=new LinearLayoutManager(this);
        recycler.setLayoutManager(mLayoutManager);
        recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recycler.setAdapter(adapter);
    }

}

package com.apps.intersofteagles.myherd.Commoners;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the older record screens.
 */
public class MonroeActivity extends AppCompatActivity {

    /**
     * Posts the queued deletions to the server, showing progressNode while they go.
     */
    public void runThread(View progressNode) {
        BackThreads.deleteThread(this, progressNode);
    }
}

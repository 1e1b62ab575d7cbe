/*
 * Base activity for record screens. It opens a DbHandler in onCreate, handles the toolbar menu
 * (upload, refresh, show or hide the retrieve card) and runs a contextual action mode for record
 * selection. A long click from the PMRecordAdapter starts the action mode once, and onItemClicked
 * returns true only while no mode is open. TABLE, fab, tabLayout, retrieveCard and retrieveLinear
 * are not assigned here and must be set before the code using them runs. refresh, delete, edit,
 * toggleSelection and cleaSelection do nothing here, and upload only shows progress. onResume ends
 * any open mode and starts a background upload when TABLE has unsent rows.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.apps.intersofteagles.myherd.Adapters.PMRecordAdapter;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;

public class BasicActivity extends AppCompatActivity implements PMRecordAdapter.Interactor {

    /**
     * Non-null exactly while the action mode is open: set in onItemLongClicked and reset in
     * onDestroyActionMode.
     */
    public ActionMode actionMode;
    View retrieveLinear;
    View retrieveCard;
    public DbHandler db;
    FloatingActionButton fab;
    TabLayout tabLayout;
    /**
     * Read by confirm to build the dialog title; nothing in this class sets it.
     */
    public int selection_count;
    ActionModeCallback actionModeCallback = new ActionModeCallback();
    ProgressDialog progressDialog;
    /**
     * Table name passed to db.hasUnsent in onResume.
     */
    protected String TABLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        db = new DbHandler(BasicActivity.this);
    }

    @Override
    public boolean onItemLongClicked(PMRecords pmRecords) {
        // Only the first long click starts a mode; further long clicks while it is open just
        // return true.
        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        return true;
    }

    @Override
    public boolean onItemClicked(PMRecords pmRecords) {
        return actionMode == null;
    }

    @Override
    public void emptyChecker(boolean empty, int count) {

    }

    /**
     * A foreground upload shows the progress dialog; a background one writes a subtitle on the
     * action bar instead.
     */
    public void upload(boolean isBackground) {
        if (!isBackground)
            showProgress("Uploading");
        if (isBackground) {
            getSupportActionBar().setSubtitle("Uploading records");
        }
    }

    public void refresh() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Finishing the mode runs onDestroyActionMode, which clears the selection and restores the
        // fab and tab colour.
        if (actionMode != null)
            actionMode.finish();
        // Any exception from the unsent check is swallowed, and then no upload starts.
        try {
            if (db.hasUnsent(TABLE)) {
                upload(true);
            }
        } catch (Exception ee) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_health, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.upload:
                upload(false);
                break;
            case R.id.refresh:
                refresh();
                break;
            case R.id.retrieve:
                // A GONE card is first made INVISIBLE so it is laid out, then revealed 100 ms
                // later with Reveal.enterReveal; a visible card is animated out instead.
                if (retrieveCard.getVisibility() == View.GONE) {
                    retrieveCard.setVisibility(View.INVISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Reveal.enterReveal(retrieveCard, retrieveLinear);
                        }
                    }, 100);
                } else
                    Reveal.animateChildrenOut(retrieveLinear, retrieveCard);
                break;


        }

        // The superclass also sees the handled ids, and its result is what this method returns.
        return super.onOptionsItemSelected(item);
    }

    public void showProgress(String msg) {
        // The dialog is built once and reused; later calls only change its message and show it
        // again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(BasicActivity.this);
            progressDialog.setProgressStyle(progressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);

        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Needs showProgress to have run first, since progressDialog is null until then.
     */
    public void updateProgress(int pos) {
        progressDialog.setProgress(pos);
    }

    /**
     * Same precondition as updateProgress: progressDialog must already exist.
     */
    public void dismissDialog() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void confirm() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // A count of 1 gives "Delete 1 record"; a count of 3 gives "Delete 3 records?".
        builder.setTitle("Delete " + selection_count + " " + (selection_count > 1 ? "records?" : "record"));

        // Set up the buttons
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // delete runs only from the positive button; the negative button just closes the
                // dialog.
                delete();
            }
        });
        builder.setNegativeButton("Cancel", null);

        builder.create().show();
    }

    public void delete() {

    }

    public void toggleSelection(Object object, int pos) {

    }

    //Clear the selection
    public void cleaSelection() {

    }

    public void edit() {

    }

    private class ActionModeCallback implements ActionMode.Callback {
        private final String TAG = ActionModeCallback.class.getSimpleName();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            //change icon to vector drawable
            IconicsDrawable deleteIcon = Utils.INSTANCE.icon(BasicActivity.this, MaterialDesignIconic.Icon.gmi_delete, 20, Color.BLACK);
            IconicsDrawable allSelectIcon = Utils.INSTANCE.icon(BasicActivity.this, MaterialDesignIconic.Icon.gmi_select_all, 20, Color.BLACK);
            IconicsDrawable editIcon = Utils.INSTANCE.icon(BasicActivity.this, MaterialDesignIconic.Icon.gmi_edit, 20, Color.BLACK);
            // The three icons are drawn with Utils.INSTANCE.icon at size 20 in black and replace
            // the icons from the menu resource.
            menu.findItem(R.id.delete).setIcon(deleteIcon);
            menu.findItem(R.id.select_all).setIcon(allSelectIcon);
            menu.findItem(R.id.edit).setIcon(editIcon);

            // tabLayout is optional: when present it is recoloured and faded from alpha 0 to 1
            // over 300 ms; fab has no null check and is hidden while the mode is open.
            if (tabLayout != null) {
                tabLayout.setAlpha(0);
                tabLayout.setBackgroundResource(R.color.colorPrimaryDark);
                tabLayout.clearAnimation();
                tabLayout.animate().alpha(1).setDuration(300);
            }
            fab.hide();
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode,
        // but may be called multiple times if the mode is invalidated.
        // Return false if nothing is done
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Respond to context menu selection
            switch (item.getItemId()) {
                case R.id.delete:
                    // Delete asks for confirmation first and leaves the action mode open.
                    confirm();
                    return true;
                case R.id.edit:
                    edit();
                    // Ending the mode after edit runs onDestroyActionMode.
                    mode.finish(); //Finish action mode after use
                    break;

                case R.id.select_all:
                    // select_all is reported as handled, and the action mode stays open.
                    return true;
                default:
                    break;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Undoes onCreateActionMode; clearing actionMode lets the next long click start a new
            // mode.
            fab.show();
            cleaSelection();
            if (tabLayout != null)
                tabLayout.setBackgroundResource(R.color.colorPrimary);
            actionMode = null;

        }
    }

}

/*
 * Shows the farm's employees and their salary advances in one list with two tabs, and pushes
 * records not yet sent to the server. The selected tab or menu item sets the table field and has
 * the shared adapter reload staff or advances from the local DbHandler. The adapter calls back
 * through isEmpty, isPopulated, onLoading, onClick and editStaff. upload reads unsent rows on a
 * background thread, posts each one as a form, marks a row sent on a 2xx reply, then sends a
 * Message to handler, which hides that upload's progress UI and refreshes the adapter on the main
 * thread. onResume reloads the visible tab and starts quiet uploads of staff, then of advances 300
 * ms later.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Explode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Adapters.Staff_adapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MonroeActivity;
import com.apps.intersofteagles.myherd.Commoners.Utils;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Dialogs.StaffDetail;
import com.apps.intersofteagles.myherd.POJOs.Advance;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.R;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.typeface.library.materialdesigniconic.MaterialDesignIconic;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class StaffActivity extends MonroeActivity
    implements Staff_adapter.ClickListener, Staff_adapter.EmptyListener, Staff_adapter.StaffListener {

  DbHandler db;
  FloatingActionMenu menu;
  FloatingActionButton staff, advances;
  TabLayout tabs;
  private String table = "staff";
  private RecyclerView recycler;
  private Staff_adapter adapter;
  private View placeholder, progressNode;
  private Toolbar toolbar;
  ProgressDialog ringProgressDialog;
  /**
   * Runs on the main thread after each upload thread ends. The msg flag says which progress UI
   * that upload showed: true hides the inline progressNode, false dismisses the dialog. A null
   * dialog or action bar is absorbed by the NullPointerException catch.
   */
  Handler handler =
      new Handler() {
        @Override
        public void handleMessage(Message msg) {
          boolean s_msg = msg.getData().getBoolean("msg");
          try {
            if (s_msg) progressNode.setVisibility(View.GONE);
            if (!s_msg) ringProgressDialog.dismiss();

            getSupportActionBar().setSubtitle("");
            try {
              // Failures inside adapter.refresh are swallowed here, so the handler never throws
              // back into the message loop.
              adapter.refresh();
            } catch (Exception e) {
            }
          } catch (NullPointerException e) {
          }
        }
      };

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Content transitions must be requested before any content is added, so this runs ahead of
    // super.onCreate and setContentView. Below Lollipop the window keeps its default transitions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

      getWindow().setExitTransition(new Explode());
      getWindow().setEnterTransition(new Explode());
      getWindow().setAllowEnterTransitionOverlap(true);
    }

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_staff);
    db = new DbHandler(this);

    toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle("My Employees");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    progressNode = findViewById(R.id.progressNode);
    menu = findViewById(R.id.fab_menu);
    staff = findViewById(R.id.staff);
    advances = findViewById(R.id.advances);

    staff.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            Intent myIntent = new Intent(getApplicationContext(), AddActivity.class);
            myIntent.putExtra("msg", "Staff");
            startActivity(myIntent);
          }
        });

    advances.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            // Only users not flagged as limited may add advances. Others get a toast, and no
            // screen opens.
            if (!MainActivity.limited_user) {
              Intent myIntent = new Intent(getApplicationContext(), AddActivity.class);
              myIntent.putExtra("msg", "Advance");
              startActivity(myIntent);
            } else {
              Toast.makeText(getBaseContext(), "Not allowed", Toast.LENGTH_SHORT).show();
            }
          }
        });
    adapter = new Staff_adapter(this, getSupportFragmentManager());
    recycler = findViewById(R.id.recycler);
    recycler.setLayoutManager(new LinearLayoutManager(this));
    recycler.setHasFixedSize(true);
    recycler.setAdapter(adapter);
    placeholder = findViewById(R.id.placeholder);
    tabs = findViewById(R.id.tabs);

    // The Staff tab is selected before any listener is attached, so no reload runs here; onResume
    // does the first load.
    tabs.addTab(tabs.newTab().setText("Staff"), true);
    tabs.addTab(tabs.newTab().setText("Advances"));

    tabs.addOnTabSelectedListener(
        new TabLayout.OnTabSelectedListener() {
          @Override
          public void onTabSelected(TabLayout.Tab tab) {
            switch (tab.getPosition()) {
              case 0:
                table = "staff";
                adapter.refreshFromDatabase();
                getSupportActionBar().setTitle("My Employees");
                break;
              case 1:
                table = "advances";
                adapter.refreshAdvacesFromDB();
                getSupportActionBar().setTitle("Employee Advances");
                break;
            }
          }

          @Override
          public void onTabUnselected(TabLayout.Tab tab) {}

          @Override
          public void onTabReselected(TabLayout.Tab tab) {}
        });

    // The intent opens the staff tab unless it carries staff=false. Selecting tab 1 fires the
    // listener above, which switches table to advances and loads them.
    if (!getIntent().getBooleanExtra("staff", true)) tabs.getTabAt(1).select();
  }

  @Override
  public void onClick(Staff staff) {
    // The detail dialog receives only the employee's name as its argument.
    StaffDetail staffDetail = new StaffDetail();
    Bundle args = new Bundle();
    args.putString("name", staff.getName());
    staffDetail.setArguments(args);
    staffDetail.show(getSupportFragmentManager(), "staff_detail");
  }

  @Override
  public void isEmpty() {
    placeholder.setVisibility(View.VISIBLE);
    // Draws attention to the add menu when the list is empty. After a 500 ms delay the menu grows
    // to 1.5x and moves 100 px up and left over 600 ms, finishing near 1100 ms. At that point the
    // posted runnable shrinks it back over 300 ms.
    menu.animate()
        .scaleX(1.5f)
        .scaleY(1.5f)
        .setDuration(600)
        .translationXBy(-100f)
        .translationYBy(-100f)
        .setStartDelay(500)
        .start();
    new Handler()
        .postDelayed(
            new Runnable() {
              @Override
              public void run() {
                menu.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationX(1f)
                    .translationY(1f)
                    .setDuration(300)
                    .start();
              }
            },
            1100);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reloads whichever tab is showing, so rows added in AddActivity appear on return.
    if (tabs.getTabAt(0).isSelected()) adapter.refreshFromDatabase();
    else adapter.refreshAdvacesFromDB();
    try {
      // Unsent staff rows upload first in quiet mode. Advances are checked 300 ms later and get
      // their own upload thread. Exceptions from the unsent checks or from starting an upload are
      // ignored.
      if (db.hasUnsent("staff")) upload("staff", true);

      new Handler()
          .postDelayed(
              new Runnable() {
                @Override
                public void run() {

                  if (db.hasUnsent("advances")) upload("advances", true);
                }
              },
              300);

    } catch (Exception e) {
    }
  }

  /**
   * Set by each upload call. True means the upload runs quietly, and onLoading then shows the
   * inline progress bar and the sync subtitle.
   */
  public static boolean incognito;

  /**
   * Adapter callback around its loading work. While loading, the screen is kept on, and the
   * progress bar appears only when incognito is true. Finishing clears the keep-on flag, hides the
   * bar and empties the subtitle.
   */
  @Override
  public void onLoading(boolean loading) {
    if (loading) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      try {
        if (incognito) {
          progressNode.setVisibility(View.VISIBLE);
          getSupportActionBar().setSubtitle("Synchronizing records...");
        }
      } catch (NullPointerException e) {
      }
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      try {
        progressNode.setVisibility(View.GONE);
        getSupportActionBar().setSubtitle("");
      } catch (NullPointerException e) {
      }
    }
  }

  @Override
  public void isPopulated() {
    placeholder.setVisibility(View.GONE);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_staff, menu);
    menu.findItem(R.id.refresh)
        .setIcon(
            Utils.INSTANCE.icon(this, MaterialDesignIconic.Icon.gmi_refresh, 25, Color.WHITE));

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Menu choices mirror the tabs: they set table and reload the adapter. Upload sends the
    // current table with the blocking dialog instead of the inline bar.
    int id = item.getItemId();

    switch (id) {
      case R.id.staff:
        table = "staff";
        adapter.refreshFromDatabase();
        getSupportActionBar().setTitle("My staff");
        break;
      case R.id.refresh:
        adapter.refresh();
        break;
      case R.id.advances:
        table = "advances";
        adapter.refreshAdvacesFromDB();
        getSupportActionBar().setTitle("My staff(Advances)");
        break;
      case R.id.upload:
        upload(table, false);
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Sends every unsent row of table, either "staff" or "advances", to the server. msg true shows
   * the inline bar and a subtitle; false shows a cancelable dialog. The network work runs on a new
   * thread and reports back through handler with the same flag.
   */
  public void upload(final String table, boolean msg) {
    incognito = msg;
    if (!msg) {
      ringProgressDialog = new ProgressDialog(this);
      ringProgressDialog.setCancelable(true);
      ringProgressDialog.setMessage("Uploading");
      ringProgressDialog.show();
    }
    if (msg) {
      progressNode.setVisibility(View.VISIBLE);
      getSupportActionBar().setSubtitle("Uploading records");
    }
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                HttpPost postRequest = null;
                Cursor data = null;
                try {
                  data = db.getUnsent(table);
                } catch (Exception e) {
                }
                while (data.moveToNext()) {
                  // A client per row: one whose reply was left unread can't post again.
                  HttpClient httpClient = new DefaultHttpClient();
                  // The endpoint host is built from MainActivity.URL. Advances post to
                  // /dairy/advances, and staff post to /dairy/staff_records.
                  if (table.equals("advances"))
                    postRequest =
                        new HttpPost(
                            "https://www."
                                + MainActivity.URL
                                + ".appspot.com/dairy/advances");
                  else if (table.equals("staff")) {
                    postRequest =
                        new HttpPost(
                            "https://www."
                                + MainActivity.URL
                                + ".appspot.com/dairy/staff_records");
                  }
                  Staff employee = null;
                  Advance advance = null;
                  if (table.equals("staff")) {
                    // Cursor columns 0 to 7 map in order onto the Staff constructor. Advance rows
                    // use columns 0 to 4 the same way.
                    employee =
                        new Staff(
                            data.getString(0),
                            data.getString(1),
                            data.getString(2),
                            data.getString(3),
                            data.getString(4),
                            data.getString(5),
                            data.getString(6),
                            data.getString(7));
                  } else if (table.equals("advances")) {
                    advance =
                        new Advance(
                            data.getString(0),
                            data.getString(1),
                            data.getString(2),
                            data.getString(3),
                            data.getString(4));
                  }
                  try {
                    if (table.equals("staff")) {
                      // Staff form fields are farmer id, name, date converted by db.onlineDate,
                      // contact, id, dept and salary. row_id is added only when the record's idd
                      // is not "none".
                      List<NameValuePair> params = new ArrayList<>(2);
                      params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                      params.add(new BasicNameValuePair("name", employee.getName()));
                      params.add(new BasicNameValuePair("date", db.onlineDate(employee.getDate())));
                      params.add(new BasicNameValuePair("contact", employee.getContact()));
                      params.add(new BasicNameValuePair("id", employee.getId()));
                      params.add(new BasicNameValuePair("dept", employee.getDept()));
                      params.add(new BasicNameValuePair("salary", employee.getSalary()));
                      if (!"none".equals(employee.getIdd()))
                        params.add(new BasicNameValuePair("row_id", employee.getIdd()));
                      C.print(params);
                      postRequest.setEntity(new UrlEncodedFormEntity(params));
                      HttpResponse response = httpClient.execute(postRequest);
                      // Dividing the status by 100 keeps the hundreds digit. For 201 this gives 2,
                      // so the row, found by name and date, is marked sent. For 404 it gives 4, so
                      // the row stays unsent for the next upload.
                      if (response.getStatusLine().getStatusCode() / 100 == 2)
                        db.updateStatus("staff", "name", employee.getName(), "date", employee.getDate(), "sent");

                    } else {
                      List<NameValuePair> params = new ArrayList<>(2);
                      params.add(new BasicNameValuePair(C.farmerID, MainActivity.USER_ID));
                      // The advance is linked to its employee by looking up the staff row with the
                      // same name and sending that row's idd.
                      params.add(
                          new BasicNameValuePair(
                              "employee_id", db.getStaffByName(advance.getName()).getIdd()));
                      params.add(new BasicNameValuePair("date", db.onlineDate(advance.getDate())));
                      params.add(new BasicNameValuePair("amount", advance.getAmount()));
                      if (!"none".equals(advance.getId()))
                        params.add(new BasicNameValuePair("row_id", advance.getId()));
                      C.print(params);
                      postRequest.setEntity(new UrlEncodedFormEntity(params));
                      HttpResponse response = httpClient.execute(postRequest);
                      if (response.getStatusLine().getStatusCode() / 100 == 2)
                        db.updateStatus("advances", "name", advance.getName(), "date", advance.getDate(), "sent");
                    }

                  } catch (Exception ex) {
                  }
                  // The per-row client is shut down whether or not its post succeeded. Any error
                  // from the post or the lookups is caught above, so the row stays unsent and the
                  // loop moves on.
                  httpClient.getConnectionManager().shutdown();
                }
                data.close();
                // The message carries the same msg flag, so handler hides the matching progress
                // UI. The table name is added as well.
                Message m = new Message();
                m.getData().putBoolean("msg", msg);
                m.getData().putString("table", table);
                handler.sendMessage(m);
              }
            })
        .start();
  }

  @Override
  public void editStaff(final Staff staff) {
    // Edits one employee's dept, salary, contact and id. The name is not editable and is the key
    // passed to db.updateStaff. EDIT saves the change locally, reloads the staff list and starts a
    // quiet upload of staff rows.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Edit " + staff.getName().toLowerCase());
    View v = getLayoutInflater().inflate(R.layout.edit_staff, null);
    final EditText dept = v.findViewById(R.id.dept);
    final EditText salary = v.findViewById(R.id.salary);
    final EditText contact = v.findViewById(R.id.contact);
    final EditText id = v.findViewById(R.id.f_id);
    dept.setText(staff.getDept());
    salary.setText(staff.getSalary());
    contact.setText(staff.getContact());
    id.setText(staff.getId());
    builder.setView(v);
    builder.setNegativeButton("Cancel", null);
    builder.setPositiveButton(
            "EDIT",
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                db.updateStaff(
                    staff.getName(),
                    salary.getText().toString(),
                    dept.getText().toString(),
                    contact.getText().toString(),
                    id.getText().toString());
                adapter.refreshFromDatabase();
                upload("staff", true);
              }
            })
        .create()
        .show();
  }
}

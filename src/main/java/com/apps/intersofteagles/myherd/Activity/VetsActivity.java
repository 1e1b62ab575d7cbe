/*
 * Lists vets fetched from the server and lets the user filter them by location. A LoadVets task
 * runs a GET on C.vets_url, parses the experts_data array into Vet objects and a list of distinct
 * locations, and reports progress as a percentage in the empty TextView. On success the vets fill
 * the adapter, the spinner is filled, and the toolbar holding it is shown. Picking a location
 * calls adapter.filter with that location. The first load starts one second after creation, and
 * each pull-to-refresh starts a new task.
 */
package com.apps.intersofteagles.myherd.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.apps.intersofteagles.myherd.Adapters.VetsAdapter;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.JSONParser;
import com.apps.intersofteagles.myherd.POJOs.Vet;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VetsActivity extends AppCompatActivity {

VetsAdapter adapter;
RecyclerView recycler;
SwipeRefreshLayout refresh;
Spinner location;
TextView empty;
ArrayAdapter<String> arrayAdapter;
View toolbarContainer;
@Override
protected void onCreate(Bundle savedInstanceState) {
super.onCreate(savedInstanceState);
setContentView(R.layout.activity_vets);
Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
setSupportActionBar(toolbar);
getSupportActionBar().setDisplayHomeAsUpEnabled(true);
toolbarContainer=findViewById(R.id.toolbar1);
location=(Spinner)findViewById(R.id.location);
arrayAdapter = new ArrayAdapter<>(this,R.layout.spinner_item_white);
arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
location.setAdapter(arrayAdapter);
// The location toolbar stays hidden until a load returns at least one vet.
toolbarContainer.setVisibility(View.GONE);
adapter = new VetsAdapter(this, getSupportFragmentManager(), false,null);
recycler = (RecyclerView) findViewById(R.id.recycler);
recycler.setAdapter(adapter);
recycler.setHasFixedSize(true);
recycler.setLayoutManager(new LinearLayoutManager(this));
empty=(TextView)findViewById(R.id.empty);
refresh = (SwipeRefreshLayout) findViewById(R.id.refresh);

new Handler().postDelayed(new Runnable(){
@Override
public void run() {
// Skips the automatic load if a swipe refresh has already started one.
if (!refresh.isRefreshing()) {
refresh.setRefreshing(true);
new LoadVets().execute();
}

}
},1000);
refresh.setOnRefreshListener(
new SwipeRefreshLayout.OnRefreshListener() {
@Override
public void onRefresh() {

new LoadVets().execute();
}
});


location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

@Override
public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
adapter.filter(arrayAdapter.getItem(position));

}

@Override
public void onNothingSelected(AdapterView<?> parent) {
}
});
}

/**
 * Each execute uses a fresh task, so vets and locations start empty on every load. onPreExecute
 * also clears the adapter before the request.
 */
class LoadVets extends AsyncTask<String,Integer,String>{
JSONParser jParser = new JSONParser();
JSONArray products;
List<String>locations=new ArrayList<>();
List<Vet> vets=new ArrayList<>();
boolean failed;

@Override
protected void onPreExecute() {
super.onPreExecute();
adapter.clear();
adapter.notifyDataSetChanged();
empty.setText("0%");
}
@Override
protected String doInBackground(String[] args) {
List<NameValuePair> params = new ArrayList<NameValuePair>();
JSONObject json = jParser.makeHttpRequest(C.vets_url, "GET", params);
// A null response ends the task early. products then stays null, so onPostExecute shows the
// load-failure message.
if (json != null)
try {
Log.i("All Products: ", json.toString());

} catch (Exception e) {
}
else {failed = true; return null;}
try {
int success = json.getInt("success");

// Only success == 1 fills products. Any other value leaves it null, so onPostExecute shows the
// no-vets message, because failed stays false.
if (success == 1) {
products = json.getJSONArray("experts_data");
locations.clear();

for (int i = 0; i < products.length(); i++) {
JSONObject c = products.getJSONObject(i);
// Cancellation is checked once per row and stops parsing. AsyncTask then calls onCancelled instead
// of onPostExecute.
if(isCancelled())
{
return null;
}
String name = c.getString("name");
String location = c.getString("location");
String company = c.getString("company");
String mobile = c.getString("mobile");
String services=c.getString("services");
// Locations are kept in first-seen order without duplicates, for the spinner.
if(!locations.contains(location)){
locations.add(location);
}

Vet v = new Vet(name, location, company, mobile,services, null, null, null, 0.0d, null, null, null,null);
vets.add(v);
publishProgress(i);

}
}
} catch (JSONException e) {
failed = true;
e.printStackTrace();
return null;
}
return null;
}

@Override
protected void onProgressUpdate(Integer[] values) {

try{
// Percent is computed from the row index. Index 4 of 10 rows gives 40%. The last row shows
// (n-1)/n, for example 90% of 10, before the list replaces the text.
double progress=values[0].doubleValue()/products.length()*100.0;
empty.setText((int)progress+"%");
} catch (Exception e) {}
}
@Override
protected void onPostExecute(String file_url) {

if (products != null && products.length() >= 1) {
for (Vet v : vets) adapter.add(v);
empty.setVisibility(View.GONE);
toolbarContainer.setVisibility(View.VISIBLE);
arrayAdapter.clear();
arrayAdapter.addAll(locations);
arrayAdapter.notifyDataSetChanged();
}
else{
// failed is set on a null response or a JSON error. An empty or unsuccessful reply leaves it
// false.
empty.setText(failed ? "Could not load vets" : "No registered vets near you");
}
refresh.setRefreshing(false);
adapter.notifyDataSetChanged();

}
@Override
protected void onCancelled(String result)
{
try{
// The empty view keeps showing, now reading Cancelled, and the refresh spinner stops.
empty.setText("Cancelled");
refresh.setRefreshing(false);
} catch (Exception e){}
adapter.notifyDataSetChanged();

}

}
}

/*
 * Shows cattle-for-sale posts in a RecyclerView, newest first, using one row layout for every
 * post. Image taps and row taps go to the host Context as a MarketListener. A long press offers to
 * delete the post from the Firebase market/cows node. That delete does not change this adapter's
 * own list.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.Commoners.MDate;
import com.apps.intersofteagles.myherd.Commoners.MarketListener;
import com.apps.intersofteagles.myherd.POJOs.CowSell;
import com.apps.intersofteagles.myherd.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

public class CowSellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    LayoutInflater inflater;
    List<CowSell> cowSells = new ArrayList<>();
    /**
     * The only view type; getItemViewType always returns it, so every row binds through
     * NormalHolder.
     */
    private final int NORMAL = 0;
    String uid = FirebaseAuth.getInstance().getUid();
    MarketListener marketListener;

    /**
     * The context is cast to MarketListener, so the host must implement it or construction fails
     * with ClassCastException.
     */
    public CowSellAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        marketListener = (MarketListener) context;
    }

    /**
     * New posts go to index 0 and only that insertion is announced, so existing rows slide down
     * instead of all rebinding.
     */
    public void addCowSell(CowSell cowSell){
        cowSells.add(0,cowSell);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return cowSells.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NormalHolder(inflater.inflate(R.layout.market_row,parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final CowSell cowSell = cowSells.get(position);
        if(holder.getItemViewType() == NORMAL){
            final NormalHolder normalHolder = (NormalHolder) holder;
            normalHolder.username.setText(cowSell.getUsername());
            normalHolder.location.setText(cowSell.getLocation());
            normalHolder.category.setText("Category: "+cowSell.getCategory());
            normalHolder.name.setText(cowSell.getName());
            normalHolder.breed.setText("Breed: "+cowSell.getBreed());
            // The view with id dob is used here to show the cost.
            normalHolder.dob.setText("Cost: "+cowSell.getCost());
            // The post time is turned into a string for MDate, and its month-day form is shown.
            MDate date = new MDate(cowSell.getTime()+"");
            normalHolder.time.setText(date.getMonthDay());
            // The photo is looked up by the post id and loaded into the row's image view.
            C.loadPhoto(cowSell.getId(), normalHolder.image, false, null);

            normalHolder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Image taps and row taps are separate callbacks; both pass the row's image
                    // view along with the post data.
                    marketListener.imageClicked(cowSell.getName(),cowSell.getId(), normalHolder.image);
                }
            });

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    marketListener.onItemClicked(cowSell,normalHolder.image);
                }
            });
        }
        // The long press is set on every row, but deletion only happens when MainActivity.USER_ID
        // equals the post's uid; for anyone else, choosing Delete Post does nothing.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new AlertDialog.Builder(context)
                        .setItems(new String[]{"Delete Post"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //delete post if I am the owner
                                if(MainActivity.USER_ID.equals(cowSell.getUid()))
                                FirebaseDatabase.getInstance().getReference().child("market")
                                        .child("cows").child(cowSell.getId())
                                        .removeValue();
                            }
                        }).create().show();
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return NORMAL;
    }

    class NormalHolder extends RecyclerView.ViewHolder {
        TextView location;
        TextView name;
        TextView breed;
        TextView dob;
        TextView time;
        TextView category;
        TextView username;
        ImageView image;

        public NormalHolder(View itemView) {
            super(itemView);
            username = itemView.findViewById(R.id.username);
            location = itemView.findViewById(R.id.location);
            name = itemView.findViewById(R.id.name);
            breed = itemView.findViewById(R.id.breed);
            dob = itemView.findViewById(R.id.dob);
            time = itemView.findViewById(R.id.time);
            category = itemView.findViewById(R.id.category);
            image = itemView.findViewById(R.id.image);
        }
    }
}

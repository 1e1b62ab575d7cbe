/*
 * Shows a growing list of News items in a RecyclerView with two row layouts: an image row for
 * items whose photo URL is non-empty, and a text-only row otherwise. Items arrive one at a time
 * through addNews. getItemViewType picks the row type for each position, onCreateViewHolder
 * inflates the matching holder, and onBindViewHolder fills image rows. When C.get gives no bitmap,
 * the picture is fetched asynchronously through the shared Universal Image Loader singleton, which
 * the constructor prepares by calling C.initImageLoader if it is not yet initialised.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.Commoners.C;
import com.apps.intersofteagles.myherd.POJOs.News;
import com.apps.intersofteagles.myherd.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    LayoutInflater inflater;
    List<News>newsList=new ArrayList<>();
    /**
     * View-type codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder, so the two values must stay distinct.
     */
    final int NORMAL=0,IMAGE=1;
    ImageLoader loader;
    public NewsAdapter(Context c){
    context=c;
    inflater=LayoutInflater.from(c);
    loader=ImageLoader.getInstance();
        // ImageLoader.getInstance returns a process-wide singleton, so the init call runs only for
        // the first adapter built while the loader is not yet set up.
        if(!loader.isInited()){
            C.initImageLoader(c);
        }
    }

    public void addNews(News news){
        newsList.add(news);
        // The new item always goes at the end, so its position is size minus one; adding a third
        // item notifies position 2 and animates just that row.
        notifyItemInserted(newsList.size()-1);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final News news=newsList.get(position);

        switch (holder.getItemViewType()){
            case NORMAL:
                break;
            case IMAGE:
                final ImageHolder imageHolder=(ImageHolder) holder;
                // Holders are recycled, so the placeholder is set first; otherwise a reused row
                // would keep showing the previous item's picture until the new bitmap arrives.
                imageHolder.image.setImageResource(R.drawable.placeholder2);
                // The tag records which News this view currently shows, so the download callback
                // can tell whether the row has since been rebound to another item.
                imageHolder.image.setTag(news);

                // use the cached bitmap if there is one, else download it
                Bitmap bitmap = C.get(news.getId());
                if (bitmap != null) {
                    imageHolder.image.setImageBitmap(bitmap);
                }

                if (bitmap == null) {
                    loader.loadImage(news.getPhoto_url(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // A failed or empty load gives a null bitmap; it is neither passed to
                            // C.cache nor shown, so the placeholder stays.
                            if (loadedImage != null) {
                                C.cache(loadedImage, news.getId());
                                // Identity comparison against the captured item: if the view was
                                // recycled for a different News while downloading, the bitmap is
                                // still passed to C.cache but is not drawn into the wrong row.
                                if (imageHolder.image.getTag() == news) {
                                    imageHolder.image.setImageBitmap(loadedImage);
                                }
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int viewType) {
        {
            switch (viewType){
                case IMAGE:
                    return new ImageHolder(inflater.inflate(R.layout.row_news_image, p, false));
                case NORMAL:
                // Any view type other than IMAGE, including unexpected values, falls back to the
                // text-only layout.
                default:
                    return new NormalHolder(inflater.inflate(R.layout.row_news, p, false));
            }
        }
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }
    class NormalHolder extends RecyclerView.ViewHolder{

        TextView title,date,message,posted_by;

        public NormalHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            date = (TextView)itemView.findViewById(R.id.date);
            message = (TextView)itemView.findViewById(R.id.message);
            posted_by = (TextView)itemView.findViewById(R.id.posted_by);
        }
    }
    class ImageHolder extends RecyclerView.ViewHolder{

        TextView title,date,message,posted_by;
        ImageView image;
        public ImageHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            date = (TextView)itemView.findViewById(R.id.date);
            message = (TextView)itemView.findViewById(R.id.message);
            posted_by = (TextView)itemView.findViewById(R.id.posted_by);
            image = (ImageView) itemView.findViewById(R.id.image);
        }
    }

    @Override
    public int getItemViewType(int position) {
        News news=newsList.get(position);
        // A null or empty photo URL means no image row; for example, "" yields NORMAL and "http…"
        // yields IMAGE.
        if(news.getPhoto_url() != null && !news.getPhoto_url().isEmpty()){
            return IMAGE;
        }
        return NORMAL;
    }
}

/*
 * Shows a strip of frame thumbnails from a list of path strings and marks one as selected through
 * the shared AdManager.frameIndex. Each row's frame view carries its holder as a tag and uses the
 * adapter itself as its click listener. A click moves the selection, redraws the old and new rows,
 * and asks SlideMakerActivity.instance to load that frame.
 */
package ph.talrolor.moviemaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.SlideMakerActivity;
import ph.talrolor.moviemaker.customview.SquareFrameLayout;
import ph.talrolor.moviemaker.utils.AdManager;

public class SlideThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    Context context;
    ArrayList<String> paths;

    public SlideThumbAdapter(Context context, ArrayList<String> paths) {
        this.context = context;
        this.paths = paths;
    }

    @Override
    public int getItemCount() {
        return this.paths.size();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.flGridRowCell) {
            // The tag set during binding leads back to the holder, whose current adapter position
            // gives the clicked index.
            SlideThumbViewHolder slideThumbViewHolder = (SlideThumbViewHolder) view.getTag();
            // refresh both the previously and the newly selected thumbnail
            notifyItemChanged(AdManager.frameIndex);
            AdManager.frameIndex = slideThumbViewHolder.getAdapterPosition();
            notifyItemChanged(AdManager.frameIndex);
            SlideMakerActivity.instance.loadFrameImage(AdManager.frameIndex);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        SlideThumbViewHolder slideThumbViewHolder = (SlideThumbViewHolder) holder;
        // Each path string is parsed as a Uri before Glide loads it into the row.
        Glide.with(this.context).load(Uri.parse(this.paths.get(i) + "")).into(slideThumbViewHolder.thumbnail);
        // Only the row at frameIndex gets the highlight colour and every other row gets the
        // neutral one, so rebinding after frameIndex changes moves the highlight.
        if (AdManager.frameIndex == i) {
            slideThumbViewHolder.frame.setBackgroundColor(Color.parseColor("#159453"));
        } else {
            slideThumbViewHolder.frame.setBackgroundColor(Color.parseColor("#6b6363"));
            slideThumbViewHolder.frame.setTag(slideThumbViewHolder);
        }
        slideThumbViewHolder.frame.setTag(slideThumbViewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.thumb_custom_row, viewGroup, false);
        SlideThumbViewHolder slideThumbViewHolder = new SlideThumbViewHolder(view);
        slideThumbViewHolder.frame = view.findViewById(R.id.flGridRowCell);
        slideThumbViewHolder.thumbnail = view.findViewById(R.id.mcThummb);
        // The adapter is the single listener for every row and tells clicks apart by view id and
        // tag.
        slideThumbViewHolder.frame.setOnClickListener(this);
        return slideThumbViewHolder;
    }

    public static class SlideThumbViewHolder extends RecyclerView.ViewHolder {
        SquareFrameLayout frame;
        ImageView thumbnail;

        public SlideThumbViewHolder(View view) {
            super(view);
        }
    }
}

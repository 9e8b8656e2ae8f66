/*
 * Every row shows the one thumbnail bitmap given to the constructor and a label numbered from 1. A
 * tap hands the row's index to the static ImageEditingActivity.instance, which must be set while
 * the list is shown; the filters list supplies only the row count.
 */
package ph.talrolor.moviemaker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import ph.talrolor.moviemaker.ImageEditingActivity;
import ph.talrolor.moviemaker.R;

// The filter panel: one thumbnail per filter; a tap applies that filter to the photo.
public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder> {
    private Context context;
    private ArrayList<GPUImageFilter> filters;
    private Bitmap thumb;

    public FilterListAdapter(Context context, ArrayList<GPUImageFilter> filters, Bitmap thumb) {
        this.context = context;
        this.filters = filters;
        this.thumb = thumb;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.filter_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.thumbView.setImageBitmap(thumb);
        // Position 0 is labelled Filter 1, so labels follow list order rather than anything stored
        // in the filters.
        holder.nameView.setText("Filter " + (position + 1));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at bind time, so a
                // rebound or moved row still sends its current index.
                ImageEditingActivity.instance.applyFilter(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.filter_row_thumb);
            nameView = itemView.findViewById(R.id.filter_row_name);
        }
    }
}

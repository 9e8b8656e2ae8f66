/*
 * Binds ImageItem entries to grid cells. Each cell loads its thumbnail with Glide from the
 * media-store URI and shows a mask and check overlay when SelectionManager holds its path. Tapping
 * a cell toggles that path in SelectionManager, refusing new picks once SelectorConfig.maxCount
 * paths are selected, then passes the item to the ItemClickListener.
 */
package quanomex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.util.List;

import quanomex.h.ImageItem;
import quanomex.h.SelectionManager;
import ph.talrolor.moviemaker.R;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {
    private final ItemClickListener listener;
    private final List<ImageItem> items;
    private final Context context;

    /**
     * The list is kept by reference, so the owner must notify this adapter after changing it.
     */
    public ImageAdapter(Context context, List<ImageItem> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.context = context;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_image_item, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        ImageItem item = items.get(position);
        holder.item = item;
        RequestOptions options;
        // The file's last-modified time is part of the cache key, so Glide reloads the thumbnail
        // after the file changes; a missing file gives 0.
        options = new RequestOptions()
                .centerCrop()
                .signature(new MediaStoreSignature("", new File(item.path).lastModified(), 0))
                .placeholder(R.drawable.default_image)
                .error(R.drawable.error);

        Glide.with(context).load(item.getUri()).apply(options).into(holder.imageView);
        // Names are never shown in this grid.
        holder.nameView.setVisibility(View.GONE);
        holder.checkedFrame.setVisibility(View.VISIBLE);
        // The overlays follow SelectionManager on every bind, so a recycled cell drops the
        // previous item's check.
        if (SelectionManager.isSelected(item.path)) {
            holder.maskView.setVisibility(View.VISIBLE);
            holder.checkedFrame.setVisibility(View.VISIBLE);
        } else {
            holder.maskView.setVisibility(View.GONE);
            holder.checkedFrame.setVisibility(View.GONE);
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting is always allowed, whatever the count.
                if (SelectionManager.isSelected(item.path)) {
                    SelectionManager.toggleSelection(item.path, item.id);
                    notifyItemChanged(position);
                } else {
                    // With the default cap of 80, the 81st pick is refused: only limitReached is
                    // set, and the cell stays unchecked.
                    if(SelectionManager.selectedPaths.size() >= SelectorConfig.maxCount){
                        SelectionManager.limitReached = true;

                    }else {
                        SelectionManager.toggleSelection(item.path, item.id);
                        notifyItemChanged(position);
                    }
                }
                // The listener hears every tap, including refused ones, which have just set
                // limitReached.
                if(listener != null){
                    listener.onItemClick(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout frameLayout;
        public ImageView imageView;
        public final View maskView;
        public final FrameLayout checkedFrame;
        /**
         * The whole cell, used as the tap target.
         */
        public final View root;
        public ImageItem item;
        public TextView nameView;
        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            root = itemView;
            frameLayout = itemView.findViewById(R.id.fram);
            imageView = itemView.findViewById(R.id.image_drawee);
            maskView =  itemView.findViewById(R.id.image_mask);
            checkedFrame = itemView.findViewById(R.id.image_checked);
            nameView = itemView.findViewById(R.id.image_name);
        }
        @Override
        public String toString() {
            return super.toString();
        }
    }
}

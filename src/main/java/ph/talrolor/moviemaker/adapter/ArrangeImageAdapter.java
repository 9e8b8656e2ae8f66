/*
 * Drives the reorderable grid of chosen slides, reading and writing the shared lists
 * AdManager.slides and AdManager.imageItems directly rather than keeping its own copy. Binding
 * loads each thumbnail with Glide and wires edit, delete, tap and long-press actions. Edit and
 * delete call back into ArrangeImageScreen.instance, and a long press hands the holder to the
 * DragListener. The ItemTouchAdapter callbacks onItemMove and onItemDismiss change both lists at
 * the same indexes, so the two lists must stay the same length and in the same order. Row numbers
 * are 1-based positions and are refreshed whenever a removal or move shifts them.
 */
package ph.talrolor.moviemaker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.util.Collections;

import ph.talrolor.moviemaker.ArrangeImageScreen;
import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.listener.DragListener;
import ph.talrolor.moviemaker.listener.ItemTouchAdapter;
import ph.talrolor.moviemaker.listener.SelectableHolder;
import quanomex.h.ImageItem;
import ph.talrolor.moviemaker.utils.AdManager;

public class ArrangeImageAdapter extends RecyclerView.Adapter<ArrangeImageAdapter.ArrangeImageViewHolder> implements ItemTouchAdapter {

    private Context context;
    private final DragListener dragListener;

    public ArrangeImageAdapter(Context context, DragListener dragListener) {
        this.context = context;
        this.dragListener = dragListener;
    }

    @Override
    public void onBindViewHolder(ArrangeImageViewHolder holder, int position) {
        ImageItem item = AdManager.slides.get(position);

        // Shown numbers are 1-based, so position 0 reads "1"; they go stale after a move or
        // removal, which is why those callbacks rebind the affected range.
        holder.numberText.setText(position + 1 + "");

        // the file's modification time invalidates the cached thumbnail after an edit
        RequestOptions gOptions = new RequestOptions()
                .centerCrop()
                .signature(new MediaStoreSignature("", new File(item.path).lastModified(), 0))
                .placeholder(R.drawable.default_image)
                .error(R.drawable.error);
        Glide.with(context)
                .load(item.path)
                .apply(gOptions)
                .into(holder.thumbnail);

        holder.editButton.setTag(holder);
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A holder can lack a position while a removal or move is still being laid out;
                // returning here avoids storing NO_POSITION as the edit position.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // editPosition is stored before openImageEditor runs, so it already holds this
                // slide's index when the editor opens.
                AdManager.editPosition = holder.getAdapterPosition();
                ArrangeImageScreen.instance.openImageEditor();
            }
        });

        holder.deleteButton.setTag(holder);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The live adapter position is read at click time, not the bound position, because
                // earlier deletions or moves shift rows without rebinding this listener.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                onItemDismiss(position);
                Log.d("selected image Size", "" + AdManager.slides.size());
                // Once the last slide is gone the screen switches to its add-photo prompt.
                if (AdManager.slides.size() <= 0) {
                    ArrangeImageScreen.instance.showAddPhoto();
                }
            }
        });

        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, "Long press to change position", Toast.LENGTH_SHORT).show();
            }
        });

        holder.thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                dragListener.onStartDrag(holder);
                return false;
            }

        });
    }


    @Override
    public ArrangeImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_custom_image1, parent, false);
        return new ArrangeImageViewHolder(view);
    }

    @Override
    public void onItemDismiss(int position) {
        // Both shared lists drop the same index so they stay aligned.
        AdManager.slides.remove(position);
        AdManager.imageItems.remove(position);
        notifyItemRemoved(position);
        // The rebind range covers every row after the gap: with 5 slides and position 1 removed,
        // the size becomes 4 and the count 3, so rows 1 to 3 rebind and read 2 to 4. The "number"
        // payload goes through the default three-argument onBindViewHolder, which calls the
        // two-argument one, so each of those rows is fully rebound.
        notifyItemRangeChanged(position, AdManager.slides.size() - position, "number");
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {

        // move the item one neighbour at a time so both lists keep the same order
        if (fromPosition < toPosition) {
            // Moving 0 to 3 swaps (0,1), (1,2) and (2,3), so the dragged item ends at 3 and items
            // 1 to 3 each shift up one place.
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(AdManager.slides, i, i + 1);
                Collections.swap(AdManager.imageItems, i, i + 1);
            }
        } else {
            // The backward case mirrors it: moving 3 to 0 swaps (3,2), (2,1) and (1,0).
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(AdManager.slides, i, i - 1);
                Collections.swap(AdManager.imageItems, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        // Every row between the two ends changes its number; for a move from 0 to 3 that is start
        // 0 and count 4.
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(toPosition - fromPosition) + 1, "number");
        return true;
    }

    @Override
    public int getItemCount() {
        return AdManager.slides.size();
    }

    /**
     * Lets the screen force a full bind of one row by position, which reloads its thumbnail and
     * rewires its listeners.
     */
    public void updateItem(int position) {
        notifyItemChanged(position);
    }

    public static class ArrangeImageViewHolder extends RecyclerView.ViewHolder implements SelectableHolder {

        CardView cardView;
        RelativeLayout dragHandle;
        public ImageView thumbnail;
        TextView numberText;
        ImageView deleteButton, editButton;
        public FrameLayout tagFrame, containerFrame, viewFrame;

        /**
         * Forces the drag handle, tag frame and container frame visible whatever the layout
         * declares; viewFrame is looked up but left as inflated.
         */
        public ArrangeImageViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.flGridRowCell);
            dragHandle = view.findViewById(R.id.drag);
            dragHandle.setVisibility(View.VISIBLE);
            thumbnail = view.findViewById(R.id.thumbnail);
            numberText = view.findViewById(R.id.number);
            deleteButton = view.findViewById(R.id.imgedelete);
            editButton = view.findViewById(R.id.imgedit);
            tagFrame = view.findViewById(R.id.fl_tmanager);
            tagFrame.setVisibility(View.VISIBLE);
            containerFrame = view.findViewById(R.id.flcontainer);
            containerFrame.setVisibility(View.VISIBLE);
            viewFrame = view.findViewById(R.id.fl_view);
        }

        /**
         * A selected row gets a transparent background, and onClearSelected paints it light gray.
         */
        @Override
        public void onSelected() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void onClearSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }
    }
}

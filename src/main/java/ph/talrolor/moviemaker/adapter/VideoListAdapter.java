/*
 * Binds each VideoItem to a row showing a Glide-loaded thumbnail from its URI and its formatted
 * duration. Tapping the row opens VideoPreviewActivity with the URI as a string under the extra
 * videopath. The delete icon asks for confirmation and then passes the item to the static
 * MyVideoListActivity.instance, which must exist at that moment. The adapter itself never removes
 * items from its list.
 */
package ph.talrolor.moviemaker.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import ph.talrolor.moviemaker.MyVideoListActivity;
import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.VideoPreviewActivity;
import ph.talrolor.moviemaker.model.VideoItem;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {

    private final Activity activity;
    private final ArrayList<VideoItem> videos;

    public VideoListAdapter(Activity activity, ArrayList<VideoItem> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_video_row, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // The item is captured when the row is bound, so both click handlers act on the item this
        // row was last bound to.
        final VideoItem video = videos.get(position);
        // Glide is given the activity, so the image load follows that activity's lifecycle.
        Glide.with(activity).load(video.getUri()).into(holder.thumbnail);
        // The duration field is narrowed to int before formatting.
        holder.duration.setText(VideoPreviewActivity.formatTime((int) video.duration, true));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, VideoPreviewActivity.class);
                intent.putExtra("videopath", video.getUri().toString());
                activity.startActivity(intent);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setTitle("Delete")
                        .setMessage("Do you want to delete this video?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the Yes button reaches the deletion; No has no listener and
                                // just closes the dialog.
                                MyVideoListActivity.instance.deleteVideo(video);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView duration;
        final ImageView deleteButton;

        VideoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.video_row_thumb);
            duration = view.findViewById(R.id.video_row_duration);
            deleteButton = view.findViewById(R.id.video_row_delete);
        }
    }
}

/*
 * Lists music tracks with their titles and durations and sends taps back to
 * AddMusicActivity.instance. Tapping the row or the play icon previews the track, and the add
 * button stores the choice in AdManager before confirming it. The holder's listeners are set once
 * in its constructor and look up the track by the holder's current adapter position in the outer
 * adapter's musicList. Because of that lookup, a list swapped in through setMusicList is seen by
 * existing holders.
 */
package ph.talrolor.moviemaker.adapter;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ph.talrolor.moviemaker.AddMusicActivity;
import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.model.MusicItem;
import ph.talrolor.moviemaker.utils.AdManager;

public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    Context context;
    /**
     * Held by reference, not copied; setMusicList replaces it and redraws every row.
     */
    ArrayList<MusicItem> musicList;

    public class MusicViewHolder extends RecyclerView.ViewHolder {
        Button addButton;
        ImageView playButton;
        LinearLayout rowLayout;
        TextView titleText, durationText;

        public MusicViewHolder(View view) {
            super(view);
            titleText = view.findViewById(R.id.txtMname);
            durationText = view.findViewById(R.id.txtMdurattion);
            addButton = view.findViewById(R.id.btnAMusic);
            playButton = view.findViewById(R.id.btnMPlay);
            rowLayout = view.findViewById(R.id.row);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddMusicActivity.instance.playTrack(getOuterAdapter().musicList.get(getAdapterPosition()));
                }
            });
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddMusicActivity.instance.playTrack(getOuterAdapter().musicList.get(getAdapterPosition()));
                }
            });
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicItem item = getOuterAdapter().musicList.get(getAdapterPosition());
                    // musicTitle and musicFilePath are both written before confirmSelection is
                    // called, so they describe this track when it runs.
                    AdManager.musicTitle = item.title;
                    // newer Android versions reach the track through its content uri
                    AdManager.musicFilePath = item.fromMediaStore && Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? item.getUri().toString() : item.path;
                    AddMusicActivity.instance.confirmSelection();
                }
            });
        }

        /**
         * Returns the enclosing adapter, so the listeners read its current musicList field rather
         * than the list that existed when the holder was built.
         */
        final MusicAdapter getOuterAdapter() {
            return MusicAdapter.this;
        }
    }

    // formats milliseconds as hours:minutes:seconds, the hours padded only when asked
    public static String formatDuration(long millis, boolean padHours) {
        // Hours and minutes are whole units of the total, so minutes can exceed 60 and is reduced
        // with % 60 below, while seconds is what remains after the whole minutes. For 3,725,000
        // ms: hours 1, minutes 62, seconds 5, giving "01:02:05" with padding and "1:02:05"
        // without.
        long hours = millis / 3600000;
        long minutes = millis / 60000;
        long seconds = (millis - minutes * 60 * 1000) / 1000;
        StringBuilder sb = new StringBuilder();
        // Hours are not capped, so 36,000,000 ms or more prints two or more hour digits with no
        // padding.
        sb.append((padHours && hours < 10) ? "0" : "");
        sb.append(hours);
        sb.append(":");
        sb.append(minutes % 60 < 10 ? "0" : "");
        sb.append(minutes % 60);
        sb.append(":");
        sb.append(seconds < 10 ? "0" : "");
        sb.append(seconds);
        return sb.toString();
    }

    public MusicAdapter(Context context, ArrayList<MusicItem> list) {
        this.context = context;
        this.musicList = list;
    }

    public void setMusicList(ArrayList<MusicItem> list) {
        this.musicList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.musicList.size();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        MusicViewHolder musicViewHolder = (MusicViewHolder) holder;
        Log.d("MusicName", this.musicList.get(i).title + "");
        Log.d("MusicName", this.musicList.get(i).duration + "");
        musicViewHolder.titleText.setText(this.musicList.get(i).title);
        // Durations are always shown with padded hours, so a track of 185,000 ms reads "00:03:05".
        musicViewHolder.durationText.setText(formatDuration(this.musicList.get(i).duration.longValue(), true));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new MusicViewHolder(LayoutInflater.from(this.context).inflate(R.layout.sel_music_customrow, viewGroup, false));
    }
}

/*
 * Lists every ThemeType as a thumbnail and switches the application-wide theme when one is tapped.
 * The selected theme lives in the ExApplication singleton, whose theme field decides the highlight
 * during binding, while AdManager.themeIndex remembers which row to redraw on the next switch. A
 * switch deletes the previous theme's temporary folder on a background thread and clears the
 * collected frame paths. It then starts ImageCreatorService for the new theme and restarts the
 * preview in SlideMakerActivity.instance.
 */
package ph.talrolor.moviemaker.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Arrays;

import ph.talrolor.moviemaker.ExApplication;
import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.Service.ImageCreatorService;
import ph.talrolor.moviemaker.SlideMakerActivity;
import ph.talrolor.moviemaker.customview.SquareFrameLayout;
import ph.talrolor.moviemaker.theme.ThemeType;
import ph.talrolor.moviemaker.utils.AdManager;
import ph.talrolor.moviemaker.utils.StorageHelper;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private ExApplication app = ExApplication.getInstance();


    private void runAsync(final String themeName) {
        // Starts a plain thread and returns at once, so the folder deletion may still be running
        // while the caller goes on.
        new Thread() {
            @Override
            public void run() {
                StorageHelper.deleteTempFolder(themeName);

            }
        }.start();
    }

    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        SquareFrameLayout frame;
        ImageView thumbnail;

        public ThemeViewHolder(View view) {
            super(view);
        }
    }

    Context context;
    private ArrayList<ThemeType> themes;


    public ThemeAdapter(Context context) {
        this.context = context;
        // Rows follow the declaration order of ThemeType, so row index i shows
        // ThemeType.values()[i].
        this.themes = new ArrayList<>(Arrays.asList(ThemeType.values()));
    }


    @Override
    public int getItemCount() {
        return themes.size();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.flGridRowCell) {
            ThemeViewHolder viewHolder = (ThemeViewHolder) view.getTag();
            int index = viewHolder.getAdapterPosition();
            Log.d("Theme", "" + themes.get(index));
            Log.d("Selected Theme", "" + app.theme);

            // Tapping the theme that is already selected does nothing, so no files are deleted and
            // no service is started.
            if (themes.get(index) != app.theme) {
                // clean up the old theme's files in the background, then render the new one
                runAsync(app.theme.toString());
                // runAsync above captured the old theme's name before app.theme is reassigned
                // here; reversing that order would delete the new theme's folder instead.
                app.framePaths.clear();
                Log.d("current Theme", "" + app.getCurrentTheme());
                app.theme = themes.get(index);
                app.setCurrentTheme(app.theme.toString());
                Intent intent = new Intent(app, ImageCreatorService.class);
                // The extra carries the value returned by getCurrentTheme just after
                // setCurrentTheme stored the new theme's name.
                intent.putExtra("selected_theme", app.getCurrentTheme());
                app.startService(intent);
                // themeIndex still holds the previous row at this point, so that row is redrawn
                // without its highlight before the index moves to the tapped row.
                notifyItemChanged(AdManager.themeIndex);
                AdManager.themeIndex = index;
                notifyItemChanged(index);
                SlideMakerActivity.instance.restartPreview();
            }
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        ThemeType item = themes.get(i);
        ThemeViewHolder viewHolder = (ThemeViewHolder) holder;
        Glide.with(context).load(item.getThumbUrl()).into(viewHolder.thumbnail);
        // The highlight comes from app.theme, not themeIndex, so a row is marked whenever its
        // theme equals the application's theme.
        if (themes.get(i) == app.theme) {
            viewHolder.frame.setBackgroundColor(Color.parseColor("#159453"));
        } else {
            viewHolder.frame.setBackgroundColor(Color.parseColor("#6b6363"));
            viewHolder.frame.setTag(viewHolder);
        }
        viewHolder.frame.setTag(viewHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.thumb_custom_row, viewGroup, false);
        ThemeViewHolder viewHolder = new ThemeViewHolder(view);
        viewHolder.frame = view.findViewById(R.id.flGridRowCell);
        viewHolder.thumbnail = view.findViewById(R.id.mcThummb);
        viewHolder.frame.setOnClickListener(this);
        return viewHolder;
    }

}

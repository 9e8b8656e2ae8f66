/*
 * Each row is the font file's name without its extension, drawn in the font loaded from that asset
 * path through TypefaceLoader's cache. A tap passes the row's index to the static
 * ImageEditingActivity.instance to change the font.
 */
package ph.talrolor.moviemaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import ph.talrolor.moviemaker.ImageEditingActivity;
import ph.talrolor.moviemaker.R;
import ph.talrolor.moviemaker.customview.TypefaceLoader;

// The font list of the text dialog: each font's name written in that font; a tap picks it.
public class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {
    private Context context;
    private ArrayList<String> fontPaths;

    public FontListAdapter(Context context, ArrayList<String> fontPaths) {
        this.context = context;
        this.fontPaths = fontPaths;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.font_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String path = fontPaths.get(position);
        String name = new File(path).getName();
        // Drops everything from the last dot, so fonts/Bold.ttf shows Bold; a file name without a
        // dot makes lastIndexOf return -1 and substring throw.
        holder.sampleView.setText(name.substring(0, name.lastIndexOf('.')));
        // Cached per path, so rebinding rows while scrolling does not reload the asset.
        holder.sampleView.setTypeface(TypefaceLoader.getTypeface(context, path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageEditingActivity.instance.changeFont(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return fontPaths.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView sampleView;

        ViewHolder(View itemView) {
            super(itemView);
            // The font_row layout's root view must itself be a TextView, or this cast throws.
            sampleView = (TextView) itemView;
        }
    }
}

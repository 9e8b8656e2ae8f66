package ph.talrolor.moviemaker.customview;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

// Loads fonts from the assets once and keeps them for later use.
public class TypefaceLoader {
    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }
}

/*
 * Applies a custom typeface to a button from a font path given in its layout attributes. The
 * constructor reads the attributes through a styled-attribute array, then hands the path to
 * TypefaceLoader and sets the result as the button's typeface. Loading is skipped in the layout
 * editor preview, and any loading failure leaves the default typeface in place.
 */
package ph.talrolor.moviemaker.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import ph.talrolor.moviemaker.AttributeIds;

public class CustomButton extends AppCompatButton {

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // Only the attribute whose index is 1 is used as the font path; other indices are ignored,
        // and fontPath stays null if it is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttributeIds.customFontAttrs);
        int indexCount = typedArray.getIndexCount();
        String fontPath = null;
        for (int i = 0; i < indexCount; i++) {
            int attr = typedArray.getIndex(i);
            switch (attr) {
                case 1:
                    fontPath = typedArray.getString(attr);
            }
        }
        // Recycled before the edit-mode return so the array is released on every path.
        typedArray.recycle();

        if (isInEditMode()) {
            return;
        }

        // Any exception from loading or applying the font is swallowed, so a bad or missing path
        // leaves the button's existing typeface.
        try {
            Typeface customFont = TypefaceLoader.getTypeface(getContext(), fontPath);
            setTypeface(customFont);
        } catch (Exception e) {
            return;
        }
    }
}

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
        TypedArray pTypedArray = context.obtainStyledAttributes(attrs, AttributeIds.customFontAttrs);
        int nIndexCount = pTypedArray.getIndexCount();
        String ST = null;
        for (int i = 0; i < nIndexCount; i++) {
            int attr = pTypedArray.getIndex(i);
            switch (attr) {
                case 1:
                    ST = pTypedArray.getString(attr);
            }
        }
        pTypedArray.recycle();

        if (isInEditMode()) {
            return;
        }

        try {
            Typeface customFont = TypefaceLoader.getTypeface(getContext(), ST);
            setTypeface(customFont);
        } catch (Exception e) {
            return;
        }
    }
}

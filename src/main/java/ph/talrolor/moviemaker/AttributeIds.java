package ph.talrolor.moviemaker;

// Attributes read by CustomButton; index 1 is the asset path of the button's font.
public class AttributeIds {
    public static final int[] customFontAttrs = {android.R.attr.textStyle, R.attr.customFont};
}

package ph.talrolor.moviemaker.theme;

/**
 * The themes of a slideshow. Each one is the transition ImageCreatorService draws from one slide
 * to the next; Mix takes another theme's transition for every slide in turn. Mix is the default
 * and stays at index 1 (AdManager.themeIndex starts there).
 */
public enum ThemeType {
    Slide,
    Mix,
    Fade,
    Zoom,
    Wipe,
    Circle,
    Drop;

    public String getThumbUrl() {
        return "file:///android_asset/theme/" + name().toLowerCase() + ".png";
    }
}

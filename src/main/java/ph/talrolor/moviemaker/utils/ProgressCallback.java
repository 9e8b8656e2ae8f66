package ph.talrolor.moviemaker.utils;

/**
 * The type of ExApplication's theme helper; nothing calls a member of it.
 */
public interface ProgressCallback {
}

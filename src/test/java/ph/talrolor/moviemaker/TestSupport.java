package ph.talrolor.moviemaker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import quanomex.h.SelectionManager;
import ph.talrolor.moviemaker.utils.AdManager;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the providers a run needs, photos in MediaStore, and screen hand-over. */
public class TestSupport {

    /** Registers the providers the app needs and clears the state screens hand each other. */
    public static void setUp() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        Robolectric.setupContentProvider(mediastore.MediaStoreProvider.class, "media");
        AdManager.slides.clear();
        AdManager.imageItems.clear();
        AdManager.nativeAd = null;
        AdManager.editPosition = 0;
        AdManager.frameIndex = 0;
        AdManager.themeIndex = 1;
        SelectionManager.selectedPaths.clear();
        SelectionManager.selectedImages.clear();
        SelectionManager.limitReached = false;
        ExApplication.isCancelled = false;
    }

    /** Writes a noisy JPEG (over 50 KB at 400x400) into dir and adds it to MediaStore's images. */
    public static Uri addPhoto(Context context, File dir, String name, int width, int height) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Random random = new Random(name.hashCode());
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Builds and shows the activity that from started last, as Android would. */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

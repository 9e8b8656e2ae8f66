/*
 * Static helpers that prepare still images. They load an image from a content Uri or a file path
 * with its EXIF orientation applied, scale an image to cover a target size, and fit one image
 * whole over a blurred copy of another. Each loader decodes the bounds first, reads the EXIF
 * orientation, then decodes the full image and rotates it with a matrix about its center.
 */
package ph.talrolor.moviemaker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Blurs background, in place when the Java fallback runs, then draws foreground on it, scaled
     * to fit inside targetWidth × targetHeight and centered. The canvas has the background's size,
     * while the centering is computed against the target size. Example: a 1000×500 foreground in a
     * 720×1280 target scales by 0.72 to 720×360 and sits 460 down. A 500×1000 foreground in a
     * 720×720 target would need a height of 1440 at the width scale, so translateY goes negative;
     * it then uses 0.72, giving 360 wide at x 180.
     */
    public static Bitmap fitWithBlurredBackground(Bitmap foreground, Bitmap background, int targetWidth, int targetHeight) {
        Bitmap blurredBackground = BlurUtils.blurStack(background, 25, true);
        Canvas canvas = new Canvas(blurredBackground);
        Paint paint = new Paint();

        float bitmapWidth = foreground.getWidth();
        float bitmapHeight = foreground.getHeight();

        float scaleX = targetWidth / bitmapWidth;
        float scaleY = targetHeight / bitmapHeight;

        Matrix transformation = new Matrix();

        float translateX = 0;
        float translateY = (targetHeight - bitmapHeight * scaleX) / 2.0f;
        float scaleFactor = scaleX;

        if (translateY < 0) {
            translateX = (targetWidth - bitmapWidth * scaleY) / 2.0f;
            scaleFactor = scaleY;
            translateY = 0;
        }

        transformation.postTranslate(translateX, translateY);
        // preScale applies before the earlier translate, so each point is scaled first and then
        // shifted.
        transformation.preScale(scaleFactor, scaleFactor);

        canvas.drawBitmap(foreground, transformation, paint);

        return blurredBackground;
    }

    /**
     * Reads the image three times: a bounds-only decode for outWidth and outHeight, a reopened
     * stream for EXIF, and a full decode through MediaStore. Only the 90, 180 and 270 rotation
     * tags set an angle; every other orientation, including the mirrored ones, gives 0.
     */
    public static Bitmap loadBitmapFromUri(Uri uri, Context context) throws IOException {
        Bitmap bitmap;
        ExifInterface exifReader;
        Matrix rotationMatrix;
        int rotatedWidth, rotatedHeight;
        int rotate;
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the header, so options receives the size without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();

        // The first stream has been consumed, so a new one is opened for the EXIF reader.
        inputStream = context.getContentResolver().openInputStream(uri);
        try {
            exifReader = new ExifInterface(inputStream);
        } finally {
            inputStream.close();
        }

        bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);

        rotate = 0;
        switch(exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }
        rotationMatrix = new Matrix();
        rotationMatrix.setRotate(rotate, bitmap.getWidth()/2.0f,
                bitmap.getHeight()/2.0f);
        rotatedWidth = options.outWidth;
        rotatedHeight = options.outHeight;
        // The crop rectangle is the full decoded size. createBitmap sizes the result to the
        // rotated bounds, so a 90 or 270 rotation swaps width and height; filtering smooths the
        // resampling.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, rotatedWidth, rotatedHeight,
                rotationMatrix, true);
        return bitmap;
    }

    /**
     * Same steps as loadBitmapFromUri, but decoding straight from the file path.
     */
    public static Bitmap loadBitmapFromPath(String path) {
        Bitmap bitmap;
        ExifInterface exifReader;
        Matrix rotationMatrix;
        int rotatedWidth, rotatedHeight;
        int rotate;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        // Default options decode the full image at its own size.
        bitmap = BitmapFactory.decodeFile(path, decodeOptions);
        try {
            exifReader = new ExifInterface(path);
            rotate = 0;
            switch(exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            rotationMatrix = new Matrix();
            rotationMatrix.setRotate(rotate, bitmap.getWidth()/2.0f,
                    bitmap.getHeight()/2.0f);
            rotatedWidth = options.outWidth;
            rotatedHeight = options.outHeight;

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, rotatedWidth, rotatedHeight,
                    rotationMatrix, true);
        } catch (IOException e) {
            // If EXIF cannot be read, the result is the unrotated bitmap.
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Scales the source by the larger of the two ratios so it covers the target, then centers it
     * and cuts off the overflow. Example: 1000×500 into 500×500 uses scale 1.0, draws at x −250,
     * and keeps the middle 500 columns.
     */
    public static Bitmap centerCrop(Bitmap srcBmp, int targetWidth, int targetHeight) {
        int srcWidth = srcBmp.getWidth();
        int srcHeight = srcBmp.getHeight();
        // nothing to do if the dimensions already match
        if (srcWidth == targetWidth  && srcHeight == targetHeight) {
            return srcBmp;
        }

        float scale = Math.max((float)targetWidth / srcWidth, (float)targetHeight / srcHeight);
        float imageWidth = scale * srcWidth, imageHeight = scale * srcHeight;
        float imageX = (targetWidth - imageWidth) / 2, imageY = (targetHeight - imageHeight) / 2;
        RectF rect = new RectF(imageX, imageY, imageX + imageWidth, imageY + imageHeight);
        // The result uses the source's config; the source is not modified.
        Bitmap dstBmp = Bitmap.createBitmap(targetWidth, targetHeight, srcBmp.getConfig());
        Canvas canvas = new Canvas(dstBmp);
        canvas.drawBitmap(srcBmp, null, rect, null);

        return dstBmp;
    }
}

/*
 * Blurs a bitmap for use as a background. From API 17 on, blurStack hands the work to
 * RenderScript's intrinsic blur and returns a new bitmap. Below that, it runs a stack blur in
 * Java, which averages each pixel over a triangular-weighted window of 2·radius+1 neighbours. It
 * blurs along each row first, into separate r, g and b arrays, and then down each column back into
 * the pixel array. Both passes slide the window one pixel at a time and update running sums
 * instead of re-summing the whole window.
 */
package ph.talrolor.moviemaker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import ph.talrolor.moviemaker.ExApplication;

public class BlurUtils {

    /**
     * Static scratch used by the column pass: the current stack slot, the weight of the pixel
     * being seeded, and the index of the entering pixel. Being static, they are shared by every
     * call.
     */
    private static int pixelChannels[];
    private static int currentWeight;

    private static int currentPixel;



    @SuppressLint("NewApi")
    public static Bitmap blurWithRenderScript(Bitmap sentBitmap, int radius,
                                              Context context)
    {
        /*
         * Will not work with SDK < 17.
         */
        final RenderScript rs = RenderScript.create(context);
        // The source bitmap is left untouched; the output goes to a new ARGB_8888 bitmap of the
        // same size.
        final Bitmap bitmap = Bitmap.createBitmap(
                sentBitmap.getWidth(), sentBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Allocation input = Allocation.createFromBitmap(rs,
                sentBitmap);
        final Allocation output = Allocation.createFromBitmap(rs,
                bitmap);
        // U8_4 treats each pixel as four 8-bit channels, matching ARGB_8888; the intrinsic accepts
        // radii above 0 and up to 25.
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs,
                Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        // Frees the RenderScript context created for this single call.
        rs.destroy();
        return bitmap;
    }

    public static Bitmap blurStack(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // On API 17 and later the result is always a new bitmap, so canReuseInBitmap has no effect
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return blurWithRenderScript(sentBitmap, radius, ExApplication.getInstance());
        }

        Bitmap bitmap;

        // When reuse is allowed, the caller's bitmap itself is blurred and returned.
        if (canReuseInBitmap)
        {
            bitmap = sentBitmap;
        }
        else
        {
            bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);
        }

        // A radius below 1 returns null, after any copy has already been made.
        if (radius < 1)
        {
            return(null);
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        // maxColor is the last column index and minColor the last row index; both clamp window
        // positions at the image edges.
        int maxColor = w - 1;
        int minColor = h - 1;

        int wm = w - 1;
        int wh = w * h;
        // Window width; a radius of 2 gives 5.
        int div = radius + radius + 1;

        int r[] = new int[wh];
        int g[] = new int[wh];
        int b[] = new int[wh];

        int rSum, gSum, bSum;

        int current;
        int[] clr;
        int[] x = new int[Math.max(w, h)];
        // (div + 1) / 2 equals radius + 1, and its square is the sum of the triangular weights:
        // radius 2 gives weights 1, 2, 3, 2, 1, which sum to 9 = 3².
        int divsum = (div + 1) >> 1;

        divsum *= divsum;

        // Maps a weighted sum to its average. The largest possible sum is 255·divsum, so
        // 256·divsum entries cover every case; with divsum 9, a sum of 1800 maps to 200.
        int table[] = new int[256 * divsum];

        for (int i = 0; i < table.length; i++)
        {
            table[i] = (i / divsum);
        }

        // Ring buffer holding the div channel triples of the current window; the slot of the pixel
        // leaving is reused for the pixel entering.
        int[][] stack = new int[div][3];

            int stackPointer;
            int stackStart;

            int rOutSum, gOutSum, bOutSum;
            int rInSum, gInSum, bInSum;

            int pixIndex = 0, outColorIndex = 0;
            int rowOffset = 0;

            // Row pass: blurs each row from pix into r, g and b.
            for (int y = 0; y < h; y++)
            {
                rInSum = gInSum = bInSum = rSum = gSum = bSum = 0;

                rOutSum = gOutSum = bOutSum = 0;

                // Seeds the window for column 0. Positions left of the edge repeat column 0, and
                // the min with wm keeps images narrower than the radius in range. The center and
                // the left half go into the out sums, the right half into the in sums.
                for (int a = -radius; a <= radius; a++)
                {
                    current = pix[pixIndex + Math.min(wm, Math.max(a, 0))];

                    clr = stack[a + radius];

                    clr[0] = (current & 0x00FF0000) >> 16;
                    clr[1] = (current & 0x0000FF00) >> 8;
                    clr[2] = current & 0x000000FF;
                    int weight = radius + 1 - Math.abs(a);
                    rSum += clr[0] * weight;
                    gSum += clr[1] * weight;
                    bSum += clr[2] * weight;

                    if (a > 0)
                    {
                        rInSum += clr[0];
                        gInSum += clr[1];
                        bInSum += clr[2];
                    }
                    else
                    {
                        rOutSum += clr[0];
                        gOutSum += clr[1];
                        bOutSum += clr[2];
                    }
                }


                // The center pixel sits in slot radius of the ring.
                stackPointer = radius;

                for (int d = 0; d < w; d++)
                {
                    r[pixIndex] = table[rSum];
                    g[pixIndex] = table[gSum];
                    b[pixIndex] = table[bSum];

                    // Moving the window one step right lowers each weight in the left half, center
                    // included, by one; this drops the leftmost pixel to weight zero.
                    rSum -= rOutSum;
                    gSum -= gOutSum;
                    bSum -= bOutSum;

                    // Adding div keeps the index non-negative before the modulo; this slot holds
                    // the oldest pixel, which is about to leave.
                    stackStart = stackPointer - radius + div;
                    clr = stack[stackStart % div];

                    rOutSum -= clr[0];
                    gOutSum -= clr[1];
                    bOutSum -= clr[2];

                    if (y == 0)
                    {
                        // Column of the pixel entering on the right, clamped to the last column;
                        // it is computed on the first row and reused for every later row.
                        x[d] = Math.min(d + radius + 1, maxColor);
                    }

                    current = pix[rowOffset + x[d]];

                    clr[0] = (current & 0x00FF0000) >> 16;
                    clr[1] = (current & 0x0000FF00) >> 8;
                    clr[2] = current & 0x000000FF;

                    rInSum += clr[0];
                    gInSum += clr[1];
                    bInSum += clr[2];

                    // The right half and the new pixel each gain one unit of weight.
                    rSum += rInSum;
                    gSum += gInSum;
                    bSum += bInSum;

                    // Advancing brings the next pixel to the center, so it leaves the in sums and
                    // joins the out sums.
                    stackPointer = (stackPointer + 1) % div;
                    clr = stack[stackPointer % div];

                    rOutSum += clr[0];
                    gOutSum += clr[1];
                    bOutSum += clr[2];

                    rInSum -= clr[0];
                    gInSum -= clr[1];
                    bInSum -= clr[2];
                    pixIndex++;
                }
                rowOffset += w;
            }

            int yp;

            // Column pass: reads the row-blurred channels and writes the final pixels back into
            // pix.
            for (int d = 0; d < w; d++)
            {
                rInSum = gInSum = bInSum = rSum = gSum = bSum = 0;

                // Starts radius rows above the top; the max with 0 makes those positions repeat
                // row 0.
                int yi = -radius * w;

                rOutSum = gOutSum = bOutSum = 0;

                for (int a = -radius; a <= radius; a++)
                {
                    yp = Math.max(0, yi) + d;

                    clr = stack[a + radius];
                    pixelChannels = clr;
                    pixelChannels[0] = r[yp];
                    pixelChannels[1] = g[yp];
                    pixelChannels[2] = b[yp];

                    currentWeight = radius + 1 - Math.abs(a);

                    rSum += r[yp] * currentWeight;
                    gSum += g[yp] * currentWeight;
                    bSum += b[yp] * currentWeight;

                    if (a > 0)
                    {
                        rInSum += pixelChannels[0];
                        gInSum += pixelChannels[1];
                        bInSum += pixelChannels[2];
                    }
                    else
                    {
                        rOutSum += pixelChannels[0];
                        gOutSum += pixelChannels[1];
                        bOutSum += pixelChannels[2];
                    }

                    // Stops advancing at the last row, so images shorter than the radius repeat
                    // their bottom row.
                    if (a < minColor)
                    {
                        yi += w;
                    }
                }
                stackPointer = radius;
                outColorIndex = d;

                for (int y = 0; y < h; y++)
                {
                    // Keeps the original alpha and replaces only the color channels.
                    pix[outColorIndex] = (pix[outColorIndex] & 0xFF000000)
                            | (table[rSum] << 16) | (table[gSum] << 8)
                            | table[bSum];

                    rSum -= rOutSum;
                    gSum -= gOutSum;
                    bSum -= bOutSum;

                    stackStart = stackPointer - radius + div;
                    pixelChannels = stack[stackStart % div];
                    rOutSum -= pixelChannels[0];
                    gOutSum -= pixelChannels[1];
                    bOutSum -= pixelChannels[2];

                    if (d == 0)
                    {
                        // Offset of the row entering at the bottom, clamped to the last row; it is
                        // computed in column 0 and reused for the other columns.
                        x[y] = Math.min(y + radius + 1, minColor) * w;
                    }

                    current = d + x[y];
                    currentPixel = current;

                    pixelChannels[0] = r[currentPixel];
                    pixelChannels[1] = g[currentPixel];
                    pixelChannels[2] = b[currentPixel];

                    rInSum += pixelChannels[0];
                    gInSum += pixelChannels[1];
                    bInSum += pixelChannels[2];

                    rSum += rInSum;
                    gSum += gInSum;
                    bSum += bInSum;

                    stackPointer = (stackPointer + 1) % div;
                    pixelChannels = stack[stackPointer];

                    rOutSum += pixelChannels[0];
                    gOutSum += pixelChannels[1];
                    bOutSum += pixelChannels[2];

                    rInSum -= pixelChannels[0];
                    gInSum -= pixelChannels[1];
                    bInSum -= pixelChannels[2];

                    outColorIndex += w;
                }
            }

        // Writes the result into the bitmap chosen earlier, which is the caller's own bitmap when
        // reuse was allowed.
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);

        return (bitmap);
    }
}

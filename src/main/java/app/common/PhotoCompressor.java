/*
 * Rewrites a photo at the root of external storage in place. It decodes a downsampled copy,
 * rotates it upright using the file's EXIF orientation, and writes it back as PNG over the same
 * file. The EXIF tag must be read before saveBitmap runs, because the PNG written by
 * Bitmap.compress carries no EXIF data.
 */
package app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoCompressor {
    /**
     * Holds the File most recently written by saveBitmap.
     */
    private static File lastSavedFile;

    public static void compressPhoto(String filename) {
        String photoPath = Environment.getExternalStorageDirectory() + "/" + filename;
        File file = new File(Environment.getExternalStorageDirectory(), filename);
        // Returns null if the file is missing or cannot be decoded; then there is nothing to save.
        Bitmap bitmap = decodeSampledBitmap(file, 100);
        if (bitmap == null) {
            return;
        }
        int rotateDegree = readExifRotation(photoPath);
        Bitmap rotatedBitmap = rotateBitmap(bitmap, rotateDegree);
        saveBitmap(rotatedBitmap, filename);
    }

    private static void saveBitmap(Bitmap bitmap, String filename) {
        lastSavedFile = new File(Environment.getExternalStorageDirectory(), filename);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(lastSavedFile);
            // PNG is lossless, so Bitmap.compress ignores the quality value 50.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decodes in two passes. The first pass uses inJustDecodeBounds to read only the image size
     * and returns no bitmap. The second pass decodes with a power-of-two inSampleSize computed
     * from that size.
     */
    public static Bitmap decodeSampledBitmap(File file, int size) {
        BitmapFactory.Options options = null;
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            //读取图片.左右上下四个边界的位置
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            // A size of zero or less falls back to 70.
            final int targetSize = size > 0 ? size : 70;
            int width = options.outWidth;
            int inSampleSize = 1;
            int height = options.outHeight;
            // Halves the sample size while both halved dimensions stay at or above the target. For
            // example, 4000x3000 with target 100 reaches inSampleSize 16 (250x187) and stops
            // because 187/2 < 100. A file that isn't an image reports width and height -1, so the
            // loop stops at once and the second decode returns null.
            while (true) {
                if (height / 2 < targetSize) {
                    break;
                }
                if (width / 2 < targetSize) {
                    break;
                }
                height /= 2;
                width /= 2;
                inSampleSize *= 2;
            }
            // Backs off one step so the smaller side ends up roughly twice the target; in the
            // example 16 becomes 8, decoding about 500x375. A size of 1 stays 1.
            if (inSampleSize >= 2) {
                inSampleSize = inSampleSize / 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            fis = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (FileNotFoundException e) {
            // A missing file returns null without logging; other I/O errors are printed, and null
            // is returned.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * Returns 0, 90, 180 or 270. Mirrored orientations, a missing tag and read errors all give 0.
     */
    public static int readExifRotation(String imagePath) {
        int rotate = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            final int exifOri = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (exifOri) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        // A rotation of 0 or a null bitmap returns the input unchanged.
        if (rotation != 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            // Rotates about the centre; for 90 and 270 the new bitmap has its width and height
            // swapped.
            matrix.setRotate(rotation, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, old.getWidth(), old.getHeight(), matrix, true);
            // The input bitmap is recycled, so callers must use only the returned one.
            old.recycle();
            return bitmap;
        }
        return bitmap;
    }
}

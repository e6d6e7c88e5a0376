/*
 * Decodes an image file into a Bitmap, and calls the BitmapFactory overload without options when
 * none are given.
 */
package it.dratetra.iacademy.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BitmapFactoryUtils {

    public static final String TAG = BitmapFactoryUtils.class.getSimpleName();

    @Nullable
    public static Bitmap decodeFile(@NonNull String pathName) {
        return decodeFile(pathName, null);
    }

    @Nullable
    public static Bitmap decodeFile(@NonNull String pathName, @Nullable BitmapFactory.Options opts) {
        // Passes a null options argument to the single-argument decodeFile rather than forwarding
        // null.
        return opts == null ? BitmapFactory.decodeFile(pathName) : BitmapFactory.decodeFile(pathName, opts);
    }
}

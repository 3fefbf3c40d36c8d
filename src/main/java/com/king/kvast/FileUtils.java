/*
 * Opens images named by the engine: a file path, or else an asset of the app.
 */
package com.king.kvast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Keep
public class FileUtils {
    /**
     * Returns the decoded image, or null when the name is empty, nothing is found under it or it
     * does not decode.
     */
    public static Bitmap openImage(Activity activity, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        InputStream inputStream = null;
        try {
            File file = new File(name);
            inputStream = file.isFile() ? new FileInputStream(file) : activity.getAssets().open(name);
            return BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Nothing to do once the image is read
                }
            }
        }
    }
}

/*
 * Reads and writes text and PNG bitmaps by bare file name in the app's private files directory.
 * Text is UTF-8 both ways. A failed text read is logged through the debug log and returns an empty
 * string. A failed write is only logged, so callers cannot tell it failed. A missing bitmap gives
 * null.
 */
package com.brivibex.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files in the app's internal storage (Context.getFilesDir).
 */
public class FileUtil
{
    private static final String TAG = "FileUtil";

    public static boolean isFileInternalExists(Context context, String fileName)
    {
        // Only checks that the name exists; the file may still be empty or unreadable.
        return new File(context.getFilesDir(), fileName).exists();
    }

    public static String getFileInternal(Context context, String fileName)
    {
        try
        {
            // Reads the whole file into memory and decodes it as UTF-8, the same encoding
            // saveFileInternal writes.
            return new String(Files.readAllBytes(new File(context.getFilesDir(), fileName).toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            BriviBexLog.Debug(TAG, "getFileInternal: " + e.getMessage());
            return "";
        }
    }

    public static void saveFileInternal(Context context, String text, String fileName)
    {
        // Without MODE_APPEND any existing file of that name is replaced. Try-with-resources
        // closes the stream even when the write throws.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            BriviBexLog.Debug(TAG, "saveFileInternal: " + e.getMessage());
        }
    }

    public static void saveBitmapInternal(Context context, Bitmap bitmap, String fileName)
    {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            // PNG is lossless, so the quality of 100 is ignored. The file name carries no
            // extension.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        catch (IOException e)
        {
            BriviBexLog.Debug(TAG, "saveBitmapInternal: " + e.getMessage());
        }
    }

    /**
     * Null while the file is missing.
     */
    public static Bitmap getBitmapInternal(Context context, String fileName)
    {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists())
        {
            return null;
        }
        // decodeFile also returns null when the file exists but is not a decodable image, so
        // callers get null in both cases.
        return BitmapFactory.decodeFile(file.getPath());
    }
}

package app.core;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class FileUtils {
    private static final Gson gson = new Gson();
    private static final List<String> imageExtensions = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");

    public static File getFilesDirFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /** The cache folder whose files are handed to other apps through the FileProvider. */
    public static File getShareCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "share");
        // The result of mkdirs() is ignored; a folder that could not be made shows up later as
        // failed writes.
        dir.mkdirs();
        return dir;
    }

    /** Reads a JSON value of the given type and closes the stream. */
    public static Object readJson(InputStream in, Type type) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Gson gives null for empty input.
            return gson.fromJson(reader, type);
        }
    }

    /** Writes the value as JSON and closes the stream. */
    public static void writeJson(OutputStream out, Object value, Type type) throws IOException {
        try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            gson.toJson(value, type, writer);
        }
    }

    /** The value stored under the key in the files folder, or null when there is none or it can't be read. */
    public static Object readObjectFromFile(Context context, Type type, String key) {
        File file = getFilesDirFile(context, key);
        if (!file.exists())
            return null;
        try {
            // readJson closes the stream, parse errors included.
            return readJson(new FileInputStream(file), type);
        } catch (Exception e) {
            Log.e("FileUtils", "failed to read " + key, e);
            return null;
        }
    }

    public static void writeJsonFile(Context context, Object value, Type type, String key) {
        try {
            // The file is cut to empty when opened, so a failed write leaves it short or empty.
            writeJson(new FileOutputStream(getFilesDirFile(context, key)), value, type);
        } catch (Exception e) {
            Log.e("FileUtils", "failed to write " + key, e);
        }
    }

    /**
     * The name with an image extension: kept when it has one, else taken from the MIME type or,
     * when that is empty, from the image file at path.
     */
    public static String withImageExtension(String name, String mimeType, String path) {
        // "photo.v2" has no image extension and becomes "photo.v2.jpg"; "cat.PNG" is kept as it
        // is.
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && imageExtensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT)))
            return name;
        if (TextUtils.isEmpty(mimeType) && path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the file header to learn the type, without decoding pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // Stays null when the file is missing or cannot be decoded, which leads to "jpg".
            mimeType = options.outMimeType;
        }
        String extension = "jpg";
        // substring(6) drops "image/": "image/png" gives "png", while "image/svg+xml" is not in
        // the list and gives "jpg".
        if (mimeType != null && mimeType.startsWith("image/")
                && imageExtensions.contains(mimeType.substring(6).toLowerCase(Locale.ROOT)))
            extension = mimeType.substring(6).toLowerCase(Locale.ROOT);
        return name + "." + extension;
    }
}

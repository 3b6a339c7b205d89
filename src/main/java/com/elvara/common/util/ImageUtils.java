package com.elvara.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Image files; hands on to com.elvara.common.utils.ImageUtils.
 */
public class ImageUtils {

    /** Writes a JPEG of originalFile at most maxWidth wide to newPathfile. */
    public static void createThumbnail(File originalFile, String newPathfile, int maxWidth,
            int jpegQuality) throws IOException {
        com.elvara.common.utils.ImageUtils.createThumbnail(originalFile, newPathfile, maxWidth,
                jpegQuality);
    }

    /** A base64 JPEG thumbnail of the image file at quality 70, as chat messages carry it. */
    public static String createThumbnail(String path) throws IOException {
        return createThumbnail(new File(path), 70);
    }

    /** A base64 JPEG thumbnail of the image file at the given quality (generateThumbnail). */
    public static String createThumbnail(File file, int jpegQuality) throws IOException {
        return com.elvara.common.utils.ImageUtils.generateThumbnail(file, jpegQuality);
    }

    /** The bitmap of a base64 thumbnail, or null when it does not decode. */
    public static android.graphics.Bitmap decodeBase64(String base64) {
        return com.elvara.common.utils.ImageUtils.decodeBase64String2Bitmap(base64);
    }
}

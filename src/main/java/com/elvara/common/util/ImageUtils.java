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
}

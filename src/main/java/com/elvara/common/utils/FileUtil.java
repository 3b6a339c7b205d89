package com.elvara.common.utils;

import com.elvara.common.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public static void copyFile(final InputStream input, final File dest) throws IOException {
        final OutputStream out = new FileOutputStream(dest);
        try {
            copy(input, out);
        } finally {
            out.close();
            input.close();
        }
    }

    /**
     * Unpacks a zip stream into dir, folders included.
     */
    public static void unzipStream(final InputStream input, final String dir) {
        final ZipInputStream zis = new ZipInputStream(input);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                final File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                final OutputStream out = new FileOutputStream(file);
                try {
                    copy(zis, out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip failed", e);
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Deletes everything inside dir, keeping dir itself.
     */
    public static void deleteFilesInDir(final File dir) {
        final File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteFilesInDir(f);
            }
            f.delete();
        }
    }

    public static void zipFiles(final String destFile, final String srcFile) {
        zipFiles(destFile, new File[] { new File(srcFile) });
    }

    public static void zipFiles(final String destFile, final File[] srcFiles) {
        try {
            final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile));
            try {
                for (File f : srcFiles) {
                    if (!f.isFile()) {
                        continue;
                    }
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    final InputStream in = new FileInputStream(f);
                    try {
                        copy(in, zos);
                    } finally {
                        in.close();
                    }
                    zos.closeEntry();
                }
            } finally {
                zos.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "zip failed", e);
        }
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }
}

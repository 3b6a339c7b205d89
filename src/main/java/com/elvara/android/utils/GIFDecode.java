package com.elvara.android.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) into one full-size bitmap per frame: LZW image data, global and local
 * colour tables, interlacing, the transparent colour and the disposal methods of the graphic
 * control extension. All frames are decoded by read().
 */
public class GIFDecode {
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /** Frames with no delay (0) are shown this long, as browsers do. */
    private static final int DEFAULT_DELAY = 100;
    private static final int MAX_CODES = 4096;

    private static final int DISPOSE_BACKGROUND = 2;
    private static final int DISPOSE_PREVIOUS = 3;

    private static class Frame {
        Bitmap image;
        int delay;
    }

    private final List<Frame> frames = new ArrayList<Frame>();
    private int frameIndex = 0;

    // parsing state
    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int[] globalColors;
    private int[] canvas;

    // graphic control extension of the next image
    private int dispose;
    private boolean transparent;
    private int transIndex;
    private int delay;

    // the previous frame, for its disposal
    private int lastDispose;
    private int lastX, lastY, lastW, lastH;
    private int[] savedCanvas;

    /** Reads and decodes the whole GIF; returns STATUS_OK or an error status. */
    public int read(InputStream is) {
        try {
            data = readAll(is);
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        pos = 0;
        int status;
        try {
            status = parse();
        } catch (IndexOutOfBoundsException e) {
            status = STATUS_FORMAT_ERROR; // truncated: keep the frames read so far
        } catch (IllegalArgumentException e) {
            status = STATUS_FORMAT_ERROR; // e.g. a zero-sized screen
        }
        data = null;
        canvas = null;
        savedCanvas = null;
        return frames.isEmpty() ? STATUS_FORMAT_ERROR : status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** Frame n, or null when there is none. */
    public Bitmap getFrame(int n) {
        return n >= 0 && n < frames.size() ? frames.get(n).image : null;
    }

    /** Moves to the next frame (after the last comes the first) and returns it. */
    public Bitmap next() {
        if (frames.isEmpty()) {
            return null;
        }
        frameIndex = (frameIndex + 1) % frames.size();
        return getFrame(frameIndex);
    }

    public int getFrameindex() {
        return frameIndex;
    }

    /** Display time of frame n in milliseconds. */
    public int getDelay(int n) {
        return n >= 0 && n < frames.size() ? frames.get(n).delay : DEFAULT_DELAY;
    }

    /** Recycles the bitmaps of the frames before frame n. */
    public void recycleBeforeBitmap(int n) {
        for (int i = 0; i < n && i < frames.size(); i++) {
            recycleBitmap(i);
        }
    }

    public void recycleBitmap(int n) {
        Bitmap image = getFrame(n);
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
    }

    // ======= parsing ==============================================================

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private int parse() {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return STATUS_FORMAT_ERROR;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte(); // background colour index: disposed areas become transparent
        readByte(); // pixel aspect ratio
        if ((packed & 0x80) != 0) {
            globalColors = readColorTable(2 << (packed & 7));
        }
        canvas = new int[width * height];
        while (true) {
            int code = readByte();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                readExtension();
            } else if (code == 0x3B) {
                return STATUS_OK;
            } else {
                return STATUS_FORMAT_ERROR;
            }
        }
    }

    private void readExtension() {
        int label = readByte();
        if (label == 0xF9) {
            readByte(); // block size, always 4
            int packed = readByte();
            dispose = (packed & 0x1C) >> 2;
            transparent = (packed & 1) != 0;
            delay = readShort() * 10;
            transIndex = readByte();
            readByte(); // block terminator
        } else {
            skipBlocks();
        }
    }

    private void readImage() {
        int x = readShort();
        int y = readShort();
        int w = readShort();
        int h = readShort();
        int packed = readByte();
        boolean interlaced = (packed & 0x40) != 0;
        int[] colors = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColors;

        byte[] pixels = decodeLzw(w * h);

        disposeLastFrame();
        if (dispose == DISPOSE_PREVIOUS) {
            savedCanvas = canvas.clone();
        }
        if (colors != null) {
            drawPixels(pixels, colors, x, y, w, h, interlaced);
        }

        Frame frame = new Frame();
        frame.image = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
        frame.delay = delay > 0 ? delay : DEFAULT_DELAY;
        frames.add(frame);

        lastDispose = dispose;
        lastX = x;
        lastY = y;
        lastW = w;
        lastH = h;
        dispose = 0;
        transparent = false;
        delay = 0;
    }

    /** Applies the previous frame's disposal to the canvas before the next frame is drawn. */
    private void disposeLastFrame() {
        if (lastDispose == DISPOSE_BACKGROUND) {
            for (int row = Math.max(lastY, 0); row < Math.min(lastY + lastH, height); row++) {
                int start = row * width;
                Arrays.fill(canvas, start + Math.max(lastX, 0),
                        start + Math.min(lastX + lastW, width), 0);
            }
        } else if (lastDispose == DISPOSE_PREVIOUS && savedCanvas != null) {
            canvas = savedCanvas;
            savedCanvas = null;
        }
    }

    private void drawPixels(byte[] pixels, int[] colors, int x, int y, int w, int h,
            boolean interlaced) {
        int pass = 0;
        int step = interlaced ? 8 : 1;
        int line = 0;
        for (int i = 0; i < h; i++) {
            while (interlaced && line >= h) {
                pass++;
                line = pass == 1 ? 4 : (pass == 2 ? 2 : 1);
                step = pass == 1 ? 8 : (pass == 2 ? 4 : 2);
            }
            int row = y + line;
            line += step;
            if (row < 0 || row >= height) {
                continue;
            }
            for (int col = 0; col < w; col++) {
                int index = pixels[i * w + col] & 0xFF;
                int px = x + col;
                if (px < 0 || px >= width || index >= colors.length
                        || (transparent && index == transIndex)) {
                    continue;
                }
                canvas[row * width + px] = colors[index];
            }
        }
    }

    /**
     * Decodes the LZW image data into count colour indexes. Missing pixels (short data) keep
     * the transparent index, or 0.
     */
    private byte[] decodeLzw(int count) {
        byte[] pixels = new byte[count];
        if (transparent) {
            Arrays.fill(pixels, (byte) transIndex);
        }
        int minCodeSize = readByte();
        byte[] codes = readBlocks();

        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;

        int bits = 0;
        int bitCount = 0;
        int in = 0;
        int out = 0;
        while (out < count) {
            while (bitCount < codeSize) {
                if (in >= codes.length) {
                    return pixels;
                }
                bits |= (codes[in++] & 0xFF) << bitCount;
                bitCount += 8;
            }
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            if (old == -1) {
                if (code >= clear) {
                    break; // a first code must be a colour
                }
                pixels[out++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int current = code;
            int top = 0;
            if (code >= next) {
                stack[top++] = (byte) first; // code being defined now: old's string + its first
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            while (top > 0 && out < count) {
                pixels[out++] = stack[--top];
            }
            if (next < MAX_CODES) {
                prefix[next] = (short) old;
                suffix[next] = (byte) first;
                next++;
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
        }
        return pixels;
    }

    private int[] readColorTable(int size) {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            colors[i] = 0xFF000000 | (readByte() << 16) | (readByte() << 8) | readByte();
        }
        return colors;
    }

    /** Joins a run of data sub-blocks, up to the empty block. */
    private byte[] readBlocks() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = readByte()) > 0) {
            out.write(data, pos, Math.min(size, data.length - pos));
            pos += size;
        }
        return out.toByteArray();
    }

    private void skipBlocks() {
        int size;
        while ((size = readByte()) > 0) {
            pos += size;
        }
    }

    private int readByte() {
        return data[pos++] & 0xFF;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }
}

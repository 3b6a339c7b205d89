/*
 * Loads, shrinks, re-encodes and Base64-converts image files, and builds Intents for picking,
 * cropping and capturing photos. Both sample-size thumbnail builders decode in two passes: a
 * bounds-only decode reads the width, a sample size is derived from it, and a second decode on a
 * fresh stream produces the reduced Bitmap. The public writers then compress that Bitmap to JPEG
 * or PNG at a target path. generateThumbnail instead returns the JPEG as Base64 text. The methods
 * share no mutable state.
 */
package com.elvara.common.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Debug;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.elvara.common.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    
    private static final String TAG = "ImageUtils";
    
    /**
     * Check whether a bitmap with the specific width, height, and density can be loaded into memory
     * @param bmpwidth
     * @param bmpheight
     * @param bmpdensity In byte. 1 means 1 byte for one pixel.
     * @return true if the bitmap fits in memory.
     */
    private static boolean checkBitmapFitsInMemory(long bmpwidth, long bmpheight, int bmpdensity) {
        // Estimated bytes needed; with bmpdensity 1 a 4000 x 3000 image counts as 12,000,000
        // bytes. The long parameters keep large products from overflowing int.
        long reqsize = bmpwidth*bmpheight*bmpdensity;
        long allocNativeHeap = Debug.getNativeHeapAllocatedSize();

        // some extra head room for other parts of the framework
        // to use
        long heapPad = (long) Math.max(4*1024*1024,Runtime.getRuntime().maxMemory() * 0.1);

        // Reserves 10% of the VM heap limit, but at least 4 MB. With a 256 MB limit the pad is
        // about 25.6 MB, so the bitmap fits only if its size plus the native heap already
        // allocated plus the pad stays below 256 MB. Reaching the limit exactly counts as not
        // fitting.
        if ((reqsize + allocNativeHeap + heapPad) >= Runtime.getRuntime().maxMemory()) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns a Drawable for the file, or null when the memory check rejects it or every load
     * attempt fails. A bounds-only decode supplies the dimensions for checkBitmapFitsInMemory, and
     * Drawable.createFromPath does the real load.
     */
    public static Drawable getDrawableInSafe(String pathName) {
        Drawable drawable = null;
        
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;

        // Fills only outWidth and outHeight, allocating no pixels. If the file cannot be decoded,
        // both are set to -1, whose product is 1, so the check passes and the load attempt decides
        // the outcome.
        BitmapFactory.decodeFile(pathName , bmpFactoryOptions);
        
        if (checkBitmapFitsInMemory(bmpFactoryOptions.outWidth,
                bmpFactoryOptions.outHeight, 1)) {
            // it's safe to load this bitmap
            int i =0;
            // Retries after an exception or OutOfMemoryError, requesting garbage collection
            // between attempts. The counter is checked only after a failure: failures at i = 1, 2
            // and 3 retry, and the fourth (i = 4 > 3) stops. So at most four attempts are made,
            // and drawable stays null.
            while(true) {
                try {
                    i++;
                    drawable = Drawable.createFromPath(pathName);
                    break;
                }                                            
                catch (Exception | OutOfMemoryError e) {
                    System.gc();
                    
                    if (Log.isDebugEnabled()) {
                        Log.d(TAG, "=============================");
                        Log.d(TAG, "Create drawable from pathfile failed - " + pathName);
                        Log.d(TAG, "=============================");
                    }
                    
                    if (i > 3) {
                        break;
                    }
                } 
            }
        } else {
            if (Log.isDebugEnabled()) {
                Log.d(TAG, "=============================");
                Log.d(TAG, "No enough memory to decode drawable from file - " + pathName);
                Log.d(TAG, "=============================");
            }
        }
        
        return drawable;
    }
    
    /**
     * Returns a JPEG thumbnail as Base64 text, or null when the file is null, missing or not
     * decodable. With maxWidth 90 the decoded width is roughly 90 to 179 pixels for sources at
     * least that wide.
     */
    public static String generateThumbnail(File imageFile,int jpegQulity) throws IOException {
        String thumbnail = null;
        
        if (imageFile != null && imageFile.exists()) {
            Bitmap bitmap = createThumbnail(imageFile, 90);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQulity, baos);
                thumbnail = Base64.encodeToString(baos.toByteArray(), 2);
                // Base64 output is ASCII, so the UTF-8 byte count equals the text length.
                int size = thumbnail.getBytes("UTF-8").length;
            
                // size limit is 9216
                if (size >= 9216) {
                    // Discards the first attempt and recompresses at half quality, e.g. 80 becomes
                    // 40. The second result is returned without another size check.
                    baos.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQulity/2, baos);
                    thumbnail = Base64.encodeToString(baos.toByteArray(), 2);
                }
            }
        }
        
        return thumbnail;
    }
    
    /**
     * Downsamples by the integer ratio of source width to fixedWidth, so the result is not exactly
     * fixedWidth wide. The decoder rounds a non-power-of-two sample size down, so a 2400-pixel
     * image with fixedWidth 700 gives ratio 3, sampled at 2, about 1200 pixels. Throws IOException
     * for a missing or undecodable file and IllegalArgumentException outside 10 to 1000.
     */
    public static Bitmap createThumbnailForFixedWidth(File originalFile, int fixedWidth) throws IOException {
        if (originalFile == null || !originalFile.exists()) {
            throw new IOException("Original file does not exist");
        }

        if (fixedWidth < 10 || fixedWidth > 1000) {
            throw new IllegalArgumentException("Invalid fixed width - " + fixedWidth);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        FileInputStream fis = null;
        try {
            // This bounds-only pass consumes the stream. It is closed here, and the second pass
            // opens a new one.
            fis = new FileInputStream(originalFile);
            BitmapFactory.decodeStream(fis, null, options);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        // Integer division. A failed bounds decode gives -1 / fixedWidth = 0, which is logged
        // before the -1 check below throws.
        int efficient = (int) options.outWidth / fixedWidth;
        
        Log.v(TAG, "Original Width: " + options.outWidth + ", Needed fixed width: " + fixedWidth + ", Rate:" + efficient);

        if (options.outWidth == -1) {
            throw new IOException("Original file is not invalid - " + originalFile.getAbsolutePath());
        }

        // A source narrower than fixedWidth yields 0 here, and 1 decodes it at full size, without
        // upscaling.
        if (efficient <= 0) {
            efficient = 1;
        }

        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = efficient;
        options2.inJustDecodeBounds = false;

        Bitmap bitmap = null;
        
        try {
            fis = new FileInputStream(originalFile);
            bitmap = BitmapFactory.decodeStream(fis, null, options2);
        } finally {
            if (fis != null) {
                fis.close();
            }
        }

        return bitmap;
    }
    
    /** 
    * @Title: createThumbnailForFixedWidth 
    * @param originalFile
    * @param newPathfile 
    * @param fixedWidth must be more than 10
    * @param jpegQuality must be between 30 to 100
    * @return void 
    * @throws IOException
    */
    public static void createThumbnailForFixedWidth(File originalFile, String newPathfile, int fixedWidth,
            int jpegQuality) throws IOException {
        // Validation and decoding happen before the output stream opens, so invalid input throws
        // without creating or truncating newPathfile.
        Bitmap bitmap = createThumbnailForFixedWidth(originalFile, fixedWidth);

        FileOutputStream fos = null;
        
        // Out-of-range quality falls back to 70 instead of failing, e.g. 25 becomes 70.
        if (jpegQuality < 30 || jpegQuality > 100) {
            jpegQuality = 70;
        }
        
        try {
            fos = new FileOutputStream(newPathfile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
            fos.flush();

        } finally {
            if (fos != null) {
                try {
                    // Close errors are swallowed so they cannot replace an exception already
                    // thrown from compress or flush.
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /** 
    * @Title: createPngThumbnailForFixedWidth
    * @Description: Writes a PNG thumbnail scaled to the fixed width
    * @param originalFile
    * @param newPathfile
    * @param fixedWidth
    * @return void    
    * @throws IOException
    */
    public static void createPngThumbnailForFixedWidth(File originalFile, String newPathfile, int fixedWidth) throws IOException {
        Bitmap bitmap = createThumbnailForFixedWidth(originalFile, fixedWidth);

        FileOutputStream fos = null;
       
        try {
            fos = new FileOutputStream(newPathfile);

            // PNG is lossless, so the encoder ignores the quality argument 80.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    } 
    
    /**
     * Picks the largest power-of-two sample size that keeps the sampled width at or above
     * maxWidth. A maxWidth below 10 or above 1000 is replaced by 100 rather than rejected.
     */
    private static Bitmap createThumbnail(File originalFile, int maxWidth) throws IOException {
        if (originalFile == null || !originalFile.exists()) {
            throw new IOException("Original file does not exist");
        }

        if (maxWidth < 10 || maxWidth > 1000) {
            maxWidth = 100;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(originalFile);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fis, null, o);
            // Closed here because the bounds decode consumed it. The finally block later closes
            // the second stream assigned to fis.
            fis.close();

            int width_tmp = o.outWidth

            , scale = 1;
            Log.v(TAG, "maxWidth/originalWidth - " + maxWidth + "," + width_tmp);

            // Halves until another halving would drop below maxWidth. With maxWidth 90 and width
            // 1000 the steps are 500 (scale 2), 250 (4) and 125 (8), then 62 < 90 stops the loop.
            // Widths under 2 * maxWidth, including a failed bounds read of -1, keep scale 1.
            while (true) {
                if (width_tmp / 2 < maxWidth) {
                    break;
                }
                width_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            Log.v(TAG, "Generate image scale - " + scale);

            fis = new FileInputStream(originalFile);
            return BitmapFactory.decodeStream(fis, null, o2);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

    }
    
    /** 
    * @Title: createThumbnail 
    * @param originalFile
    * @param maxWidth must be more than 10
    * @param newPathfile 
    * @param jpegQuality must be between 20 to 100
    * @return void 
    * @throws IOException
    */
    public static void createThumbnail(File originalFile, String newPathfile, int maxWidth,
            int jpegQuality) throws IOException {
        // A null decode is logged, and the method returns without writing newPathfile. A bad
        // maxWidth falls back to 100 instead of throwing.
        Bitmap bitmap = createThumbnail(originalFile, maxWidth);
        if(bitmap == null){
            Log.d(TAG, "createThumbnail bimap is null");
            return;
        }
        Log.v(TAG, "Generated width: " + bitmap.getWidth());
        
        FileOutputStream fos = null;
        
        // Quality outside 20 to 100 becomes 70.
        if (jpegQuality < 20 || jpegQuality > 100) {
            jpegQuality = 70;
        }
        
        try {
            fos = new FileOutputStream(newPathfile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
            fos.flush();

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * Writes the decoded bytes to filepath, replacing existing content, and returns that File.
     * Decoding runs before the file is opened, so if Base64.decode throws, nothing is written.
     */
    public static File decodeBase64String2File(String base64, String filepath) throws IOException {
        if (TextUtils.isEmpty(filepath)) {
            throw new IOException("Filepath is empty");
        }
        
        File f = new File(filepath);
        
        byte[] photoBinary = Base64.decode(base64, 2);

        FileOutputStream fout = null;

        try {
            fout = new FileOutputStream(f);
            fout.write(photoBinary);
            fout.flush();              
        } finally {
            if (fout != null) {
                fout.close();
            }
        }
        
        return f;
    }
    
    /**
     * Returns the whole file as Base64 text, or null for an empty path or a file that does not
     * exist. The buffer is sized from File.length cast to int.
     */
    public static String encodeFile2Base64String(String filepath) throws IOException {
        String s = null;
        
        if (!TextUtils.isEmpty(filepath)) {
            File f = new File(filepath);
            
            if (f.exists()) {
                byte[] data = new byte[(int)f.length()];
                
                InputStream is = null;
                try {
                    is = new FileInputStream(f);               
                    is.read(data);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
                
                s = Base64.encodeToString(data, 2);
            }
        }
        
        return s;
    }
    
    /**
     * Returns null for empty input, for text Base64.decode rejects with IllegalArgumentException,
     * and for bytes BitmapFactory cannot turn into an image.
     */
    public static Bitmap decodeBase64String2Bitmap(String base64) {
        Bitmap bitmap = null;
        
        if (!TextUtils.isEmpty(base64)) {
            byte[] photoBinary = null;
            
            try {
                photoBinary = Base64.decode(base64, 2);
            } catch (IllegalArgumentException e) {
                // base64 is not valid
                return bitmap;
            }

            
            bitmap = BitmapFactory.decodeByteArray(photoBinary, 0, photoBinary.length);
        }
        
        return bitmap;
    }
    
    /**
     * Picker request for a square crop of x by y pixels, returned inline in the result data. The
     * crop extras take effect only if the handling app supports them.
     */
    public static Intent getPhotoPickIntent(int x, int y) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", x);
            intent.putExtra("outputY", y);
            intent.putExtra("return-data", true);
            return intent;
    }
    
    /**
     * Same crop extras as getPhotoPickIntent, applied to the existing image at photoUri.
     */
    public static Intent getCropImageIntent(Uri photoUri , int x , int y) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(photoUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", x);
            intent.putExtra("outputY", y);
            intent.putExtra("return-data", true);
            return intent;
    }
    
    /**
     * Asks the camera to write the captured image to f through a file Uri, rather than return it
     * inline.
     */
    public static Intent getTakePickIntent(File f) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            return intent;
    }
    
    /**
     * Decodes the whole original at full size, scales it to exactly screenWidth keeping the aspect
     * ratio, and saves it as JPEG quality 70. A 3000 x 2000 image with screenWidth 1080 has ratio
     * 0.667 and becomes 1080 x 720. Smaller images are scaled up.
     */
    public static void generateBigThumbnail(Context context,String originalFilepath,int screenWidth, int screenHeight,String newPathfile) throws IOException {

        Bitmap imageBitmap = BitmapFactory.decodeFile(originalFilepath);
        if (imageBitmap == null) {
            throw new IOException("Original file is not a valid image - " + originalFilepath);
        }

        Float width = new Float(imageBitmap.getWidth());
        Float height = new Float(imageBitmap.getHeight());
        float ratio = height / width;

        // scale to the screen width, keeping the aspect ratio
        imageBitmap = Bitmap.createScaledBitmap(imageBitmap, screenWidth, (int)((float)screenWidth * ratio), false);

        // Opened after decoding, so an invalid image throws without creating newPathfile.
        FileOutputStream fos = new FileOutputStream(newPathfile);
        try {
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.flush();
        } finally {
            fos.close();
        }
    }
}

/*
 * Shows an image from assets (type 1) or from the app files directory, either as a still bitmap or
 * as an animated GIF played on a worker thread. The constructor picks still mode when play is
 * false or the static playList already holds msgId; otherwise it decodes frames with GIFDecode and
 * starts run(). The worker sleeps for each frame's delay, raises getNextFrame and posts an
 * invalidate. onDraw, on the UI thread, draws the current bitmap, advances to the next frame and
 * counts completed loops. When playback ends, stopPlay records msgId in playList, so later views
 * for that id start still; touches restart or pause playback.
 */
package com.elvara.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elvara.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 显示动画的控件
 */
public class GIFView extends ImageView implements Runnable {
  /**
   * isPlaying is toggled by touch to pause; isFinish ends the worker loop and tells onTouchEvent
   * that a touch should restart playback.
   */
  boolean isPlaying = false;
  boolean isFinish = true;
  private Bitmap bitmap;
  // gif解码对象
  private GIFDecode decode;
  private Thread thread;
  // gif包含帧数
  private int gifCount;
  // 定义当前是第几帧
  private int frameIndex;
  // gif路径
  private String path;
  // 是否是内部资源（1表示assets）
  private int type;
  private InputStream is = null;
  private int msgId;
  private Context mContext;
  private boolean isFind = true;
  /**
   * Number of full loops to play before stopping; createGif raises it to 15 / frameCount for short
   * GIFs.
   */
  private int playCount = 1;
  private int havePlay = 0;
  // 播放线程循环次数
  private int circleTimes = 0;
  // 所有实例共享的已播放消息列表
  private static List<Integer> playList = Collections.synchronizedList(new LinkedList<Integer>());
  /**
   * Volatile because the worker thread sets it and the UI thread reads and clears it in onDraw.
   */
  private volatile boolean getNextFrame = false;
  private int width;
  private int height;

  public GIFView(
          Context context,
          String path,
          int type,
          int msgId,
          boolean play) {
    super(context);
    mContext = context;
    this.path = path;
    this.type = type;
    this.msgId = msgId;
    if (playList.contains(msgId)
            || play == false) {
      createBitmap();
    } else {
      startPlay();
    }
    // Taken from the bitmap after scaleBitmap, so the size already includes the display density
    // factor.
    width = bitmap.getWidth();
    height = bitmap.getHeight();
  }

  private void createBitmap() {
    try {
      if (type == 1) {
        is = mContext.getAssets().open(path);
      } else {
        File imageFile =
                new File(mContext.getFilesDir() + "/" + path);
        if (imageFile.exists()) {
          is = new FileInputStream(imageFile);
        }
      }
      bitmap = BitmapFactory.decodeStream(is);
      if (bitmap == null) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 decodes the fallback image at half width and half height before
        // scaleBitmap enlarges it by density.
        options.inSampleSize = 2;
        bitmap =
                BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.face_default, options);
        isFind = false;
      }
      bitmap = scaleBitmap(bitmap);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Covers an exception thrown before the fallback above ran, such as a missing asset, so the
    // view still gets the default image.
    if (bitmap == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 2;
      bitmap = scaleBitmap(BitmapFactory.decodeResource(mContext.getResources(),
              R.drawable.face_default, options));
      isFind = false;
    }
  }

  // 创建gif
  private void createGif() {
    try {
      // 打开GIF文件
      if (type == 1) {
        is = mContext.getAssets().open(path);
      } else {
        File file = new File(mContext.getFilesDir() + "/" + path);
        if (file.exists()) {
          is = new FileInputStream(file);
        }
        // 没有找到图片时显示默认的图片
        if (!file.exists() || is == null) {
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inSampleSize = 2;
          bitmap =
                  BitmapFactory.decodeResource(mContext.getResources(),
                          R.drawable.face_default, options);
          bitmap = scaleBitmap(bitmap);
          isFind = false;
          return;
        }
      }
      // 初始化gif解码
      decode = new GIFDecode();
      decode.read(is);
      // 初始化各种参数
      frameIndex = 0;
      gifCount = decode.getFrameCount();
      bitmap = decode.getFrame(0);
      bitmap = scaleBitmap(bitmap);

      // Short GIFs loop more: 4 frames gives playCount 15 / 4 = 3, while 10 or more frames keep
      // playCount at 1.
      if (gifCount > 0 && gifCount < 10) {
        playCount = 15 / gifCount;
      }
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
    // If decoding produced no first frame, decode is cleared so no thread starts and the default
    // image is shown instead.
    if (bitmap == null) {
      decode = null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 2;
      bitmap = scaleBitmap(BitmapFactory.decodeResource(mContext.getResources(),
              R.drawable.face_default, options));
      isFind = false;
    }

  }

  private void startPlay() {
    createGif();
    // decode is null when the file was missing or produced no frame, and the view then stays on a
    // still bitmap.
    if (decode != null) {
      isFinish = false;
      isPlaying = true;
      thread = new Thread(this);
      thread.start();
    }
  }

  private void stopPlay() {
    isPlaying = false;
    isFinish = true;
    havePlay = 0;
    circleTimes = 0;
    // Passes the current frame index to the decoder's recycleBeforeBitmap before marking msgId as
    // played.
    decode.recycleBeforeBitmap(frameIndex);
    // Adds msgId only once; playList is shared by all instances.
    if (!playList.contains(msgId)) {
      playList.add(msgId);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawBitmap(bitmap, 0, 0, new Paint());
    // Each time the last frame is drawn, one loop is counted. Once havePlay reaches playCount,
    // playback stops and frameIndex resets to 0.
    if (frameIndex == (gifCount - 1)) {
      havePlay++;
      if (havePlay >= playCount) {
        stopPlay();
        frameIndex = 0;
      }
    }
    // Advances only when the worker asked for it, so redraws from other causes repaint the same
    // frame.
    if (isPlaying && getNextFrame) {
      // 获得gif下一帧图片
      bitmap = decode.next();
      bitmap = scaleBitmap(bitmap);
      // 获得gif当前帧
      frameIndex = decode.getFrameindex();
      getNextFrame = false;
    }
  }

  public int getGifWidth() {
    return width;
  }

  public int getGifHeight() {
    return height;
  }

  // 播放结束时点击重新播放，播放中点击切换暂停/继续
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // After playback finished, a touch hands the last frame index to decode.recycleBitmap and then
    // decodes and plays again.
    if (isFinish) {
      if (decode != null) {
        decode.recycleBitmap(gifCount - 1);
      }
      startPlay();
    } else {
      // During playback only ACTION_DOWN toggles pause, so the later move and up events of the
      // same tap don't flip it back.
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        isPlaying = !isPlaying;
      }
    }
    return true;
  }

  @Override
  public void run() {
    // circleTimes caps the worker at 4000 frame delays even if playback never finishes; stopPlay
    // runs when the loop exits for either reason.
    while (!isFinish && circleTimes < 4000) {
      circleTimes++;
      try {
        // 获得gif当前帧的延迟
        int delay = decode.getDelay(frameIndex);
        // 延迟线程
        Thread.sleep(delay);
        // 如果正在播放
        if (isPlaying) {
          // 刷新GIFView
          // Set before postInvalidate, and read on the UI thread in onDraw.
          getNextFrame = true;
          // postInvalidate is used because this runs off the UI thread.
          postInvalidate();
        }
      } catch (Exception ex) {
        // Do nothing!
      }
    }
    stopPlay();
  }

  public boolean isFind() {
    return isFind;
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    // Starts playback when a bitmap is set on a view whose message has not played yet and is not
    // playing now.
    if (!playList.contains(msgId) && !isPlaying) {
      startPlay();
    }
  }

  private Bitmap scaleBitmap(Bitmap srcBitmap) {
    Bitmap retBitmap = null;
    if (srcBitmap != null) {
      // Scales by display density: a 100x80 frame at density 2.0 becomes 200x160. Null input
      // returns null.
      float scale = mContext.getResources().getDisplayMetrics().density;
      Matrix matrix = new Matrix();
      matrix.postScale(scale, scale);
      retBitmap =
              Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                      srcBitmap.getHeight(), matrix, true);
    }
    return retBitmap;
  }
}

/*
 * Shows avatar images in a gallery, and its onTouch handler lets the user drag or pinch-zoom an
 * ImageView. onCreate reads comma-separated file ids and a start position from the intent, or a
 * uid when the position is -2, then builds the adapter and selects the start item. The helper
 * listeners and handler receive this activity. All gestures share one transform in baseMatrix, and
 * each gesture starts from a snapshot in savedMatrix so that moves apply relative to where it
 * began.
 */
package com.elvara.android.activity;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.storage.AvatarPaths;
import com.elvara.android.components.MyGallery;
import com.elvara.android.utils.StringUtils;
import com.elvara.common.logging.Logger;

public class AvatarBrowseActivity extends BaseActivity implements View.OnTouchListener {
    AvatarBrowseAdapter adapter;
    TextView photoIndex;
    int pageIndex;
    int uid = 0;
    int position = 0;
    String fileIds[] = null;
    private Matrix baseMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    // touch mode: 0 none, 1 drag, 2 zoom
    private int touchMode = 0;
    private PointF startPoint = new PointF();
    private PointF midPoint = new PointF();
    /**
     * Distance between the first two pointers when zoom began; the zoom factor is the current
     * distance divided by this.
     */
    private float oldDist = 1f;
    final Handler handler = new AvatarBrowseHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avatar_browse_layout);
        String fileIds = getIntent().getStringExtra("fileIds");
        int startPosition = getIntent().getIntExtra("position", -1);
        Logger.info("AvatarBrowseActivity", "fileIds:" + fileIds + ", position:" + startPosition);
        // -2: the avatar of the given uid is browsed
        if (startPosition == -2) {
            // Browsing by uid needs no file id list, so the start position becomes 0 and the
            // missing-photo check is skipped.
            uid = getIntent().getIntExtra("uid", -1);
            startPosition = 0;
        } else if (StringUtils.isEmpty(fileIds) || startPosition == -1) {
            // Reached with no file ids or no position extra (default -1); finish() plus return
            // stops setup before any view is touched.
            Logger.error("AvatarBrowseActivity", "No photo to browse");
            finish();
            return;
        }
        if(!StringUtils.isEmpty(fileIds)){
            this.fileIds = fileIds.split(",");
        }
        photoIndex = (TextView) findViewById(R.id.photo_index);
        findViewById(R.id.share_image_button).setOnClickListener(new AvatarShareClickListener(this));
        
        // The adapter gets the raw comma-separated string, because the local variable shadows the
        // field; the field holds the split array that loadImage indexes.
        adapter = new AvatarBrowseAdapter(this, fileIds);
        MyGallery g = (MyGallery) findViewById(R.id.avatar_browse_gallery);
        g.setOnItemSelectedListener(new AvatarItemSelectedListener(this));
        g.setSpacing(10);
        g.setAdapter(adapter);
        g.setSelection(startPosition);
    }

    /**
     * Euclidean distance between pointers 0 and 1, so it needs at least two pointers down; it is
     * called only for pointer-down and for zoom-mode moves.
     */
    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView mImage = (ImageView) v;
        mImage.setScaleType(ImageView.ScaleType.MATRIX);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            savedMatrix.set(baseMatrix);
            startPoint.set(event.getX(), event.getY());
            Logger.debug("AvatarBrowseActivity", "mode=DRAG");
            touchMode = 1;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            touchMode = 0;
            Logger.debug("AvatarBrowseActivity", "mode=NONE");
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            oldDist = spacing(event);
            Logger.debug("AvatarBrowseActivity", "oldDist=" + oldDist);
            // Zoom starts only when the first two pointers are more than 10 px apart; closer
            // pointers leave the mode unchanged.
            if (oldDist > 10f) {
                savedMatrix.set(baseMatrix);
                midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                touchMode = 2;
                Logger.debug("AvatarBrowseActivity", "mode=ZOOM");
            }
            break;
        case MotionEvent.ACTION_MOVE:

            if (touchMode == 1) {
                baseMatrix.set(savedMatrix);
                // Translation is always measured from the touch-down point and applied to the
                // snapshot, so repeated moves don't accumulate.
                baseMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
            } else if (touchMode == 2) {
                float newDist = spacing(event);
                Logger.debug("AvatarBrowseActivity", "newDist=" + newDist);
                if (newDist > 10f) {
                    baseMatrix.set(savedMatrix);
                    // For example, fingers 100 px apart at pointer-down and 150 px now give scale
                    // 1.5, applied around the midpoint saved at pointer-down.
                    float scale = (newDist / oldDist);
                    baseMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                }
            }
            break;
        }
        mImage.setImageMatrix(baseMatrix);
        // Returning true consumes the event, which keeps later MOVE and UP events of the gesture
        // coming to this listener.
        return true;
    }
    
    /**
     * Decodes the file for the current position into the view; when decoding fails createFromPath
     * returns null and the old image stays.
     */
    private synchronized void loadImage(Object v) {
        ImageView i = (ImageView) v;
        Drawable d = Drawable.createFromPath(AvatarPaths.getPath(fileIds[position]));
        if (d != null) {
            i.setImageDrawable(d);
        }
    }
}

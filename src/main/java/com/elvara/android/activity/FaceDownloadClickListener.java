package com.elvara.android.activity;

import android.graphics.Bitmap;
import android.view.View;

import com.elvara.android.helper.BigFaceListener;
import com.elvara.android.helper.BigFaceParserCache;
import com.elvara.android.helper.FaceHistoryManager;

/**
 * The big-face tab's download button: every face of the pack not on the SD card yet is
 * downloaded (BigFaceListener), and the button hides.
 */
class FaceDownloadClickListener implements View.OnClickListener {

    private final NewPairChatActivity activity;

    FaceDownloadClickListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        v.setVisibility(View.GONE);
        for (String code : FaceHistoryManager.keys) {
            if (BigFaceParserCache.getLargeBitmapForCode(code) == null) {
                new BigFaceListener(code, activity.friendUid).getLargeBitmap(new BigFaceListener.BigFaceCallBack() {
                    @Override
                    public void onDownLoadSuccess(Bitmap bitmap) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.tab2FaceAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onDownLoadfail() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.faceDownloadButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                });
            }
        }
    }
}

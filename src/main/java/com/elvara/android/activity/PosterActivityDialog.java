/*
 * Shows a dialog-style screen whose title and body come from the launching Intent's
 * "PopWindowTitle" and "PopWindowContent" extras. Its single button closes the screen, and a touch
 * listener changes that button's text colour while it is held down.
 */
package com.elvara.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvara.android.R;

public class PosterActivityDialog extends BaseActivity {

    private static final String TAG = "PosterActivityDialog";

    private TextView mTitleText;

    private TextView mPosterContentText;

    private Button mFunctionButton;

    private Intent mIntent;

    private String mPopWindowTitle;

    private String mPopWindowContent;
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate()");

        setContentView(R.layout.poster_activity_dialog);

        mIntent = getIntent();
        // Both extras are read once here, before initView, which puts them into the text views.
        mPopWindowTitle = mIntent.getStringExtra("PopWindowTitle");
        mPopWindowContent = mIntent
                .getStringExtra("PopWindowContent");

        initView();
    }

    private void initView() {
        mTitleText = (TextView) findViewById(R.id.poster_content_title);
        mPosterContentText = (TextView) findViewById(R.id.poster_content);
        mFunctionButton = (Button) findViewById(R.id.poster_function_but);

        mTitleText.setText(mPopWindowTitle);
        mPosterContentText.setText(mPopWindowContent);
        mFunctionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PosterActivityDialog.this.finish();
            }
        });

        mFunctionButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getActionMasked removes the pointer index bits, so the action compares correctly
                // with the plain ACTION_ constants.
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    mFunctionButton.setTextColor(0xFFFFFFFF);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    mFunctionButton.setTextColor(getResources().getColor(
                            R.color.define_dialog_but_color));
                }
                // Returning false leaves the event unconsumed, so the button's own press handling
                // and the click listener that finishes the screen still run.
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()");
    }

}

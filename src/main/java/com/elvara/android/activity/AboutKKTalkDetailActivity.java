/*
 * Shows a full-screen gallery of five feature images, with a row of radio-button indicators
 * beneath it and a start button that appears only on the last image. initView reads a boolean
 * intent extra, attaches the adapter to the gallery and adds one non-clickable indicator per
 * image. The gallery's selection listener keeps the checked indicator in step with the image on
 * screen. The back key is consumed, so the page is left only through the start button, which
 * either opens the main tab screen or just finishes, depending on the extra.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvara.android.R;
import com.elvara.android.components.MyGallery;

public class AboutKKTalkDetailActivity extends BaseActivity {
    
    private final static String TAG = "AboutKKTalkDetailActivity";
    /**
     * Read from the intent extra of the same name, defaulting to false when absent. When true, the
     * start button opens the main tab screen before finishing; otherwise it only finishes.
     */
    private boolean mNeedStartAboutDetailPage ;
    
    private NewFeaturesGalleryAdapter mGalleryAdapter = null;
    private MyGallery mGallery = null;
    private RadioGroup mIndicatorGroup = null;
	private Context mContext = null;
	
    //new feature images
    public Integer[] new_features_imgs = { 
            R.drawable.new_features_01,
            R.drawable.new_features_02,
            R.drawable.new_features_03, 
            R.drawable.new_features_04,
            R.drawable.new_features_05
    };
    
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
        
        // Hides the status bar so the gallery fills the screen; the flag is set before the layout
        // is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.about_kktalk_detail_layout);
        
        initView();
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        Log.v(TAG, "onResume()");
    }

    private void initView()
    {
    	mContext = this;
        mNeedStartAboutDetailPage = getIntent().getBooleanExtra("mNeedStartAboutDetailPage", false);
        mIndicatorGroup = (RadioGroup) findViewById(R.id.new_features_gallery_indicator);
        mGallery = (MyGallery) findViewById(R.id.new_features_gallery);
        mGalleryAdapter = new NewFeaturesGalleryAdapter(mContext,mGallery);
        mGallery.setAdapter(mGalleryAdapter);
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id)
            {
                // This works because each indicator's view id was set to its image index in the
                // loop below, so position 2 checks the third radio button.
                mIndicatorGroup.check(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }

        });
        
        //add indicator
        for (int i = 0; i < new_features_imgs.length; i++) {
            RadioButton radio = new RadioButton(mContext);
            // The id equals the index, giving ids 0 to 4 for five images, which lets
            // onItemSelected call check(position) directly.
            radio.setId(i);
            radio.setButtonDrawable(R.drawable.new_feature_indicator_selector);
            // The indicators only mirror the gallery position; taps on them are ignored.
            radio.setClickable(false);
            mIndicatorGroup.addView(radio);
        }
    }
    
    @Override
    protected void handleServiceMessage(int clientId, Object data) {
        super.handleServiceMessage(clientId, data);
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Returning true swallows the back key, so the user stays here until they press the start
        // button on the last image; every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event); 
    }
    
    public class NewFeaturesGalleryAdapter extends BaseAdapter {
        
        Context context = null;
        Gallery gallery = null;
            
        public NewFeaturesGalleryAdapter(Context context, Gallery currGallery) {
            this.context = context;
            this.gallery = currGallery;
        }

        @Override
        public int getCount() {
            // The count follows the image array, so adding a drawable adds both a page and,
            // through initView's loop, a matching indicator.
            return new_features_imgs.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.new_features_item_view, null);
            final ImageView ImgeView = (ImageView) view.findViewById(R.id.new_feature_image_view);
            
            final Button startKKButton = (Button) view.findViewById(R.id.start_use_kk);
            ImgeView.setImageResource(new_features_imgs[position]);
            
            startKKButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if(mNeedStartAboutDetailPage){
                        // Sets static values on the other activities before starting the main tab
                        // screen: the refresh flag is raised and the current-tab value is reset to
                        // 0.
                        AroundFriendActivity.isNeedRefresh = true;
                        Intent intent = new Intent(AboutKKTalkDetailActivity.this,MainTabActivity.class);
                        MainTabActivity._mCurrentTab = 0;
                        startActivity(intent);
                        // Applies the fade/hold animation pair to the switch, then finishes so
                        // this page does not stay on the back stack.
                        overridePendingTransition(R.anim.fade, R.anim.hold);
                        finish();
                    } else {
                        finish();
                    }
                }
            });
            // Only the last position (index 4 with five images) shows the button. INVISIBLE rather
            // than GONE keeps every page's layout the same size.
            if(position == (new_features_imgs.length - 1)){
                startKKButton.setVisibility(View.VISIBLE);
            } else {
                startKKButton.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }
}

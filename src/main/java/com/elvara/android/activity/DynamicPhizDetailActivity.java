/*
 * Shows a grid of sticker images from one folder and, when one is tapped, opens PairChatActivity
 * with a bracketed code for that sticker. The folder is "dynamic_phiz/" plus the "phizPName"
 * extra, read from the app's assets when phizType is 0, or from that relative path under
 * getFilesDir() when it is 1, the default. GridAdapter lists the file names once and decodes each
 * bitmap as its cell is bound. ItemClickListener turns the adapter's path item back into the code
 * and adds the "uid" extra.
 */
package com.elvara.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.elvara.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

public class DynamicPhizDetailActivity extends BaseActivity {

    /**
     * Set at the end of onCreate and read only when a cell is clicked, so it is filled in before
     * any tap reaches the listener.
     */
    private int uId; //用户帐号id
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dynamic_phiz_detail);

        GridView gv = (GridView) findViewById(R.id.dynamic_phiz_gridview);
        Intent intent = getIntent();
        String phizPName = intent.getStringExtra("phizPName");
        // Picks the file source: 0 lists assets, 1 lists the files directory, and any other value
        // leaves the grid empty.
        int type = intent.getIntExtra("phizType", 1);//表情保存类型
        GridAdapter gridAdapter = new GridAdapter(DynamicPhizDetailActivity.this, "dynamic_phiz/"+phizPName, type);
        gv.setAdapter(gridAdapter);
        gv.setOnItemClickListener(new ItemClickListener() );
         
         uId = intent.getIntExtra("uid", 0);
    }
    
    class GridAdapter extends BaseAdapter {
        private Context context;
        private String[] fileNames;
        private String folderPath;
        private LayoutInflater mInflater;
        private AssetManager assetManager;
        private int type;

        /**
         * The list is built once here, so files added to the folder later are not shown by this
         * adapter.
         */
        public GridAdapter(Context c, String folderPath, int type) {
            this.folderPath = folderPath;
            this.context = c;
            this.type = type;
            mInflater = (LayoutInflater)context.getSystemService("layout_inflater");
            buildList();
            
        }
        
        @Override
        public int getCount() {
            // fileNames stays null when folderPath is empty, the type is neither 0 nor 1, the
            // asset listing threw, or File.list returns null for a missing directory; the grid
            // then has zero cells.
            return fileNames == null ? 0 : fileNames.length;
        }

        private void buildList() {
            if(folderPath == null || folderPath.equals("")){
                return;
            }
            // The asset listing has no filter, so every entry becomes a cell, while the
            // files-directory branch keeps only names ending in ".gif". assetManager is assigned
            // only here, and getView needs it for type 0.
            if(type == 0){//assets 文件夹
                assetManager = context.getAssets();
                try {
                    fileNames = assetManager.list(folderPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else if(type == 1){ //files目录下文件夹
                File file = new File(context.getFilesDir()+"/"+folderPath);
                fileNames = file.list(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.endsWith(".gif");
                    }
                });
            }
        }

        @Override
        public Object getItem(int position) {
            return folderPath + "/" + fileNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.dynamic_phiz_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.dynamic_phiz_id);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            InputStream is = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
                
            try {
                if(type == 0){//assets 文件夹
                     is = assetManager.open(folderPath + "/" + fileNames[position]);
                }else{//files目录下文件夹
                    is = new FileInputStream(context.getFilesDir()+"/"+folderPath + "/" + fileNames[position]);
                }
                  Bitmap bm = BitmapFactory.decodeStream(is, null, options);
                  holder.icon.setImageBitmap(bm);
            } catch (IOException e) {
                e.printStackTrace();
            } finally{
                if(is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            return convertView;
        }
    }
    
    class ItemClickListener implements GridView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // For "dynamic_phiz/abc/smile.gif" the split gives three parts, ".gif" is removed to
            // give "smile", and msgContent becomes "[abc_smile]". If the folder name contains "/",
            // there are more parts, no suffix is stripped, and only the two segments after
            // "dynamic_phiz" are used.
            String[] phizId = ((String)parent.getItemAtPosition(position)).split("/");
            if(phizId.length==3){
                //去掉gif后缀
                phizId[2] = phizId[2].replace(".gif", "");
            }
            String msgContent = "["+phizId[1]+"_"+phizId[2]+"]";
            Intent intent = new Intent(DynamicPhizDetailActivity.this, PairChatActivity.class);
            intent.putExtra("phizMsg", msgContent);
            intent.putExtra("uid", uId);
            intent.putExtra("load_pair_chat_category", "category_from_activity");
            // If a PairChatActivity is already in this task, it is brought forward and the
            // activities above it, including this one, are finished.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }
    
    static class ViewHolder {
        ImageView icon;
    }
}

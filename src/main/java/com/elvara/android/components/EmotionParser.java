/*
 * Turns chat text with bracketed face tags and private-use emoji characters into TextView content
 * with inline images cut from two sprite sheets. The constructor decodes both sheets, maps each
 * known code to its row and column, and builds two Html.ImageGetter objects. The checkReplaceFace
 * methods scan a message with one regex and look each match up in the face list or the emoji
 * coordinate map. They then append plain text and Html.fromHtml image spans in turn. Cut images
 * are cached per code behind SoftReferences and rebuilt from the coordinate map when reclaimed,
 * while the picker lists are built lazily on first use.
 */
package com.elvara.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.utils.Common;
import com.elvara.android.utils.SU;
import com.elvara.common.log.Log;
import com.elvara.common.utils.TimeWatcher;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance decodes its own copy of both sprite sheets in the constructor, so the caches and
 * bitmaps live exactly as long as the instance.
 */
public class EmotionParser {
    private final static String TAG = "EmotionParser";

    public static final int FACE_TYPE_NONE = 0;
    public static final int FACE_TYPE = 1;
    public static final int EMOJI_TYPE = 2;
    private final Context mContext;
    /**
     * Full face sprite sheet, read as a 7 by 8 grid; when it fails to decode, no face coordinates
     * are registered at all.
     */
    private Bitmap mbasicEmotion;
    /**
     * Full emoji sprite sheet, read as a 15 by 32 grid of which the first 471 cells carry a code.
     */
    private Bitmap memojiResource;
    
    //coordinate format:[i,j]: i stand for the row num, j stand for the colomn num
    private LinkedHashMap<String, SoftReference<Bitmap>> mCachedFaceMap;
    /**
     * Code-to-bitmap caches: a SoftReference lets the garbage collector drop a bitmap under memory
     * pressure while the key stays, so every lookup must handle get() returning null and cut the
     * image again.
     */
    private LinkedHashMap<String, SoftReference<Bitmap>> mCachedEmojiMap;
    /**
     * Filled once by initFaceCoordinate and initEmojiCoordinate; LinkedHashMap keeps insertion
     * order, which is row-major here and becomes the order of the face list.
     */
    private LinkedHashMap<String, int[]> mCachedFaceCoordinate;
    private LinkedHashMap<String, int[]> mCachedEmojiCoordinate;
    /**
     * Null until the first list, index or checkReplaceFace call builds them.
     */
    private ArrayList<String> mFaceList;
    private ArrayList<String> mEmojiList;
    
    /**
     * 7 rows times 8 columns gives 56 cells, one for each EMOTION_FACES entry.
     */
    private final static int mBasicEmotionRowNum = 7;
    private final static int mBasicEmotionColNum = 8;
    /**
     * Passed to Common.getEmoj as the grid shape; 15 * 32 = 480 cells, of which only the first 471
     * are filled, so the last row is partial.
     */
    private final static int mEmojiRowNum = 15;
    private final static int mEmojiColNum = 32;

    /**
     * Number of codes in ALL_EMOJI_CHARS: 14 full rows of 32 (448) plus 23 in the last row.
     */
    private final static int mEmojiSize = 471;

    /**
     * Matches either a bracketed run of one or more word characters, CJK ideographs or the
     * ideographic full stop, or a single character from U+E001 to U+E537; matched codes with no
     * coordinate, such as U+E060, end up appended as plain text.
     */
    private static final String POMPILE_STRING = "(\\[[\\w|\\u4e00-\\u9fa5|\u3002]{1,}\\]|[\\ue001-\\ue537])";
    
    
    public EmotionParser(Context context){
        this.mContext = context;
        // Read once and captured by both getters, which choose their size scaling from it.
        float screenDensity = Common.getScreenDensity(mContext);
        Log.d(TAG, "the screen density is: " + screenDensity);
        mCachedEmojiMap = new LinkedHashMap<String, SoftReference<Bitmap>>();
        mCachedFaceMap = new LinkedHashMap<String, SoftReference<Bitmap>>();
        mCachedEmojiCoordinate = new LinkedHashMap<String, int[]>();
        mCachedFaceCoordinate = new LinkedHashMap<String, int[]>();
        // A failed read leaves the face coordinate map empty, so later no bracketed tag is treated
        // as a face and getFaceList returns an empty list.
        mbasicEmotion = Common.readBitmap(context, R.drawable.smileymap_36);
        if(mbasicEmotion!=null) {
            initFaceCoordinate();
        }else {
            Log.d(TAG, "Unexpected: emotion big image loading failed.");
        }
        
        // Same for emoji: if this sheet fails the coordinate map stays empty and every emoji
        // character is kept as plain text.
        memojiResource = Common.readBitmap(mContext, R.drawable.emojimap_471);
        if(memojiResource!=null) {
            initEmojiCoordinate();
        }else {
            Log.d(TAG, "Unexpected: emoji big image loading failed.");
        }
        
        // Html.fromHtml calls this with the img src attribute, which checkReplaceFace sets to the
        // matched face tag; it returns a cut face sized for the screen, or null when there is
        // nothing to draw.
        mImageFaceGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String faceCode) {
                Drawable face=null;
                // An empty src or "0" yields no drawable and skips the cache.
                if(SU.isEmpty(faceCode)||"0".equals(faceCode)) {
                    return face;
                }
                Bitmap emoj = null;
                // A cleared SoftReference and a missing entry are handled the same way: the cell
                // is looked up in mCachedFaceCoordinate, cut from the sheet and stored under a
                // fresh SoftReference, so faceCode must be a key of that map.
                SoftReference<Bitmap> sEmoji = mCachedFaceMap.get(faceCode);
                if(sEmoji!=null) {
                    emoj = sEmoji.get();
                    if(emoj==null) {
                        int[] coordinate = mCachedFaceCoordinate.get(faceCode);
                        emoj = Common.getEmoj(mbasicEmotion, coordinate[0], coordinate[1],mBasicEmotionRowNum,mBasicEmotionColNum);
                        mCachedFaceMap.put(faceCode, new SoftReference<Bitmap>(emoj));
                    }
                }else {
                    int[] coordinate = mCachedFaceCoordinate.get(faceCode);
                    emoj = Common.getEmoj(mbasicEmotion, coordinate[0], coordinate[1], mBasicEmotionRowNum,mBasicEmotionColNum);
                    mCachedFaceMap.put(faceCode, new SoftReference<Bitmap>(emoj));
                }
                
                if (emoj != null) {
                    face = new BitmapDrawable(emoj);
                    // Bounds stay square and follow density: at intrinsic width 40, density 1.0
                    // gives 30 by 30 (40*3/4), density 0.75 gives 20 by 20, a density between 1.0
                    // and 1.5 such as 1.3 keeps 40 by 40, and 1.5 or more adds 10 dip to the side.
                    int width = face.getIntrinsicWidth();
                    int highth = width;
                    if (screenDensity <= 1.0f && screenDensity > 0.75f){
                        highth = width * 3 / 4;
                        width = highth;
                    } else if (screenDensity >= 1.5) {
                        highth = width + Common.dip2px(mContext, 10);
                        width = highth;
                    } else if (screenDensity <= 0.75) {
                        highth = width / 2;
                        width = highth;
                    }
                    face.setBounds(0, 0, width, highth);
                } else {
                    Log.d(TAG, "Not found drawble for face - " + faceCode);
                }
                return face;
            }
        };
        
        // Same steps as the face getter, but reads the emoji cache, coordinates and sheet, and at
        // density 1.5 or more adds 8 dip instead of 10.
        mImageEmojiGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String faceCode) {
                Drawable face=null;
                if(SU.isEmpty(faceCode)||"0".equals(faceCode)) {
                    return face;
                }
                Bitmap emoj = null;
                SoftReference<Bitmap> sEmoji = mCachedEmojiMap.get(faceCode);
                if(sEmoji!=null) {
                    emoj = sEmoji.get();
                    if(emoj==null) {
                        int[] coordinate = mCachedEmojiCoordinate.get(faceCode);
                        emoj = Common.getEmoj(memojiResource, coordinate[0], coordinate[1],mEmojiRowNum,mEmojiColNum);
                        mCachedEmojiMap.put(faceCode, new SoftReference<Bitmap>(emoj));
                    }
                }else {
                    int[] coordinate = mCachedEmojiCoordinate.get(faceCode);
                    emoj = Common.getEmoj(memojiResource, coordinate[0], coordinate[1],mEmojiRowNum,mEmojiColNum);
                    mCachedEmojiMap.put(faceCode, new SoftReference<Bitmap>(emoj));
                }
                
                if (emoj != null) {
                    face = new BitmapDrawable(emoj);
                    int width = face.getIntrinsicWidth();
                    int highth = width;
                    if (screenDensity <= 1.0f && screenDensity > 0.75f){
                        highth = width * 3 / 4;
                        width = highth;
                    } else if (screenDensity >= 1.5) {
                        highth = width + Common.dip2px(mContext, 8);
                        width = highth;
                    } else if (screenDensity <= 0.75) {
                        highth = width / 2;
                        width = highth;
                    }
                    face.setBounds(0, 0, width, highth);
                } else {
                    Log.d(TAG, "Not found drawble for face - " + faceCode);
                }
                return face;
            }
        };
    }
    
    /**
     * Returns the shared list itself, so a caller that modifies it also changes which tags
     * checkReplaceFace recognizes as faces.
     */
    public ArrayList<String> getFaceList(){
        if(mFaceList==null) {
            initFaceList();
        }
        return mFaceList;
    }
    
    /**
     * Returns the displayed subset from SHOW_EMOJI_CHARS; checkReplaceFace recognizes codes
     * through the full coordinate map, so codes outside this list are still drawn.
     */
    public ArrayList<String> getEmojiList(){
        if(mEmojiList == null) {
            initEmojiList();
        }
        return mEmojiList;
    }
    
    /**
     * Returns the cut face bitmap for a tag, cutting and caching it on first use or after its
     * SoftReference was cleared; the coordinate map is recreated and refilled if it is null.
     */
    public Bitmap getFaceImage(String faceCode) {
        if(mCachedFaceMap == null){
            mCachedFaceMap = new LinkedHashMap<String, SoftReference<Bitmap>>();
        }
        if(mCachedFaceCoordinate == null) {
            mCachedFaceCoordinate = new LinkedHashMap<String, int[]>();
            initFaceCoordinate();
        }
        Bitmap emoj = null;
        if(mCachedFaceMap.containsKey(faceCode)){
            SoftReference<Bitmap> sEmoji = mCachedFaceMap.get(faceCode);
             emoj = sEmoji.get();
             if(emoj==null) {
                 int[] coordinate = mCachedFaceCoordinate.get(faceCode);
                 emoj = Common.getEmoj(mbasicEmotion, coordinate[0], coordinate[1],mBasicEmotionRowNum,mBasicEmotionColNum);
                 mCachedFaceMap.put(faceCode, new SoftReference<Bitmap>(emoj));
             }
        }else{
           int[] coordinate = mCachedFaceCoordinate.get(faceCode);
            emoj = Common.getEmoj(mbasicEmotion, coordinate[0], coordinate[1],mBasicEmotionRowNum,mBasicEmotionColNum);
            mCachedFaceMap.put(faceCode, new SoftReference<Bitmap>(emoj));
        }
       return emoj;
    }
    
    /**
     * Emoji counterpart of getFaceImage using the emoji sheet and grid; the uncached branch also
     * logs the row and column it cuts.
     */
    public Bitmap getEmojiImage(String emojiCode) {
        if(mCachedEmojiMap == null){
            mCachedEmojiMap = new LinkedHashMap<String, SoftReference<Bitmap>>();
        }
        if(mCachedEmojiCoordinate == null) {
            mCachedEmojiCoordinate = new LinkedHashMap<String, int[]>();
            initEmojiCoordinate();
        }
        Bitmap emoj = null;
        if(mCachedEmojiMap.containsKey(emojiCode)){
            SoftReference<Bitmap> sEmoji = mCachedEmojiMap.get(emojiCode);
             emoj = sEmoji.get();
             if(emoj==null) {
                 int[] coordinate = mCachedEmojiCoordinate.get(emojiCode);
                 emoj = Common.getEmoj(memojiResource, coordinate[0], coordinate[1],mEmojiRowNum,mEmojiColNum);
                 mCachedEmojiMap.put(emojiCode, new SoftReference<Bitmap>(emoj));
             }
        }else{
           int[] coordinate = mCachedEmojiCoordinate.get(emojiCode);
           Log.d(TAG, "emojiCode:"+emojiCode+",coordinate:" + coordinate[0] +","+coordinate[1]);
            emoj = Common.getEmoj(memojiResource, coordinate[0], coordinate[1],mEmojiRowNum,mEmojiColNum);
            mCachedEmojiMap.put(emojiCode, new SoftReference<Bitmap>(emoj));
        }
       return emoj;
    }
    
    /**
     * Maps a picker position to a face tag, building the list on first use; positions follow the
     * row-major order of EMOTION_FACES, so 0 is the first tag of row 0 and 8 the first of row 1,
     * and an index outside the list throws IndexOutOfBoundsException.
     */
    public String getFaceIndex(int faceindex){
        if(mFaceList!=null) {
            return mFaceList.get(faceindex);
        }else {
            initFaceList();
            return mFaceList.get(faceindex);
        }
    }
    
    /**
     * Maps a picker position to an emoji code in SHOW_EMOJI_CHARS order, building the list on
     * first use.
     */
    public String getEmojiIndex(int emojiindex) {
        if(mEmojiList!=null) {
            return mEmojiList.get(emojiindex);
        }else {
            initEmojiList();
            return mEmojiList.get(emojiindex);
        }
    }
    
    /**
     * Registers each face tag with its grid cell row by row, so the tag at EMOTION_FACES[2][5]
     * maps to {2, 5}; a repeated tag would keep its first place in the order but take the later
     * cell.
     */
    private void initFaceCoordinate() {
        TimeWatcher tw = new TimeWatcher(TAG, "Load emotions");
        for(int rowNum = 0;rowNum<mBasicEmotionRowNum;rowNum++) {
            for(int colNum = 0;colNum<mBasicEmotionColNum;colNum++) {
                mCachedFaceCoordinate.put(EMOTION_FACES[rowNum][colNum], new int[]{rowNum,colNum});
            }
        }
        Log.v(TAG, "the map size is: " + mCachedFaceCoordinate.size());
        
        tw.show();
    }
    
    private void initEmojiCoordinate() {
        TimeWatcher tw = new TimeWatcher(TAG, "Load emojis");
        // Integer division: 471 / 32 = 14 full rows, which the nested loop fills as cells 0 to
        // 447.
        int RowNum = mEmojiSize/mEmojiColNum;
        int ColNum = mEmojiColNum;
        for(int rowNum = 0;rowNum<RowNum;rowNum++) {
           for(int colNum = 0;colNum<mEmojiColNum;colNum++) {
               mCachedEmojiCoordinate.put(ALL_EMOJI_CHARS[rowNum][colNum], new int[]{rowNum,colNum});
           }
        }
        // the last, partly filled row
        int nextindex = 0;
        // Covers the remaining 471 - 448 = 23 codes, placing them in row 14 at columns 0 to 22;
        // nextindex is the column, while startIndex only counts the cells left.
        for(int startIndex = RowNum*ColNum;startIndex<mEmojiSize;startIndex++) {
            mCachedEmojiCoordinate.put(ALL_EMOJI_CHARS[RowNum][nextindex], new int[]{RowNum,nextindex});
            nextindex++;
        }
        tw.show();
    }
    
    /**
     * Copies the face tags in coordinate-map order; the catch logs any exception and keeps
     * whatever was added up to that point.
     */
    private void initFaceList() {
        mFaceList = new ArrayList<String>();
        try {
            for(String key: mCachedFaceCoordinate.keySet()) {
                mFaceList.add(key);
            }
        } catch (Exception e) {
            Log.d(TAG, "init too slow may cause" + e.getMessage());
        }
    }
    
    /**
     * Copies SHOW_EMOJI_CHARS in array order, with the same catch-and-log handling as
     * initFaceList.
     */
    private void initEmojiList() {
        mEmojiList = new ArrayList<String>();
        try {
            for(String key: SHOW_EMOJI_CHARS) {
                mEmojiList.add(key);
            }
        } catch (Exception e) {
            Log.d(TAG, "init too slow may cause" + e.getMessage());
        }
    }

    /**
     * Rebuilds the view's content from message, replacing each known face tag or emoji code with
     * an image span and keeping the other text. It returns every regex match, recognized or not,
     * each followed by "@": for "a[OK]b" the view gets "a", the [OK] image and "b", and the result
     * is "[OK]@".
     */
    public String checkReplaceFace(TextView textView, String message) {
        if (!TextUtils.isEmpty(message)) {
            // Cleared first because all later output is appended.
            textView.setText("");
            String tmpStr = message;
            String unfinishInfo = "";
            boolean hasOne = false;
            Pattern pattern = Pattern
                    .compile(POMPILE_STRING);
            Matcher matcher = pattern.matcher(tmpStr);
            if(mFaceList==null) {
                initFaceList();
            }
            if(mEmojiList==null) {
                initEmojiList();
            }
            // The matcher walks the original message while tmpStr is the not-yet-appended tail;
            // indexOf finds the current match in that tail because every earlier recognized match
            // and the text before it were already cut off.
            while (matcher.find()) {
                hasOne = true;
                String faceCode = matcher.group();
                unfinishInfo = unfinishInfo+faceCode+"@";
                // A bracketed tag and a single emoji character can never be equal, so at most one
                // branch applies to a match.
                if (mFaceList.contains(faceCode)) {
                    int i = tmpStr.indexOf(faceCode);
                    CharSequence segText = tmpStr.subSequence(0, i);
                    CharSequence face = Html.fromHtml("<img src=\"" + faceCode + "\"/>", mImageFaceGetter,
                            null);
                    textView.append(segText);
                    if (face != null) {
                        textView.append(face);
                    }
                    // Drops the appended prefix and the code itself, so the next indexOf searches
                    // only the rest.
                    tmpStr = tmpStr.substring(i + faceCode.length(), tmpStr
                            .length());
                }else if(mCachedEmojiCoordinate.containsKey(faceCode)) {
                    int i = tmpStr.indexOf(faceCode);
                    CharSequence segText = tmpStr.subSequence(0, i);
                    CharSequence face = Html.fromHtml("<img src=\"" + faceCode + "\"/>", mImageEmojiGetter,
                            null);
                    textView.append(segText);
                    if (face != null) {
                        textView.append(face);
                    }
                    tmpStr = tmpStr.substring(i + faceCode.length(), tmpStr
                            .length());
                }
            }
            // Unrecognized matches still in tmpStr are appended here as plain text; with no match
            // at all the whole message is appended unchanged.
            if (hasOne) {
                if(tmpStr.length()>0) {
                 CharSequence segText = tmpStr.subSequence(0, tmpStr.length());
                     textView.append(segText);
                }
            } else {
                textView.append(message);
            }
            return unfinishInfo;
        } else {
            // An empty or null message does not clear the view, so its current text stays, and the
            // result is an empty string.
            textView.append("");
            return "";
        }
    }
    
    /**
     * Set once in the constructor and public, so callers can pass them to their own Html.fromHtml
     * calls.
     */
    public final Html.ImageGetter mImageFaceGetter;

    public final Html.ImageGetter mImageEmojiGetter;
    
    /**
     * EMOTION_FACES[r][c] names the image in row r, column c of the face sheet, so reordering
     * entries changes which picture a tag shows.
     */
    private  final static String[][] EMOTION_FACES = new String[][]{
            {"[开心]","[调皮]","[汗]","[偷笑]","[88]","[敲打]","[擦汗]","[猪头]"},
            {"[玫瑰]","[流泪]","[大哭]","[闭嘴]","[酷]","[抓狂]","[委屈]","[鼓掌]"},
            {"[炸弹]","[菜刀]","[可爱]","[喜欢]","[害羞]","[得意]","[吐]","[微笑]"},
            {"[愤怒]","[尴尬]","[惊恐]","[冷汗]","[爱心]","[示爱]","[白眼]","[傲慢]"},
            {"[难过]","[惊讶]","[疑问]","[睡觉]","[亲亲]","[客气]","[囧]","[衰]"},
            {"[撇嘴]","[阴险]","[咒骂]","[发呆]","[哼]","[拥抱]","[坏笑]","[抠鼻]"},
            {"[鄙视]","[晕]","[饥饿]","[可怜]","[good]","[弱]","[勾引]","[OK]"},
    };
    
    /**
     * Emoji codes offered by getEmojiList and getEmojiIndex, in display order; each entry also
     * needs to be in ALL_EMOJI_CHARS for its image to be found.
     */
    private static final String SHOW_EMOJI_CHARS[] = {
          "\ue401","\ue402","\ue403","\ue404","\ue405","\ue107","\ue407","\ue417",
          "\ue409","\ue40a","\ue40b","\ue40c","\ue40d","\ue40e","\ue40f","\ue410",
          "\ue411","\ue105","\ue418","\ue416","\ue14c","\ue00d","\ue00e","\ue00f",
          "\ue41f","\ue011","\ue421","\ue41d","\ue420","\ue230","\ue231","\ue22e",
          "\ue22f","\ue419","\ue41a","\ue41c","\ue41b","\ue33e","\ue33f","\ue340",
          "\ue342","\ue43f","\ue344","\ue34b","\ue339","\ue120","\ue147","\ue33b",
          "\ue30c","\ue044","\ue045","\ue345","\ue346","\ue347","\ue348","\ue30f",
          "\ue30e","\ue033","\ue032","\ue312","\ue307","\ue437","\ue314","\ue310",
          "\ue441","\ue034","\ue311","\ue10e","\ue325","\ue32f","\ue32e","\ue330",
          "\ue331","\ue11d","\ue131","\ue12f","\ue13c","\ue13d","\ue536","\ue05a",
          "\ue13b","\ue123","\ue101","\ue03f","\ue144","\ue01d","\ue435","\ue01b",
          "\ue135","\ue136","\ue134","\ue10d","\ue159","\ue01c","\ue005","\ue004",
          "\ue002","\ue001","\ue109","\ue10a","\ue10b","\ue10c","\ue523","\ue527",
          "\ue52b","\ue52e","\ue531","\ue11b","\ue11c","\ue525","\ue522","\ue052",
          "\ue050","\ue04e","\ue055","\ue054","\ue053","\ue318","\ue319","\ue31c",
          "\ue13e","\ue31b","\ue43c","\ue323","\ue322","\ue006","\ue007","\ue049",
          "\ue04a","\ue04b","\ue04c","\ue048","\ue332","\ue333","\ue336","\ue337",
          "\ue009","\ue008","\ue00a","\ue00b","\ue00c","\ue03d","\ue03c","\ue113",
          "\ue126","\ue327","\ue20f","\ue12d","\ue12c","\ue133","\ue14e","\ue137",
          "\ue041","\ue320","\ue13f","\ue140","\ue036","\ue037","\ue14d","\ue155",
          "\ue158","\ue154","\ue156","\ue138","\ue139"
    };
    
    /**
     * ALL_EMOJI_CHARS[r][c] names the cell at row r, column c of the emoji sheet, with 14 rows of
     * 32 and a final row of 23, matching mEmojiSize.
     */
    private static final String ALL_EMOJI_CHARS[][]={
        {"\ue001","\ue002","\ue003","\ue004","\ue005","\ue006","\ue007","\ue008",
         "\ue009","\ue00a","\ue00b","\ue00c","\ue00d","\ue00e","\ue00f","\ue010",
         "\ue011","\ue012","\ue013","\ue014","\ue015","\ue016","\ue017","\ue018",
         "\ue019","\ue01a","\ue01b","\ue01c","\ue01d","\ue01e","\ue01f","\ue020"},
         {"\ue021","\ue022","\ue023","\ue024","\ue025","\ue026","\ue027","\ue028",
          "\ue029","\ue02a","\ue02b","\ue02c","\ue02d","\ue02e","\ue02f","\ue030",
          "\ue031","\ue032","\ue033","\ue034","\ue035","\ue036","\ue037","\ue038",
          "\ue039","\ue03a","\ue03b","\ue03c","\ue03d","\ue03e","\ue03f","\ue040"},
          {"\ue041","\ue042","\ue043","\ue044","\ue045","\ue046","\ue047","\ue048",
           "\ue049","\ue04a","\ue04b","\ue04c","\ue04d","\ue04e","\ue04f","\ue050",
           "\ue051","\ue052","\ue053","\ue054","\ue055","\ue056","\ue057","\ue058",
           "\ue059","\ue05a","\ue101","\ue102","\ue103","\ue104","\ue105","\ue106"},
         {"\ue107","\ue108","\ue109","\ue10a","\ue10b","\ue10c","\ue10d","\ue10e", 
          "\ue10f","\ue110","\ue111","\ue112","\ue113","\ue114","\ue115","\ue116",
          "\ue117","\ue118","\ue119","\ue11a","\ue11b","\ue11c","\ue11d","\ue11e",
          "\ue11f","\ue120","\ue121","\ue122","\ue123","\ue124","\ue125","\ue126"},
        {"\ue127","\ue128","\ue129","\ue12a","\ue12b","\ue12c","\ue12d","\ue12e",
         "\ue12f","\ue130","\ue131","\ue132","\ue133","\ue134","\ue135","\ue136",
         "\ue137","\ue138","\ue139","\ue13a","\ue13b","\ue13c","\ue13d","\ue13e",
         "\ue13f","\ue140","\ue141","\ue142","\ue143","\ue144","\ue145","\ue146"},
       {"\ue147","\ue148","\ue149","\ue14a","\ue14b","\ue14c","\ue14d","\ue14e",
        "\ue14f","\ue150","\ue151","\ue152","\ue153","\ue154","\ue155","\ue156",
        "\ue157","\ue158","\ue159","\ue15a","\ue201","\ue202","\ue203","\ue204",
        "\ue205","\ue206","\ue207","\ue208","\ue209","\ue20a","\ue20b","\ue20c"},
      {"\ue20d","\ue20e","\ue20f","\ue210","\ue211","\ue212","\ue213","\ue214",
       "\ue215","\ue216","\ue217","\ue218","\ue219","\ue21a","\ue21b","\ue21c",
       "\ue21d","\ue21e","\ue21f","\ue220","\ue221","\ue222","\ue223","\ue224",
       "\ue225","\ue226","\ue227","\ue228","\ue229","\ue22a","\ue22b","\ue22c"},
     {"\ue22d","\ue22e","\ue22f","\ue230","\ue231","\ue232","\ue233","\ue234",
      "\ue235","\ue236","\ue237","\ue238","\ue239","\ue23a","\ue23b","\ue23c",
      "\ue23d","\ue23e","\ue23f","\ue240","\ue241","\ue242","\ue243","\ue244",
      "\ue245","\ue246","\ue247","\ue248","\ue249","\ue24a","\ue24b","\ue24c"},
    {"\ue24d","\ue24e","\ue24f","\ue250","\ue251","\ue252","\ue253","\ue301",
     "\ue302","\ue303","\ue304","\ue305","\ue306","\ue307","\ue308","\ue309",
     "\ue30a","\ue30b","\ue30c","\ue30d","\ue30e","\ue30f","\ue310","\ue311",
     "\ue312","\ue313","\ue314","\ue315","\ue316","\ue317","\ue318","\ue319"},
    {"\ue31a","\ue31b","\ue31c","\ue31d","\ue31e","\ue31f","\ue320","\ue321",
     "\ue322","\ue323","\ue324","\ue325","\ue326","\ue327","\ue328","\ue329",
     "\ue32a","\ue32b","\ue32c","\ue32d","\ue32e","\ue32f","\ue330","\ue331",
     "\ue332","\ue333","\ue334","\ue335","\ue336","\ue337","\ue338","\ue339"},
    {"\ue33a","\ue33b","\ue33c","\ue33d","\ue33e","\ue33f","\ue340","\ue341",
     "\ue342","\ue343","\ue344","\ue345","\ue346","\ue347","\ue348","\ue349",
     "\ue34a","\ue34b","\ue34c","\ue34d","\ue401","\ue402","\ue403","\ue404",
     "\ue405","\ue406","\ue407","\ue408","\ue409","\ue40a","\ue40b","\ue40c"},
     {"\ue40d","\ue40e","\ue40f","\ue410","\ue411","\ue412","\ue413","\ue414",
      "\ue415","\ue416","\ue417","\ue418","\ue419","\ue41a","\ue41b","\ue41c",
      "\ue41d","\ue41e","\ue41f","\ue420","\ue421","\ue422","\ue423","\ue424",
      "\ue425","\ue426","\ue427","\ue428","\ue429","\ue42a","\ue42b","\ue42c"},
      {"\ue42d","\ue42e","\ue42f","\ue430","\ue431","\ue432","\ue433","\ue434",
       "\ue435","\ue436","\ue437","\ue438","\ue439","\ue43a","\ue43b","\ue43c",
       "\ue43d","\ue43e","\ue43f","\ue440","\ue441","\ue442","\ue443","\ue444",
       "\ue445","\ue446","\ue447","\ue448","\ue449","\ue44a","\ue44b","\ue44c"},
       {"\ue501","\ue502","\ue503","\ue504","\ue505","\ue506","\ue507","\ue508",
        "\ue509","\ue50a","\ue50b","\ue50c","\ue50d","\ue50e","\ue50f","\ue510",
        "\ue511","\ue512","\ue513","\ue514","\ue515","\ue516","\ue517","\ue518",
        "\ue519","\ue51a","\ue51b","\ue51c","\ue51d","\ue51e","\ue51f","\ue520"},
       {"\ue521","\ue522","\ue523","\ue524","\ue525","\ue526","\ue527","\ue528",
       "\ue529","\ue52a","\ue52b","\ue52c","\ue52d","\ue52e","\ue52f","\ue530",
       "\ue531","\ue532","\ue533","\ue534","\ue535","\ue536","\ue537"}
    };

    /**
     * Renders exactly like checkReplaceFace, but returns an array whose element 0 is the list of
     * recognized codes and element 1 the list of their character offsets in the view's text, in
     * the same order; unrecognized matches go into neither list.
     */
    public Object[] checkReplaceFace2(TextView textView,String message){
        Object[] faceData = new Object[2];
        ArrayList<String> faceInfo = new ArrayList<String>();
        ArrayList<Integer> facePosition = new ArrayList<Integer>();
        faceData[0] = faceInfo;
        faceData[1] = facePosition;
        if(!TextUtils.isEmpty(message)){
            textView.setText("");
            boolean hasOne = false;
            String tmpStr = message;
            Pattern pattern = Pattern.compile(POMPILE_STRING);
            Matcher matcher = pattern.matcher(tmpStr);
            if (mFaceList == null) {
                initFaceList();
            }
            if (mEmojiList == null) {
                initEmojiList();
            }
            while (matcher.find()) {
                hasOne = true;
                String faceCode = matcher.group();
                if (mFaceList.contains(faceCode)) {
                    int i = tmpStr.indexOf(faceCode);
                    // A face at the very start of the message is recorded at position 0. Otherwise
                    // the position is the length of the text appended so far plus the offset in
                    // the remaining string.
                    if (matcher.start() != 0){
                        // The view holds everything before tmpStr, so its length plus i is where
                        // the image starts: for "ab[OK]c" the first match gives 0 + 2 = 2.
                        facePosition.add(textView.getText().length() + i);
                    } else {
                        facePosition.add(0);
                    }
                    faceInfo.add(faceCode);
                    CharSequence segText = tmpStr.subSequence(0, i);
                    CharSequence face = Html.fromHtml("<img src=\"" + faceCode + "\"/>", mImageFaceGetter, null);
                    textView.append(segText);
                    if (face != null) {
                        textView.append(face);
                    }
                    tmpStr = tmpStr.substring(i + faceCode.length(), tmpStr.length());
                } else if (mCachedEmojiCoordinate.containsKey(faceCode)) {
                    // Same position bookkeeping as the face branch, applied to emoji codes that
                    // have a sheet coordinate.
                    int i = tmpStr.indexOf(faceCode);
                    if (matcher.start() != 0){
                        facePosition.add(textView.getText().length() + i);
                    } else {
                        facePosition.add(0);
                    }
                    faceInfo.add(faceCode);
                    CharSequence segText = tmpStr.subSequence(0, i);
                    CharSequence face = Html.fromHtml("<img src=\"" + faceCode + "\"/>", mImageEmojiGetter, null);
                    textView.append(segText);
                    if (face != null) {
                        textView.append(face);
                    }
                    tmpStr = tmpStr.substring(i + faceCode.length(), tmpStr
                            .length());
                }
            }
            // Leftover tail, including unrecognized matches, is appended as plain text; with no
            // match the whole message is appended.
            if (hasOne) {
                if (tmpStr.length() > 0) {
                    CharSequence segText = tmpStr.subSequence(0, tmpStr.length());
                    textView.append(segText);
                }
            } else {
                textView.append(message);
            }
            return faceData;
        }else{
            // An empty or null message returns two empty lists and leaves the view's current text
            // unchanged.
            textView.append("");
            return faceData;
        }
    }
    
   
}

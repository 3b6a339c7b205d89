/*
 * Holds a static list of text emoticons built on demand from a fixed array of strings.
 */
package com.elvara.android.helper;

import java.util.ArrayList;

public class TextFaceParserCache {
    public static ArrayList<String> mFaceList;
    public static ArrayList<String> mEmojiList;


    private static String[] textFaceData = { "^_^", "∩_∩", "*^__^*",
            "╰_╯", "O__O\"", "…(⊙_⊙;)…", "( ¯ □ ¯ )", "（⊙ï⊙）", "〒_〒",  "}_}", "T__T", "^3^",
            "-____-\"", "╯﹏╰", "\\(╯-╰)/", "（¡＾¡）", "→_→", "(#‘′)凸", "( -___- )b", "^(oo)^",
            "Y(^_^)Y", "└(^o^)┘", "\\^o^/", "↖(^?^)↗", "~^o^~", "∩__∩y", "(¯^¯)", "凸 \\ _ / 凸", "一 一+",
            "(¯(∞)¯)", "(+_+)?", "(‘▽′)Ø", "∣(-_-)∣",  "( ¯▽¯；)", "(*+﹏+*)~",
            "(*^﹏^*)′", "(*+﹏+*)~", "(*∩_∩*)′", "(～ o ～)~zZ", "(^_^)/~~",   "⊙﹏⊙‖∣°",
            "( $ _ $ )", "( +_+ )", "(x___x)", "(☆＿☆)", "( 3__3 )",
            "((o(^_ ^)o))", "( - __ - )y--～", "m(-_-)m", "(／_＼)", "*^?^*", "*^◎^*",
            "*^÷^*", "(*^@^*)"
    };

    /**
     * Builds mFaceList only when it is null or empty, so repeat calls keep the same list. Entries
     * are copied in array order, and a string that appears twice in the array appears twice in the
     * list.
     */
    public static void initialFaceData() {
        if (mFaceList == null || mFaceList.size() < 1) {
            mFaceList = new ArrayList<String>();

            for (String faceStr : textFaceData) {
                mFaceList.add(faceStr);
            }
        }
    }



}

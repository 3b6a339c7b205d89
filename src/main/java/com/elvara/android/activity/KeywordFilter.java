package com.elvara.android.activity;

import android.text.InputFilter;
import android.text.Spanned;

import com.elvara.android.R;
import com.elvara.android.utils.SU;

/**
 * A character the chat may not carry (Environment.illegalChars), typed on its own, is refused
 * with a notice.
 */
class KeywordFilter implements InputFilter {

    private final NewPairChatActivity activity;

    KeywordFilter(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.length() == 1 && NewPairChatActivity.isFilteredChar(source.charAt(0))) {
            SU.showOwnToast(activity, activity.getString(R.string.no_allow_character) + source);
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}

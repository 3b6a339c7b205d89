package com.elvara.android.activity;

import android.text.InputFilter;
import android.text.Spanned;

import com.elvara.android.R;
import com.elvara.android.utils.SU;

/**
 * Keeps the chat text to max characters; typing more into a full text tells the user so.
 */
class LengthFilter extends InputFilter.LengthFilter {

    private final NewPairChatActivity activity;

    private final int max;

    LengthFilter(NewPairChatActivity activity, int max) {
        super(max);
        this.activity = activity;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (source.length() > 0 && dest.length() >= max) {
            SU.showOwnToast(activity, activity.getString(R.string.out_of_bround_max).replace("{0}", String.valueOf(max)));
        }
        return super.filter(source, start, end, dest, dstart, dend);
    }
}

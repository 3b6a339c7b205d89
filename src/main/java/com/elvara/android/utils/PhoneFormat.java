package com.elvara.android.utils;

import com.elvara.common.utils.AndroidUtil;

/**
 * Phone numbers; hands on to AndroidUtil.
 */
public class PhoneFormat {

    /** The number's digits without a leading +86 (AndroidUtil.getNormalPhoneNumber). */
    public static String normalize(String number) {
        return AndroidUtil.getNormalPhoneNumber(number);
    }
}

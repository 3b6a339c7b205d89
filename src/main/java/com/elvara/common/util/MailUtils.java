package com.elvara.common.util;

import android.content.Context;

import com.elvara.common.utils.AndroidUtil;

/**
 * Mail through the device's mail apps; hands on to com.elvara.common.utils.AndroidUtil.
 */
public class MailUtils {

    /** Opens a chooser for a mail to address with the body and the attached files. */
    public static void sendMail(Context context, String chooserTitle, String address,
            String subject, String body, String... attachments) {
        AndroidUtil.sendEmailWithAttachment(context, chooserTitle, address, subject, body,
                attachments);
    }
}

/*
 * Cleans a comma-separated list of photo file ids by dropping entries judged invalid and rejoining
 * the rest with commas.
 */
package com.elvara.im.utils;

import android.text.TextUtils;

import com.elvara.common.log.Log;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;

public class XmppUtil {

    public static String removeInvalidPhotoFileId(String fileIds) {
        String result = fileIds;

        if (!TextUtils.isEmpty(result)) {
            String[] ids = result.split(",");
            ArrayList<String> invalidFileIds = new ArrayList<String>();
            // Invalid means longer than 10 characters, "null" or "None" in any case, or exactly
            // "000"; for example "12,NULL,000,5" becomes "12,5".
            for (String fileId : ids) {
                if (fileId.length() > 10) {
                    invalidFileIds.add(fileId);
                } else if ("null".equalsIgnoreCase(fileId)) {
                    invalidFileIds.add(fileId);
                } else if ("None".equalsIgnoreCase(fileId)) {
                    invalidFileIds.add(fileId);
                } else if ("000".equals(fileId)) {
                    invalidFileIds.add(fileId);
                }
            }

            // With nothing invalid, the input string is returned unchanged, as is null or empty
            // input.
            if (invalidFileIds.size() > 0) {
                for (String invalidId : invalidFileIds) {
                    // removeElement drops one matching element per call, so a repeated bad id is
                    // removed once for each time it was listed.
                    ids = (String[]) ArrayUtils.removeElement(ids, invalidId);
                    Log.v("BoshUtil", "Removed invalid fileId - " + invalidId);
                }

                result = TextUtils.join(",", ids);
                Log.v("BoshUtil", "New ids: " + result);
            }
        }

        return result;
    }
}

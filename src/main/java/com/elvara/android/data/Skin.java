/*
 * A downloadable skin, described by id, name, preview URL and download URL.
 */
package com.elvara.android.data;

public class Skin {
    public int id;
    public String previewUrl;
    public String skinName;
    public String downloadUrl;

    public Skin() {

    }

    public Skin(int id, String previewUrl, String skinName, String downloadUrl) {
        this.id = id;
        this.previewUrl = previewUrl;
        this.skinName = skinName;
        this.downloadUrl = downloadUrl;
    }

    /**
     * Returns the text after the last '/', so ".../skins/blue.zip" gives "blue.zip". With no '/',
     * lastIndexOf returns -1 and the whole URL comes back. A null downloadUrl throws
     * NullPointerException.
     */
    public String getSkinFileName() {
        int indexLastChar =  downloadUrl.lastIndexOf('/');
        String skinFileName = downloadUrl.substring(indexLastChar + 1);
        return skinFileName;
    }
}

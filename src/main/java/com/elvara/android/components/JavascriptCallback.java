/*
 * What a page's script may call on the object the app hands to its WebView: the page passes back
 * its own HTML after a Sina Weibo or a Renren binding.
 */
package com.elvara.android.components;

public interface JavascriptCallback
{
	void showHTML(String html);

	void showHtmlForBindRenren(String renrenInfo);
}

package com.elvara.android.activity;

/** The object the FAQ pages see as "demo"; the pages call nothing on it. */
class FaqJsBridge {

    FaqJsBridge(FAQActivity activity) {
    }
}

package com.elvara.android.activity;

import android.widget.AbsListView;

/**
 * The user scrolls the chat: noted, and the list again follows new messages when it is at the
 * bottom.
 */
class ChatScrollListener implements AbsListView.OnScrollListener {

    private final NewPairChatActivity activity;

    ChatScrollListener(NewPairChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            NewPairChatActivity.markScrolledByUser(activity, true);
            view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}

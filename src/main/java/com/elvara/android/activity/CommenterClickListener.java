/*
 * Tapping a commenter in the comment list opens that person's profile, by passing the row
 * comment's commentUid to the activity's goFriendProfile.
 */
package com.elvara.android.activity;

import android.view.View;

import com.elvara.android.data.Comment;

class CommenterClickListener implements View.OnClickListener {
	private final UpdatesDetailActivity activity;
	private final Comment comment;

    CommenterClickListener(UpdatesDetailActivity.CommentAdapter commentAdapter, UpdatesDetailActivity activity, Comment comment) {
        this.commentAdapter = commentAdapter;
		this.activity = activity;
		this.comment = comment;
    }

    final UpdatesDetailActivity.CommentAdapter commentAdapter;
	@Override
	public void onClick(View v) {
		activity.goFriendProfile(comment.commentUid);
	}
	
}

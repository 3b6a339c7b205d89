/*
 * Lets the user open a comment's action menu in the update detail screen. One listener is built
 * for each row, holding that row's comment, its menu views and its position. On a click, the
 * adapter lays out the menu for that comment, and then the activity records which row's menu is
 * open.
 */
package com.elvara.android.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvara.android.data.Comment;

class CommentMenuClickListener implements View.OnClickListener {
	private final Comment comment;
	private final LinearLayout optCommentMenu;
	private final TextView tvDelete;
	private final TextView tvFillSpace;
	private final UpdatesDetailActivity activity;
	private final int menuClickPosition;

    CommentMenuClickListener(UpdatesDetailActivity.CommentAdapter commentAdapter, Comment comment, LinearLayout optCommentMenu, TextView tvDelete, TextView tvFillSpace, UpdatesDetailActivity activity, int menuClickPosition) {
        this.commentAdapter = commentAdapter;
		this.comment = comment;
		this.optCommentMenu = optCommentMenu;
		this.tvDelete = tvDelete;
		this.tvFillSpace = tvFillSpace;
		this.activity = activity;
		this.menuClickPosition = menuClickPosition;
    }

    final UpdatesDetailActivity.CommentAdapter commentAdapter;
	@Override
	public void onClick(View v) {
		commentAdapter.setItemMenuView(comment, optCommentMenu, tvDelete, tvFillSpace);
		// This is set after the adapter call, so the activity's open-menu position always names
		// the row whose menu was just laid out.
		activity.mCommentMenuOpenPosition = menuClickPosition;
	}

}

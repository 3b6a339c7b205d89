package com.elvara.android.activity;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elvara.android.R;
import com.elvara.android.data.ChatFriend;
import com.elvara.android.data.Profile;
import com.elvara.android.image.AvatarLoader;
import com.elvara.android.model.AvatarKey;
import com.elvara.android.model.ContactEntry;

/**
 * The friends, by the first letter of their names: avatar, name and signature, and the letter
 * over the first friend of each letter. A tap remembers the friend (getSelectedUid) and goes to
 * the screen's onItemClick. For the side bar it gives the place of each letter (the screen's
 * letterIndexCache, built from the list when first asked).
 */
class FriendListAdapter extends ResourceCursorAdapter implements SectionIndexer {

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final MyFriendListActivity activity;

	private int selectedUid;

	FriendListAdapter(MyFriendListActivity activity, Context context, int layout, Cursor cursor, boolean autoRequery) {
		super(context, layout, cursor, autoRequery);
		this.activity = activity;
	}

	int getSelectedUid() {
		return selectedUid;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final int uid = cursor.getInt(cursor.getColumnIndex(ChatFriend.UID));
		final int position = cursor.getPosition();
		String name = cursor.getString(cursor.getColumnIndex(ContactEntry.REMARK));
		if (TextUtils.isEmpty(name)) {
			name = cursor.getString(cursor.getColumnIndex(ContactEntry.NICKNAME));
		}
		if (TextUtils.isEmpty(name)) {
			name = cursor.getString(cursor.getColumnIndex(ChatFriend.VID));
		}
		((TextView) view.findViewById(R.id.tv_userName)).setText(name);
		((TextView) view.findViewById(R.id.friend_list_signature)).setText(cursor.getString(cursor
				.getColumnIndex(Profile.DESC)));
		AvatarKey key = new AvatarKey(uid, cursor.getInt(cursor.getColumnIndex(ChatFriend.CONTACT_ID)),
				cursor.getString(cursor.getColumnIndex(Profile.AVATAR_FILE_IDS)), cursor.getInt(cursor
						.getColumnIndex(Profile.SEX)));
		((ImageView) view.findViewById(R.id.iv_avatar)).setImageBitmap(AvatarLoader.load(context, key));

		String letter = letterOf(cursor);
		boolean first = true;
		if (cursor.moveToPrevious()) {
			first = !TextUtils.equals(letter, letterOf(cursor));
			cursor.moveToNext();
		}
		TextView title = (TextView) view.findViewById(R.id.friend_list_title);
		title.setVisibility(first ? View.VISIBLE : View.GONE);
		title.setText(letter);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedUid = uid;
				activity.onItemClick(null, v, position, uid);
			}
		});
	}

	private static String letterOf(Cursor cursor) {
		String key = cursor.getString(cursor.getColumnIndex(ContactEntry.SORT_KEY));
		return TextUtils.isEmpty(key) || key.length() > 1 ? "#" : key;
	}

	@Override
	public Object[] getSections() {
		return LETTERS;
	}

	/** The place of the first friend under the letter (its character), or of the next letter that has one. */
	@Override
	public int getPositionForSection(int section) {
		Cursor cursor = getCursor();
		if (activity.letterIndexCache.isEmpty() && cursor != null) {
			int current = cursor.getPosition();
			for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
				String letter = letterOf(cursor);
				if (!activity.letterIndexCache.containsKey(letter)) {
					activity.letterIndexCache.put(letter, cursor.getPosition());
				}
			}
			cursor.moveToPosition(current);
		}
		return activity.findLetterIndex(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
}

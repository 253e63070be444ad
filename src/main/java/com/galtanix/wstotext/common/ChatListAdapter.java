/*
 * Binds each chat_list row to a chat_item view showing the display name, the cached last-message
 * preview and a photo. Photos come from an in-memory LRU cache. On a miss, a group or default
 * placeholder is shown, and a PhotoLoadTask fetches the avatar from ContactCache in the background
 * and caches it. The task shows the avatar only if the view still carries the same jid tag, which
 * ChatListActivity also reads on click.
 */
package com.galtanix.wstotext.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;

import com.galtanix.commons.emoji.EmojiTextView;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.common.data.ContactCache;
import com.galtanix.wstotext.common.data.JidUtils;
import com.galtanix.wstotext.common.data.MessagePreviewCache;

public class ChatListAdapter extends ResourceCursorAdapter {
	private ContactCache contactCache;
	private MessagePreviewCache previewCache;
	private Bitmap groupPlaceholder;
	private Bitmap defaultPhoto;
	private LruCache<String, Bitmap> bitmapCache;
	
	public ChatListAdapter(Context context, Cursor cursor) {
		// The last argument disables automatic requery, so the cursor is not requeried on content
		// changes.
		super(context, R.layout.chat_item, cursor, false);
		
		contactCache = ContactCache.getInstance(context);
		previewCache = MessagePreviewCache.getInstance(context);
		groupPlaceholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.group);
		defaultPhoto = BitmapFactory.decodeResource(context.getResources(), R.drawable.commons_placeholder);
		// The limit is in bytes because sizeOf returns bytes. 2 * 1024 * 1024 = 2097152, so about
		// 56 avatars of 96x96 ARGB_8888 (36864 bytes each) fit before the least recently used one
		// is evicted.
		bitmapCache = new LruCache<String, Bitmap>(2 * 1024 * 1024) {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			protected int bitmapSize(String key, Bitmap bitmap) {
				if (bitmap != defaultPhoto && bitmap != groupPlaceholder) {
					// getByteCount exists from HONEYCOMB_MR1 on; older versions use row bytes
					// times height.
					return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1?
						bitmap.getByteCount(): bitmap.getRowBytes() * bitmap.getHeight();
				} else {
					// the shared placeholders don't count toward the cache size
					return 0;
				}
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}
		};
	}
	
	public void bindView(View view, Context context, Cursor cursor) {
		String jid = cursor.getString(1);
		// Recycled views keep this tag, so onPostExecute can tell whether the row now shows
		// another chat.
		view.setTag(jid);
		
		// display name
		EmojiTextView name = (EmojiTextView)view.findViewById(R.id.chat_item_name);
		name.setEmojiText(contactCache.getDisplayName(jid, 0));
		
		// last message preview text
		EmojiTextView messageText = (EmojiTextView)view.findViewById(R.id.chat_item_message);
		CharSequence preview = previewCache.getPreview(jid);
		if (preview != null) {
			messageText.setEmojiText(preview);
		} else {
			messageText.setText(R.string.no_msgs);
		}
		
		// photo
		ImageView photoView = (ImageView)view.findViewById(R.id.chat_item_photo);
		Bitmap bitmap = bitmapCache.get(jid);
		if (bitmap != null) {
			// we have a bitmap in the cache, use that
			photoView.setImageBitmap(bitmap);
		} else {
			// no bitmap in the cache, use a placeholder
			if (JidUtils.isGroup(jid)) photoView.setImageBitmap(groupPlaceholder);
			else photoView.setImageBitmap(defaultPhoto);
			
			// and load it in the background
			new PhotoLoadTask(view, jid).execute();
		}
	}
	
	private class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private View view;
		private String jid;

		private PhotoLoadTask(View view, String jid) {
			this.view = view;
			this.jid = jid;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				// fetch the bitmap
				bitmap = contactCache.getAvatar(this.jid,
					defaultPhoto, groupPlaceholder);
			} catch (Exception e) {
				// A failed fetch caches the placeholder, which sizes to zero, so this jid is not
				// fetched again while it stays cached.
				if (JidUtils.isGroup(this.jid)) bitmap = groupPlaceholder;
				else bitmap = defaultPhoto;
			}
			
			// store in bitmap cache
			bitmapCache.put(this.jid, bitmap);
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (((String)view.getTag()).equals(this.jid)) {
				// we are still viewing the same chat, display the loaded icon
				((ImageView)view.findViewById(R.id.chat_item_photo)).setImageBitmap(bitmap);
			}
		}
	}
}

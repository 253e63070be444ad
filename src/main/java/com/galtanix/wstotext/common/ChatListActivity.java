/*
 * Lists chats from the message store's "chat_list" table, newest first by message_table_id. A
 * tapped chat's jid is returned to the caller under the "jid" extra with RESULT_OK. The database
 * and cursor stay open while the adapter reads them and are closed in onDestroy.
 */
package com.galtanix.wstotext.common;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.galtanix.commons.helper.DialogHelper;
import com.galtanix.commons.emoji.EmojiTable;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.common.data.MessageStore;

public class ChatListActivity extends ListActivity {
	private SQLiteDatabase database;
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_list);
		
		// make emojis available
		EmojiTable.init(this);
		
		try {
			// connect to the database
			MessageStore store = MessageStore.getInstance();
			if (store.isReady()) {
				database = store.openReadableDatabase();
				// CursorAdapter needs _id. key_remote_jid is column 1, which ChatListAdapter reads
				// as the jid.
				cursor = database.query("chat_list",
					new String[] { "_id", "key_remote_jid" },
					null, null, null, null, "message_table_id DESC");
				
				// make sure we have data
				if (cursor.getCount() > 0)
					this.setListAdapter(new ChatListAdapter(this, cursor));
				
				// resources will be released when the activity is destroyed
			}
		} catch (Exception e) {
			DialogHelper.showErrorMessage(this, e.toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		// release resources
		if (cursor != null) cursor.close();
		if (database != null) database.close();
		
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		// The tag holds the jid set by ChatListAdapter.bindView.
		bundle.putString("jid", (String)v.getTag());
		data.putExtras(bundle);
		
		setResult(RESULT_OK, data);
		finish();
	}
}

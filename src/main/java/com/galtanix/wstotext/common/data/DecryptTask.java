package com.galtanix.wstotext.common.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.galtanix.wstotext.R;

/**
 * Decrypts the message store while a progress dialog shows, then runs the search task, which
 * also tells on the chat-history line when the decryption failed.
 */
public class DecryptTask extends AsyncTask<Void, Void, Void> {

    private final Activity activity;
    private final MessageStore store;
    private final ChatSearchTask searchTask;
    private ProgressDialog progressDialog;

    public DecryptTask(Activity activity, MessageStore store, ChatSearchTask searchTask) {
        this.activity = activity;
        this.store = store;
        this.searchTask = searchTask;
    }

    @Override
    protected void onPreExecute() {
        /* set here, on the UI thread, so that no second decryption starts meanwhile */
        store.decrypting = true;
        progressDialog = ProgressDialog.show(activity, null,
                activity.getString(R.string.store_decrypting), true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        store.update();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
        searchTask.execute();
    }
}

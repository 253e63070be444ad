/*
 * Counts in the background the messages the current filters select and shows the result.
 * onPreExecute copies the filter values into fields, doInBackground hands them to MediaQueries and
 * counts, and onPostExecute shows the count, enables export only when something matches, and
 * reports the store's state.
 */
package com.galtanix.wstotext.common.data;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import com.galtanix.commons.util.DateFilter;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.common.AppPreferences;
import com.galtanix.wstotext.common.ChatFilter;
import com.galtanix.wstotext.common.TypeFilter;

import java.util.Date;

/**
 * Sets the message filter from the chat, date and type filters, counts the matching messages and
 * shows the count and the store's state. The export reads the messages through the same filter.
 */
public class ChatSearchTask extends AsyncTask<Void, Void, Integer> {

    private final Activity activity;
    private final ChatFilter chatFilter;
    private final DateFilter dateFilter;
    private final TypeFilter typeFilter;
    private final Button exportButton;
    private final TextView totalView;
    private final TextView chatHistoryView;

    private String jid;
    private long from;
    private long to;
    private int type;

    public ChatSearchTask(Activity activity, ChatFilter chatFilter, DateFilter dateFilter,
            TypeFilter typeFilter, Button exportButton, TextView totalView,
            TextView chatHistoryView) {
        this.activity = activity;
        this.chatFilter = chatFilter;
        this.dateFilter = dateFilter;
        this.typeFilter = typeFilter;
        this.exportButton = exportButton;
        this.totalView = totalView;
        this.chatHistoryView = chatHistoryView;
    }

    @Override
    protected void onPreExecute() {
        /* the filters are views: read on the UI thread, when the search starts */
        jid = chatFilter.getJid();
        boolean dated = dateFilter.isEnable();
        // Both ends are -1 when the date filter is off.
        from = dated ? dateFilter.getStartTime() : -1;
        to = dated ? dateFilter.getEndTime() : -1;
        type = typeFilter.getType();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // With the store not ready the filter is left as it was and the count is 0, so export
        // stays disabled.
        if (!MessageStore.getInstance().isReady()) {
            return 0;
        }
        // Set before counting, since countMessages reads through this filter.
        MediaQueries.setFilter(activity, from, to, jid, type);
        return MediaQueries.countMessages(activity);
    }

    @Override
    protected void onPostExecute(Integer count) {
        MessageStore store = MessageStore.getInstance();
        // The count picks the plural form and also fills in the number.
        totalView.setText(activity.getResources().getQuantityString(R.plurals.store_total,
                count, count));
        exportButton.setEnabled(count > 0);
        String state;
        // Checked in this order: a missing key is reported before a failure, and a store that is
        // only not ready shows not found.
        if (store.isKeyMissing()) {
            state = activity.getString(R.string.store_key_missing);
        } else if (store.hasFailed()) {
            state = activity.getString(R.string.store_failed);
        } else if (!store.isReady()) {
            state = activity.getString(R.string.store_not_found);
        } else {
            // For a ready store, the last change time of store.copy is shown with the app's date
            // and time formats.
            Date date = new Date(store.copy.lastModified());
            state = AppPreferences.getDateFormat(activity).format(date) + " "
                    + AppPreferences.getTimeFormat(activity).format(date);
        }
        chatHistoryView.setText(activity.getString(R.string.chat_history, state));
    }
}

/*
 * Main screen that filters decrypted chat messages, exports them to a file and then keeps the
 * file, shares it or mails it. The UI thread wires the chat, date and type filters to
 * ChatSearchTask so the message total stays current, and it saves all filter choices on pause. An
 * export click takes exportLock, picks a target file through SaveAsDialog or MailDialog, opens a
 * cursor and hands it to the long-lived ExportThread. That thread polls a volatile state field,
 * writes each row through a MessageExporter and posts progress, toasts and errors back through
 * MessageHandler. The worker runs from onCreate until onDestroy sets the exit state.
 */
package com.galtanix.wstotext;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.galtanix.commons.crypto.HashUtil;
import com.galtanix.commons.eula.EulaDialog;
import com.galtanix.commons.emoji.EmojiTable;
import com.galtanix.commons.emoji.EmojiTextFormatter;
import com.galtanix.commons.helper.DialogHelper;
import com.galtanix.commons.sdio.ChooseFolderActivity;
import com.galtanix.commons.sdio.SaveAsDialog;
import com.galtanix.commons.task.DelayedRunner;
import com.galtanix.commons.util.DateFilter;
import com.galtanix.commons.util.DateFilterActivity;
import com.galtanix.mail.MailDialog;
import com.galtanix.mail.MailSender;
import com.galtanix.mail.MailUtils;
import com.galtanix.mail.SmtpSettings;
import com.galtanix.wstotext.common.AppPreferences;
import com.galtanix.wstotext.common.ChatFilter;
import com.galtanix.wstotext.common.ChatListActivity;
import com.galtanix.wstotext.common.DialogUtils;
import com.galtanix.wstotext.common.ExportType;
import com.galtanix.wstotext.common.FileType;
import com.galtanix.wstotext.common.SettingsOfficialActivity;
import com.galtanix.wstotext.common.TypeFilter;
import com.galtanix.wstotext.common.writer.MessageExporter;
import com.galtanix.wstotext.common.data.ChatSearchTask;
import com.galtanix.wstotext.common.data.ContactCache;
import com.galtanix.wstotext.common.data.DecryptTask;
import com.galtanix.wstotext.common.data.DecryptingMessageStore;
import com.galtanix.wstotext.common.data.JidUtils;
import com.galtanix.wstotext.common.data.MediaExporter;
import com.galtanix.wstotext.common.data.MediaQueries;
import com.galtanix.wstotext.common.data.MessageStore;
import com.whatsapp.MediaData;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

public class WStoTextActivity extends Activity
{
    /**
     * Receives what codes from the worker: 2 updates export progress, 3 toasts a string resource
     * and 1 shows an error text.
     */
    private final Handler uiHandler = new MessageHandler(this);
    /**
     * Held by the UI thread from an export click until the chooser dialog is cancelled or the
     * progress dialog is dismissed, so a second click during that time is dropped.
     */
    private final ReentrantLock exportLock = new ReentrantLock();

    private Button exportButton;
    private TextView totalMessageView;
    private TextView chatHistoryView;
    private ChatFilter chatFilter;
    private DateFilter dateFilter;
    private TypeFilter typeFilter;
    private FileType fileType;
    private ExportType exportType;

    /**
     * Store obtained in onCreate after MessageStore.create; each export opens a readable database
     * from it, and the worker closes that database.
     */
    private MessageStore dbHelper;
    /**
     * Started once in onCreate and reused for every export; onDestroy moves it to its final exit
     * state.
     */
    private ExportThread processThread;
    /**
     * Shared with the worker, which resolves display names through it during an export, so onPause
     * clears it only when the worker is idle.
     */
    private ContactCache contactCache;
    /**
     * Replaced on each export; the worker dismisses it, and progress reaches it through the
     * handler.
     */
    private ProgressDialog progressDialog;
    /**
     * Created and dismissed only inside runnables posted to uiHandler, so both steps run on the UI
     * thread.
     */
    private ProgressDialog mailProgressDialog;
	
	private AdView adView;

    /**
     * Chooses a file for the plain export path, where the export type is not 2. Choosing a file
     * starts the export. Cancelling releases the hold that the export click took.
     */
    private void exportToFolder()
    {
        File folder = ChooseFolderActivity.getFolder(this,
                "/BackupTextForWhatsApp");
        SaveAsDialog saveDialog = new SaveAsDialog(this, folder,
                this.fileType.getExtension());
        saveDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                // The hold belongs to the UI thread that handled the export click, so it is
                // released only when that same thread runs the cancel.
                if (exportLock.isHeldByCurrentThread())
                    exportLock.unlock();
            }
        });
        saveDialog.setSaveListener(new SaveAsDialog.SaveListener()
        {
            @Override
            public void onFileChosen(File file, boolean overwrite)
            {
                // The overwrite flag is not looked at, and the chosen file goes straight to the
                // export.
                exportChatToFile(file);
            }
        });
        // The default name is wachat_ followed by today's yyyyMMdd, which gives eight digits. The
        // US locale keeps those digits ASCII whatever the device language is.
        String defaultName = new SimpleDateFormat("'wachat_'yyyyMMdd",
                Locale.US).format(new Date());
        saveDialog.showWithName(defaultName);
    }

    /**
     * Runs on the UI thread. It opens the database, runs the message query and shows a progress
     * dialog sized to the row count. It then hands the database and cursor to the worker, which
     * from that point owns them and closes both.
     */
    private void exportChatToFile(File saveAs)
    {
        final SQLiteDatabase database = dbHelper.openReadableDatabase();
        final Cursor cursor = MediaQueries.queryMessages(WStoTextActivity.this,
                database);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // The maximum is the row count, and the worker sends the running count of written rows.
        // For example, with 250 rows the bar is full after the 250th row.
        progressDialog.setMax(cursor.getCount());
        progressDialog.setMessage(this.getString(R.string.exporting,
                saveAs.getName()));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                this.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The worker checks this state before each row. It then stops, reports the
                        // cancel and deletes the partial output.
                        processThread.setState(ExportThread.STATE_CANCEL);
                    }
                });
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // Releasing the hold here ends the export lock period, so the export button works
                // again after every finished, failed or cancelled export.
                if (WStoTextActivity.this.exportLock.isHeldByCurrentThread())
                    WStoTextActivity.this.exportLock.unlock();
            }
        });

        progressDialog.show();
		
        // Shows the dialog before the state changes to exporting, so the dialog is already showing
        // when the worker's first progress message arrives.
        processThread.startExport(database, cursor, saveAs);
    }

    /**
     * Mail path, taken for export type 2. The file goes into the app cache directory, and the
     * worker deletes it after sending. Cancelling releases the export click hold just as the
     * folder path does.
     */
    private void exportToCacheFolder()
    {
        MailDialog mailDialog = new MailDialog(this, getCacheDir(),
                this.fileType.getExtension());
        mailDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                if (exportLock.isHeldByCurrentThread())
                    exportLock.unlock();
            }
        });
        mailDialog.setCallback(new MailDialog.FileSelectedListener()
        {
            @Override
            public void onFileSelected(File file, String recipient)
            {
                // The recipient argument is not used. The worker takes the address from the SMTP
                // settings when it sends.
                exportChatToFile(file);
            }
        });
        String defaultName = new SimpleDateFormat("'wachat_'yyyyMMdd",
                Locale.US).format(new Date());
        mailDialog.sendTo(defaultName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case 0:
            {
                // A result other than OK clears the selected chat by setting its jid to null. A
                // result of OK takes the jid extra.
                if (resultCode == RESULT_OK)
                    chatFilter.setJid(data.getStringExtra("jid"));
                else
                    chatFilter.setJid(null);
                break;
            }
            case 1:
            {
                // The date filter is switched on only when the date screen returns OK. Any other
                // result switches it off.
                dateFilter.setEnable(resultCode == RESULT_OK);
                break;
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Integrity check on the application name
        if (!HashUtil.md5Hex(getString(R.string.app_name))
                .equals("daf427d8070f046b71dd25ff7d6ffff1"))
            finish();

        // The EULA check runs before the layout is set, ahead of all other setup.
        EulaDialog.ensureAccepted(this);

        setContentView(R.layout.main);


		
			adView = new AdView(this);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

			final AdRequest adRequest = new AdRequest.Builder()
					.build();

			// The banner is attached to ad_layout and loaded one second later instead of during
			// onCreate.
			DelayedRunner.runDelayed(this, 1000, new Runnable()
			{
				@Override
				public void run()
				{
					((LinearLayout) findViewById(R.id.ad_layout)).addView(adView);
					adView.loadAd(adRequest);
				}
			});
        
		
        contactCache = ContactCache.getInstance(this);

        // The store is created with the decrypting implementation before MessageStore.getInstance
        // is read, both on the next line and in the chat-history click handler.
        MessageStore.create(DecryptingMessageStore.class, this);

        dbHelper = MessageStore.getInstance();
        // The worker thread starts idle and sleeps in one-second steps until an export or exit is
        // requested.
        processThread = new ExportThread();
        processThread.start();

        totalMessageView = (TextView) findViewById(R.id.total_message);
        exportButton = (Button) findViewById(R.id.export_button);
        exportButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Ignore further clicks while an export is already running
                exportLock.lock();
                // The lock is reentrant and every click runs on the UI thread. While an earlier
                // export still holds it, this lock call raises the hold count to 2 and is undone
                // at once. Only a first hold, with count 1, opens a dialog.
                if (exportLock.getHoldCount() > 1)
                    exportLock.unlock();
                else
                {
                    // Value 2 means mail through the cache folder. Every other value saves to a
                    // chosen folder, and the worker later decides between share and keep from the
                    // same value.
                    if (exportType.getValue() == 2)
                        exportToCacheFolder();
                    else
                        exportToFolder();
                }
            }
        });

        chatFilter = (ChatFilter) findViewById(R.id.chat_filter);
        chatFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityForResult(new Intent()
                        .setClass(WStoTextActivity.this, ChatListActivity.class),
                        0);
            }
        });
        // Each of the three filter toggles starts a new ChatSearchTask that reads all three
        // filters. A change to any one of them refreshes the total and the export button.
        chatFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                new ChatSearchTask(WStoTextActivity.this, chatFilter, dateFilter,
                        typeFilter, exportButton, totalMessageView,
                        chatHistoryView).execute();
            }
        });

        dateFilter = (DateFilter) findViewById(R.id.date_filter);
        dateFilter.setIconId(R.drawable.date);
        dateFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivityForResult(new Intent()
                        .setClass(WStoTextActivity.this, DateFilterActivity.class),
                        1);
            }
        });
        dateFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                new ChatSearchTask(WStoTextActivity.this, chatFilter, dateFilter,
                        typeFilter, exportButton, totalMessageView,
                        chatHistoryView).execute();
            }
        });

        typeFilter = (TypeFilter) findViewById(R.id.type_filter);
        typeFilter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Dialog ids match onCreateDialog: 1 about, 2 export type, 3 file type, 4 type
                // filter.
                showDialog(4);
            }
        });
        typeFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                new ChatSearchTask(WStoTextActivity.this, chatFilter, dateFilter,
                        typeFilter, exportButton, totalMessageView,
                        chatHistoryView).execute();
            }
        });

        fileType = (FileType) findViewById(R.id.file_type);
        fileType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog(3);
            }
        });

        exportType = (ExportType) findViewById(R.id.export_type);
        exportType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDialog(2);
            }
        });
        // The button label follows the export type. The export dialog also receives the button so
        // it can update this label.
        this.exportButton.setText(this.exportType.getText());
        chatHistoryView = (TextView) findViewById(R.id.chat_history);
        // The chat history text starts with an empty argument until a ChatSearchTask fills it.
        chatHistoryView.setText(getString(R.string.chat_history, ""));
        chatHistoryView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessageStore helper = MessageStore.getInstance();
                // When the store lacks its key or has failed, the click opens settings instead of
                // showing tips.
                if (helper.isKeyMissing() || helper.hasFailed())
                    startActivity(new Intent().setClass(WStoTextActivity.this,
                            SettingsOfficialActivity.class));
                else
                {
                    DialogHelper.showTitledMessage(WStoTextActivity.this,
                            R.string.commons_tips, R.string.tips);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 1:
                return DialogUtils.createAboutDialog(this, R.string.app_name,
                        R.drawable.ic_launcher, "com.galtanix.wstotextpro");
            case 4:
                return DialogUtils.createTypeFilterDialog(this, typeFilter);
            case 3:
                return DialogUtils.createFileTypeDialog(this, fileType,
                        R.array.file_type_keys, R.array.file_type_values);
            case 2:
                // The export dialog gets the button so it can relabel it when the export type
                // changes.
                return DialogUtils.createExportDialog(this, exportType, exportButton,
                        R.array.export_type_keys, false);
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }


    @Override
    protected void onDestroy()
    {
        // Exit is checked at the next poll, so the worker stops within about one second when idle.
        // During an export it first finishes the export and then stops.
        processThread.setState(ExportThread.STATE_EXIT);
		if (adView != null) 
			adView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        switch (item.getItemId())
        {
            case R.id.menu_settings:
            {
                this.startActivity(new Intent().setClass(WStoTextActivity.this,
                        SettingsOfficialActivity.class));
                break;
            }
            case R.id.menu_about:
            {
                showDialog(1);
                break;
            }
            default:
            {
                processed = super.onOptionsItemSelected(item);
            }
        }
        return processed;
    }

    @Override
    protected void onPause()
    {
		if (adView != null) 
			adView.pause();

		// Clearing the cache while an export is running would take away the names the worker is
		// resolving row by row.
		if (processThread.isIdle())
            contactCache.clear();
        // Every filter and type choice is written into one editor. It is committed synchronously
        // before the activity pauses, and the filter views read it back on their own.
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        this.chatFilter.save(editor);
        this.dateFilter.save(editor);
        this.typeFilter.save(editor);
        this.fileType.save(editor);
        this.exportType.save(editor);
        editor.commit();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
		if (adView != null) 
			adView.resume();
        // The total is refreshed only while no export is running. If the store is up to date the
        // search task runs at once. Otherwise, when no decryption is already under way, the task
        // is handed to a DecryptTask, and when one is already running nothing new is started.
        if (this.processThread.isIdle())
        {
            ChatSearchTask task = new ChatSearchTask(this, chatFilter, dateFilter,
                    typeFilter, exportButton, totalMessageView, chatHistoryView);
            if (dbHelper.isUpToDate())
                task.execute();
            else if (!dbHelper.isDecrypting())
                new DecryptTask(this, dbHelper, task).execute();
        }
        EmojiTable.load(this);
    }

    /**
     * Static, so it holds the activity only through a WeakReference. Once the activity has been
     * collected, get returns null and the message is dropped.
     */
    private static class MessageHandler extends Handler
    {
        private WeakReference<WStoTextActivity> activityRef;

        private MessageHandler(WStoTextActivity activity)
        {
            this.activityRef = new WeakReference<WStoTextActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WStoTextActivity activity = activityRef.get();
            if (activity != null)
            {
                if (msg.what == 2)
                {
                    activity.progressDialog.setProgress(msg.arg1);
                }
                else if (msg.what == 3)
                {
                    // arg1 carries a string resource id, and this Toast.makeText overload resolves
                    // it to text.
                    Toast.makeText(activity, msg.arg1, Toast.LENGTH_SHORT).show();
                }
                else if (msg.what == 1)
                {
                    DialogHelper.showErrorMessage(activity, (String) msg.obj);
                }
            }
        }
    }

    /**
     * A single worker thread driven by the state field. The UI thread writes the state through
     * setState, and run reads it on every loop pass and before every row.
     */
    private class ExportThread extends Thread
    {
        private static final int STATE_IDLE = 1;
        private static final int STATE_EXPORTING = 2;
        private static final int STATE_CANCEL = 3;
        private static final int STATE_EXIT = 4;

        /**
         * Volatile, so the polling loop sees changes from the UI thread without locking. The
         * export fields are assigned before this field is written, so a worker that sees the
         * exporting state also sees them.
         */
        private volatile int state = STATE_IDLE;
        /**
         * These three fields are set by startExport on the UI thread and released in the finally
         * block of run.
         */
        private SQLiteDatabase database;
        private Cursor cursor;
        private File outputFile;

        private ExportThread()
        {
            super("Process Thread");
        }

        /**
         * Exit is final: the worker's return to idle after an export does not undo an exit that
         * onDestroy asked for meanwhile.
         */
        public synchronized void setState(int state)
        {
            if (this.state != STATE_EXIT)
                this.state = state;
        }

        public void startExport(SQLiteDatabase database, Cursor cursor,
                                File outputFile)
        {
            this.database = database;
            this.cursor = cursor;
            this.outputFile = outputFile;
            setState(STATE_EXPORTING);
        }

        /**
         * Polled by onPause and onResume to decide whether the contact cache may be cleared and
         * whether a new search may start.
         */
        public synchronized boolean isIdle()
        {
            return state == STATE_IDLE;
        }

        @Override
        public void run()
        {
            // Background priority keeps the export loop from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            do
            {
                if (state == STATE_IDLE)
                {
                    try
                    {
                        // Idle polling at one-second steps, so a new export or exit waits up to
                        // about a second to be noticed.
                        sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                else if (state == STATE_CANCEL)
                {
                    DialogUtils.sendIntMessage(uiHandler, android.R.string.cancel);
                    setState(STATE_IDLE);
                }
                else if (state == STATE_EXIT)
                {
                    break;
                }
                else if (state == STATE_EXPORTING)
                {
                    MessageExporter exporter = null;
                    // HTML output is detected by the file extension html. The compact variant is
                    // detected by the file type value htmlc, and only that variant labels
                    // one-to-one messages with the chat's name.
                    boolean isHtml = "html".equals(fileType.getExtension());
                    boolean compactHtml = "htmlc".equals(fileType
                            .getValue());
                    int emojiBehaviour = AppPreferences.getEmojiHandling(
                            WStoTextActivity.this);
                    // When the HTML output embeds emoji images, the emoji handling preference is
                    // replaced by 0 for this export.
                    if (isHtml && AppPreferences.isEmojiImageEnabled(
                            WStoTextActivity.this)) emojiBehaviour = 0;
                    // Images are copied beside the output only for HTML output with the
                    // save-images preference on.
                    boolean dumpImages = isHtml && AppPreferences.isSaveImagesEnabled(
                            WStoTextActivity.this);
                    // Tracks the media files copied for this export. Its exported list is attached
                    // when sharing or mailing, and it is deleted on failure or after mailing.
                    final MediaExporter mediaExporter = new MediaExporter(outputFile);
                    try
                    {
                        // A failure here leaves the exporter null. The catch block reports the
                        // error and the finally block skips close.
                        exporter = fileType.createExporter(outputFile, cursor
                                .getCount());
                        // A single Date object is reused and reset from the timestamp column for
                        // each row.
                        Date date = new Date();
                        int written = 0;
                        // The loop is a do-while after moveToFirst, so the first row is written
                        // before moveToNext is called. The loop ends when moveToNext returns
                        // false, which leaves the cursor after the last row.
                        cursor.moveToFirst();
                        do
                        {
                            // Breaking out here leaves the cursor on a row rather than after the
                            // last one, so the finally block treats the export as failed.
                            if (state == STATE_CANCEL)
                            {
                                DialogUtils.sendIntMessage(uiHandler,
                                        android.R.string.cancel);
                                break;
                            }
                            // The query's columns as this loop uses them: 0 is the chat jid, 1 is
                            // the from-me flag, 2 is the text, 3 is the timestamp in milliseconds
                            // and 4 is the sender in a group. Column 5 is the media type, 6 and 7
                            // are latitude and longitude, 8 is the serialized media data and 9 is
                            // the caption.
                            int fromMe = cursor.getInt(1);
                            date.setTime(cursor.getLong(3));

                            String remoteJid = cursor.getString(0);
                            String displayName = contactCache.getDisplayName(remoteJid,
                                    emojiBehaviour);
                            // The writer receives the jid with its domain removed, while the
                            // display name is resolved from the full jid.
                            String jid = JidUtils.stripDomain(remoteJid);
                            CharSequence messageText = null;
                            String mediaType = cursor.getString(5);
                            boolean xmlEscapeEntities = true;
                            // Media type 1 is handled as an image and type 5 as a location. Every
                            // other row, including rows with a null type, is written as text.
                            if (mediaType != null && "1".equals(
                                    mediaType))
                            {
                                MediaData mediaData = MediaQueries
                                        .deserializeMediaData(cursor.getBlob(8));
                                String captionText = cursor.getString(9);
                                CharSequence caption = null;
                                if (captionText != null) caption = EmojiTextFormatter
                                        .sanitize(captionText,
                                                emojiBehaviour);
                                if (mediaData != null)
                                {
                                    // For example, a stored path of /Media/Images/a.jpg becomes
                                    // the WhatsApp/Media/Images/a.jpg path under external storage.
                                    // Paths that do not start with /Media are kept as they are.
                                    File imageFile = mediaData.file;
                                    // Relative media paths live in the WhatsApp folder on external storage
                                    if (imageFile.getAbsolutePath().startsWith("/Media"))
                                        imageFile = new File(Environment
                                                .getExternalStorageDirectory(),
                                                "/WhatsApp" + imageFile
                                                        .getAbsolutePath());
                                    if (dumpImages)
                                    {
                                        // Only an existing, non-empty file is copied. A missing or
                                        // zero-length file produces the not-found text with its
                                        // path instead.
                                        if (imageFile.exists() && imageFile.length()
                                                > 0)
                                        {
                                            messageText = mediaExporter
                                                    .exportImage(imageFile);
                                            // In groups, a message from someone else gets that
                                            // member's name from column 4 and a line break. In
                                            // compact HTML a one-to-one message gets the chat
                                            // name. Messages from the user get no prefix.
                                            if (JidUtils.isGroup(remoteJid))
                                                messageText = (fromMe == 1 ? ""
                                                        : contactCache.getDisplayName(
                                                                cursor.getString(
                                                                        4),
                                                                emojiBehaviour)
                                                        + ":<br/>") + messageText;
                                            else if (compactHtml)
                                                messageText = (fromMe == 1 ? "" : displayName + ":<br/>") + messageText;
                                            if (caption != null) messageText =
                                                    messageText + "<br/>" + caption;
                                            // The text now contains HTML markup, including br
                                            // tags, so the writer must not escape it.
                                            xmlEscapeEntities = false;
                                        }
                                        else
                                        {
                                            if (JidUtils.isGroup(remoteJid))
                                                messageText = (fromMe == 1 ? "" :
                                                        contactCache.getDisplayName(
                                                                cursor.getString(4),
                                                                emojiBehaviour) + ": ")
                                                        + getString(
                                                        R.string.image_not_found,
                                                        imageFile.getAbsolutePath());
                                            else if (compactHtml)
                                                messageText = (fromMe == 1 ? "" : displayName + ": ") + getString(
                                                        R.string.image_not_found,
                                                        imageFile.getAbsolutePath());
                                            else
                                                messageText = getString(
                                                        R.string.image_not_found,
                                                        imageFile.getAbsolutePath());
                                            if (caption != null) messageText =
                                                    messageText + ": " + caption;
                                        }
                                    }
                                    else
                                    {
                                        // Without image copying the row names the image and its
                                        // resolved path, using the same prefix rules with a colon
                                        // separator.
                                        if (JidUtils.isGroup(remoteJid))
                                            messageText = (fromMe == 1 ? "" :
                                                    contactCache.getDisplayName(
                                                            cursor.getString(4),
                                                            emojiBehaviour) + ": ")
                                                    + getString(R.string.image)
                                                    + ": " + imageFile
                                                    .getAbsolutePath();
                                        else if (compactHtml)
                                            messageText = (fromMe == 1 ? "" : displayName + ": ") + getString(
                                                    R.string.image) + ": " + imageFile.getAbsolutePath();
                                        else
                                            messageText = getString(R.string.image)
                                                    + ": " + imageFile.getAbsolutePath();
                                        if (caption != null) messageText =
                                                messageText + ": " + caption;
                                    }
                                }
                                else
                                {
                                    // When the media data cannot be read, the row shows only the
                                    // image label and the caption.
                                    messageText = getString(R.string.image);
                                    if (caption != null) messageText = messageText + ": " + caption;
                                }
                            }
                            else if (mediaType != null && "5".equals(mediaType))
                            {
                                double latitude = cursor.getDouble(6);
                                double longitude = cursor.getDouble(7);
                                // The location_url resource is formatted with latitude and
                                // longitude. In HTML output the result is wrapped in an anchor and
                                // escaping is turned off for that row.
                                String location = getString(R.string.location_url,
                                        latitude, longitude);
                                if (isHtml)
                                {
                                    location = "<a href=\"" + location + "\">" + location + "</a>";
                                    xmlEscapeEntities = false;
                                }
                                if (JidUtils.isGroup(remoteJid))
                                    messageText = (fromMe == 1 ? "" : contactCache.getDisplayName(
                                            cursor.getString(4), emojiBehaviour) + ": ") + getString(R.string.location, location);
                                else if (compactHtml)
                                    messageText = (fromMe == 1 ? "" : displayName + ": ") + getString(R.string.location, location);
                                else
                                    messageText = getString(R.string.location, location);
                            }
                            else
                            {
                                // Text rows use sanitizeWithLabel, which takes a null label for
                                // messages from the user. Only plain one-to-one output in the last
                                // branch uses sanitize without a label.
                                if (JidUtils.isGroup(remoteJid))
                                    messageText = EmojiTextFormatter.sanitizeWithLabel(
                                            fromMe == 1 ? null :
                                                    contactCache.getDisplayName(
                                                            cursor.getString(4),
                                                            emojiBehaviour),
                                            cursor.getString(2), emojiBehaviour);
                                else if (compactHtml)
                                    messageText = EmojiTextFormatter.sanitizeWithLabel(
                                            fromMe == 1 ? null : displayName,
                                            cursor.getString(2), emojiBehaviour);
                                else
                                    messageText = EmojiTextFormatter.sanitize(
                                            cursor.getString(2),
                                            emojiBehaviour);
                            }
                            exporter.writeMessage(date, fromMe, jid, displayName,
                                    messageText, xmlEscapeEntities);
                            // Progress carries the running count. For example, after the third row
                            // arg1 is 3, out of a maximum of cursor.getCount.
                            Message message = Message.obtain(uiHandler, 2);
                            written++;
                            message.arg1 = written;
                            uiHandler.sendMessageAtTime(message, SystemClock
                                    .uptimeMillis());
                        }
                        while (cursor.moveToNext());
                    }
                    catch (Exception e)
                    {
                        // Any exception in the loop or in exporter creation closes the progress
                        // dialog and shows the exception text through the handler. The finally
                        // block then treats the export as failed.
                        progressDialog.dismiss();
                        DialogUtils.sendStringMessage(uiHandler, e.toString());
                    }
                    finally
                    {
                        if (exporter != null)
                            exporter.close();
                        // This is read before the cursor is closed on the next line. It is true
                        // only when the loop ran past the last row, meaning no cancel and no
                        // exception.
                        boolean success = cursor.isAfterLast();
                        cursor.close();
                        cursor = null;
                        database.close();
                        database = null;
                        if (success)
                        {
                            // Export type 1 shares the output file plus any copied media in one
                            // ACTION_SEND_MULTIPLE chooser. The files stay on storage.
                            if (exportType.getValue() == 1)
                            {
                                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                                intent.setType("plain/text");
                                ArrayList<Uri> uris = new ArrayList<Uri>();
                                uris.add(Uri.fromFile(outputFile));
                                for (File aFile : mediaExporter.exported)
                                    uris.add(Uri.fromFile(aFile));
                                intent.putExtra(Intent.EXTRA_SUBJECT, WStoTextActivity.this.getText(R.string.app_name) + ": " + outputFile.getName());
                                intent.putParcelableArrayListExtra(
                                        Intent.EXTRA_STREAM, uris);
                                WStoTextActivity.this.startActivity(Intent
                                        .createChooser(intent, WStoTextActivity.this
                                                .getText(R.string.export_to)));
                                progressDialog.dismiss();
                            }
                            else if (exportType.getValue() == 2)
                            {
                                // The dialog is created and shown through the handler so that it
                                // runs on the UI thread. Meanwhile the worker goes on to send the
                                // mail.
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        mailProgressDialog = new ProgressDialog(
                                                WStoTextActivity.this);
                                        mailProgressDialog.setCancelable(false);
                                        mailProgressDialog.setIndeterminate(true);
                                        mailProgressDialog.setMessage(
                                                WStoTextActivity.this.getText(
                                                        R.string.mail_sending_email));
                                        mailProgressDialog
                                                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mailProgressDialog.show();
                                    }
                                });
                                progressDialog.dismiss();
                                // The send blocks this worker until it ends. A failure is turned
                                // into readable text by MailSender.describeError and shown as an
                                // error.
                                try
                                {
                                    boolean useAuth = SmtpSettings.isAuthEnabled(
                                            WStoTextActivity.this);
                                    String username = SmtpSettings.getUsername(
                                            WStoTextActivity.this);
                                    String defaultAddress = MailUtils
                                            .getDefaultAddress(WStoTextActivity.this);
                                    MailSender mailSender = new MailSender(
                                            WStoTextActivity.this);
                                    // The mail goes to the SMTP username when authentication is on
                                    // and the username is a valid address. Otherwise it goes to
                                    // the default address, which is also always the sender.
                                    if (useAuth && MailUtils.isValidAddress(
                                            username))
                                        mailSender.setTo(username);
                                    else
                                        mailSender.setTo(defaultAddress);

                                     mailSender.setSubject(WStoTextActivity.this.getText(R.string.app_name));
									 mailSender.setBody("");
                                    mailSender.attach(outputFile);
                                    for (File aFile : mediaExporter.exported)
                                        mailSender.attach(aFile);
                                    mailSender.setFrom(defaultAddress);
                                    mailSender.send();
                                    DialogUtils.sendIntMessage(uiHandler,
                                            R.string.mail_sent_success);
                                }
                                catch (Exception e)
                                {
                                    DialogUtils.sendStringMessage(uiHandler,
                                            MailSender.describeError(
                                                    WStoTextActivity.this, e));
                                }
                                finally
                                {
                                    // Posted like the show above, so the dialog exists when it is
                                    // dismissed, however fast the send ends.
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            mailProgressDialog.dismiss();
                                            mailProgressDialog = null;
                                        }
                                    });
                                    // The mailed file and the copied media sit in the cache
                                    // directory, and they are removed after every send attempt,
                                    // whether it succeeded or not.
                                    if (outputFile != null && outputFile.exists())
                                        //noinspection ResultOfMethodCallIgnored
                                        outputFile.delete();
                                    mediaExporter.deleteExported();
                                }
                            }
                            else
                            {
                                // Export type values other than 1 and 2 keep the file where it was
                                // saved and only report success.
                                progressDialog.dismiss();
                                DialogUtils.sendIntMessage(uiHandler,
                                        R.string.export_success);
                            }
                        }
                        else
                        {
                            // A cancelled or failed export removes the partial output and any
                            // media already copied.
                            if (outputFile != null && outputFile.exists())
                                //noinspection ResultOfMethodCallIgnored
                                outputFile.delete();
                            mediaExporter.deleteExported();
                        }
                    }
                    // This returns to idle after every export. If exit was set meanwhile, setState
                    // ignores this call and the next loop pass ends the thread.
                    setState(STATE_IDLE);
                }
            } while (true);
        }
    }
}

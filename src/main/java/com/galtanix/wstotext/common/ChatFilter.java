/*
 * Compound row for choosing one chat as a filter. It holds the selected jid, mirrors it in a
 * checkbox and shows either "yes" with the contact's display name or a no-filter text. The jid is
 * loaded from the "chat_filter" preference at construction and written back by save. Child views
 * are looked up on first attach, so setJid calls before that only store the value. Taps and Enter
 * or D-pad centre become clicks on the checkbox, which either ask the click listener for a
 * selection or clear it.
 */
package com.galtanix.wstotext.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.galtanix.commons.emoji.EmojiTextView;
import com.galtanix.wstotext.R;
import com.galtanix.wstotext.common.data.ContactCache;

public class ChatFilter extends LinearLayout {
	private Context context;
	private String jid;
	private boolean attached;
	private EmojiTextView summaryView;
	private CheckBox checkBox;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	private View.OnClickListener clickListener;
	private boolean pressed;
	
	public ChatFilter(Context context) {
		this(context, null);
	}
	
	public ChatFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// The children cannot be found yet, so this only records the stored jid.
		setJid(shPref.getString("chat_filter", null));
	}
	
	public void refresh() {
		// Re-applying the jid reads the display name from ContactCache again.
		if (this.jid != null) setJid(this.jid);
	}
	
	public void save(SharedPreferences.Editor editor) {
		// No selection is stored as a missing key, which the constructor reads back as null.
		if (jid != null) editor.putString("chat_filter", jid);
		else editor.remove("chat_filter");
	}
	
	public String getJid() {
		return this.jid;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!this.attached) {
			this.attached = true;
			
			summaryView = (EmojiTextView)findViewById(R.id.chat_filter_summary);
			checkBox = (CheckBox)findViewById(R.id.chat_filter_checkbox);
			checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// performClick has already toggled the box, so isChecked is the new state:
					// turning it on hands the choice to the click listener, and turning it off
					// clears the jid.
					if (checkBox.isChecked()) {
						if (clickListener != null) clickListener.onClick(view);
					} else {
						// remove the currently selected item
						setJid(null);
						if (ChatFilter.this.checkedListener != null)
							ChatFilter.this.checkedListener.onCheckedChanged(checkBox, false);
					}
				}
			});
			// The checkbox takes no touches itself; onTouchEvent and onKeyUp drive it.
			checkBox.setClickable(false);
			
			setJid(this.jid);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (this.attached) {
			// Clearing the flag makes a later attach look the children up again.
			this.attached = false;
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			checkBox.performClick();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);
			this.pressed = true;
		}
		// Only a gesture that began with ACTION_DOWN here reaches the base handling. If the view
		// ends up unpressed, the flag drops and the coming ACTION_UP does not click.
		if (this.pressed) super.onTouchEvent(event);
		if (!this.isPressed()) {
			this.setPressed(false);
			this.pressed = false;
		}
		
		this.checkBox.setPressed(this.pressed);
		
		if (event.getAction() == MotionEvent.ACTION_UP && this.pressed)
			this.checkBox.performClick();
		
		return this.pressed;
	}
	
	public void setJid(String jid) {
		this.jid = jid;
		if (this.checkBox != null) this.checkBox.setChecked(this.jid != null);
		if (this.summaryView != null) {
			if (this.jid != null) {
				// selected
				this.summaryView.setEmojiText(
					context.getString(R.string.commons_yes) +
					", " +
					ContactCache.getInstance(this.context).getDisplayName(this.jid, 0)
				);
			} else {
				// no item selected
				this.summaryView.setText(context.getString(R.string.filter_chat_no));
			}
		}
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.checkedListener = listener;
	}
	
	/**
	 * Overrides View's setter without calling it, so this listener runs only when the checkbox
	 * turns on.
	 */
	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}
}

/*
 * Compound row holding the export destination as 0, 1 or 2, loaded from the "export_type"
 * preference and written back by save. getText maps 1 to the e-mail label, 2 to the SMTP e-mail
 * label and anything else to the SD card label. The summary shows the export_type_keys entry at
 * the same index. The summary view is found on first attach, and setValue updates it only after
 * that.
 */
package com.galtanix.wstotext.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtanix.wstotext.R;

public class ExportType extends LinearLayout {
	private Context context;
	private int value;
	private boolean attached;
	private TextView summaryView;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	private boolean pressed;
	
	public ExportType(Context context) {
		this(context, null);
	}
	
	public ExportType(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// value starts at 0, so a stored 0 counts as no change.
		setValue(shPref.getInt("export_type", 0));
	}
	
	public void save(SharedPreferences.Editor editor) {
		editor.putInt("export_type", value);
	}
	
	public CharSequence getText() {
		return value == 1? context.getText(R.string.export_to_email):
			value == 2? context.getText(R.string.export_to_email_smtp):
				context.getText(R.string.export_to_sd_card);
	}
	
	public int getValue() {
		return value;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!this.attached) {
			this.attached = true;
			
			summaryView = (TextView)findViewById(R.id.export_type_summary);
			setValue(value);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (this.attached) {
			this.attached = false;
		}
	}
	
	/**
	 * Tracks the pressed state like the other rows but performs no click itself.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.setPressed(true);
			this.pressed = true;
		}
		if (this.pressed) super.onTouchEvent(event);
		if (!this.isPressed()) {
			this.setPressed(false);
			this.pressed = false;
		}
		return this.pressed;
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.checkedListener = listener;
	}
	
	public void setValue(int newValue) {
		// Anything other than 1 or 2 becomes 0. For example, setValue(7) while value is 1 gives 0
		// and notifies the listener with a null button and true.
		boolean changed = newValue != value;
		if (changed) {
			if (newValue == 1) value = 1;
			else if (newValue == 2) value = 2;
			else value = 0;
			if (this.checkedListener != null)
				this.checkedListener.onCheckedChanged(null, changed);
		}
		
		if (this.summaryView != null) {
			// we are attached to the window so update the ui
			
			String[] sums = this.getResources().getStringArray(R.array.export_type_keys);
			// value is within 0 to 2, so the array needs at least three entries.
			summaryView.setText(sums[value]);
		}
	}
}

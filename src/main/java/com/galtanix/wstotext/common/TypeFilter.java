/*
 * Compound row holding a message type filter as 0, 1 or 2, loaded from the "type_filter"
 * preference and saved back by save. Once the view is attached, the summary shows the
 * type_filter_keys entry at that index. setType notifies the checked listener only when the value
 * changes.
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

public class TypeFilter extends LinearLayout {
	private Context context;
	private int type;
	private boolean attached;
	private TextView summaryView;
	private CompoundButton.OnCheckedChangeListener checkedListener;
	private boolean pressed;
	
	public TypeFilter(Context context) {
		this(context, null);
	}
	
	public TypeFilter(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starting at -1 makes any stored value, even 0, count as a change, so the clamp below
		// runs.
		this.type = -1;
		
		this.context = context;
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		setType(shPref.getInt("type_filter", 0));
	}
	
	public void save(SharedPreferences.Editor editor) {
		editor.putInt("type_filter", type);
	}
	
	public int getType() {
		return this.type;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!this.attached) {
			this.attached = true;
			
			summaryView = (TextView)findViewById(R.id.type_filter_summary);
			// Re-applying the same type is no change, so only the summary updates.
			setType(type);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if (this.attached) {
			this.attached = false;
		}
	}
	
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
	
	public void setType(int newType) {
		boolean changed = newType != type;
		// Anything other than 1 or 2 becomes 0; the listener gets a null button and true.
		if (changed) {
			if (newType == 1) type = 1;
			else if (newType == 2) type = 2;
			else type = 0;
			if (this.checkedListener != null)
				this.checkedListener.onCheckedChanged(null, changed);
		}
		
		if (this.summaryView != null) {
			// we are attached to the window so update the ui
			
			String[] sums = this.getResources().getStringArray(R.array.type_filter_keys);
			// type is within 0 to 2, so the array needs at least three entries.
			summaryView.setText(sums[type]);
		}
	}
}

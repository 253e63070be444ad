/*
 * Compound row holding the export file format as "txt", "csv", "xlsx", "htmlc" or "html", loaded
 * from the "file_type" preference and saved back by save. setValue keeps value and checkedItem in
 * step; checkedItem indexes the file_type_sums summary array. createExporter turns the value into
 * the matching exporter, and getExtension turns it into the file's extension. The fields are
 * protected, so subclasses can read and set them directly.
 */
package com.galtanix.wstotext.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtanix.wstotext.R;
import com.galtanix.wstotext.common.export.CsvExporter;
import com.galtanix.wstotext.common.export.Exporter;
import com.galtanix.wstotext.common.export.HtmlExporter;
import com.galtanix.wstotext.common.export.HtmlcExporter;
import com.galtanix.wstotext.common.export.TextExporter;
import com.galtanix.wstotext.common.export.XlsxExporter;

import java.io.File;
import java.io.IOException;

public class FileType extends LinearLayout {
	protected Context context;
	protected String value;
	protected int checkedItem;
	protected TextView summaryView;
	private boolean attached;
	private boolean pressed;
	
	public FileType(Context context) {
		this(context, null);
	}
	
	public FileType(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this.context);
		
		// If no format is stored, the default is "txt".
		setValue(shPref.getString("file_type", "txt"));
	}
	
	public Exporter createExporter(File file, int type) throws IOException {
		// The CSV and text exporters take no type; the xlsx and both HTML exporters receive it.
		// Any other value falls back to TextExporter.
		return "csv".equals(this.value)? new CsvExporter(this.context, file):
			"xlsx".equals(this.value)? new XlsxExporter(this.context, file, type):
			"htmlc".equals(this.value)? new HtmlcExporter(this.context, file, type):
			"html".equals(this.value)? new HtmlExporter(this.context, file, type):
			new TextExporter(this.context, file);
	}
	
	public void save(SharedPreferences.Editor editor) {
		editor.putString("file_type", value);
	}
	
	public int getCheckedItem() {
		return this.checkedItem;
	}
	
	public String getExtension() {
		// "htmlc" output gets the "html" extension, so a chosen name becomes name.html; other
		// values are their own extension.
		return "htmlc".equals(this.value)? "html": this.value;
	}
	
	public String getValue() {
		return this.value;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		if (!this.attached) {
			this.attached = true;
			
			summaryView = (TextView)findViewById(R.id.file_type_summary);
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
	 * Only tracks the pressed state; no click is performed here.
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
	
	public void setValue(String newValue) {
		// Unknown input, including null, selects "txt" at index 0. For example, "htmlc" gives
		// checkedItem 3, so file_type_sums needs five entries in this order.
		if ("csv".equals(newValue)) {
			this.checkedItem = 1;
			this.value = "csv";
		} else if ("xlsx".equals(newValue)) {
			this.checkedItem = 2;
			this.value = "xlsx";
		} else if ("htmlc".equals(newValue)) {
			this.checkedItem = 3;
			this.value = "htmlc";
		} else if ("html".equals(newValue)) {
			this.checkedItem = 4;
			this.value = "html";
		} else {
			this.checkedItem = 0;
			this.value = "txt";
		}
		
		if (this.summaryView != null) {
			// we are attached to the window so update the ui
			
			String[] sums = this.getResources().getStringArray(R.array.file_type_sums);
			summaryView.setText(sums[this.checkedItem]);
		}
	}
}

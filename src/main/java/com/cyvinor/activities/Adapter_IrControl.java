/*
 * Shows a fixed five-row list for teaching the device infrared codes: a learn-all row, a header,
 * and rows for volume up, volume down and mute. Tapping a learn row opens Activity_LearnIrCode
 * with the device serial and a code number passed as a string, unless a popup is flagged as
 * showing. getView keeps the labels of the three code rows so that highlightButtonPress can later
 * flash one of them red for a second.
 */
package com.cyvinor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cyvinor.R;
import com.cyvinor.extensions.VsslTextView;
import com.cyvinor.models.VsslModule;

public class Adapter_IrControl extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private int rowCount;
	private VsslModule module;
	public PopupWindow popWindow;
	public boolean isShowingPopup;
	private View listView;
	/**
	 * Set when row 2 is built; highlightButtonPress reads it, so that row must exist first.
	 */
	private VsslTextView volumePlusTextView;
	/**
	 * Set when row 3 is built and read by highlightButtonPress.
	 */
	private VsslTextView volumeMinusTextView;
	/**
	 * Set when row 4 is built and read by highlightButtonPress for any code other than 2 or 3.
	 */
	private VsslTextView muteTextView;
	
	public Adapter_IrControl(ListView listView, Context c, VsslModule vsslModule) {
        mContext = c;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listView = listView;
        updateItems(vsslModule);
    }	

	public void updateItems(VsslModule vsslModule)
	{
		this.module=vsslModule;
		// The list always has five rows, whatever the module.
		this.rowCount = 5;
	}
    public int getCount() {
        return this.rowCount;
    }

    public VsslModule getItem(int position) {
        return module;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = null;
		VsslTextView label;
		VsslTextView accessoryLabel;
       
		// Row 0 opens the learning screen with code 3 and blanks its data column.
		if(position==0) //Learn all
        {
        	rowView = mInflater.inflate(R.layout.row_name_detail_accessory, parent, false);
        	label = (VsslTextView)rowView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.learn_all_codes_string));
            accessoryLabel = (VsslTextView)rowView.findViewById(R.id.rowData);
            accessoryLabel.setText("");
            accessoryLabel.setHint("");
            rowView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		// Taps are ignored while isShowingPopup is true.
            		if(isShowingPopup)
            			return;
            		
            		// open the IR learning screen
					Intent intent = new Intent(mContext, Activity_LearnIrCode.class);
					intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
					// The code goes in as a decimal string, here 3.
					intent.putExtra(mContext.getResources().getString(R.string.learn_ir_codes_intent_string), String.valueOf(3));
					mContext.startActivity(intent);
            	}
            });
        }
        else if(position==1)  //Ir Codes header
        {
			rowView = mInflater.inflate(R.layout.header_group_section, parent, false);
			label = (VsslTextView)rowView.findViewById(R.id.sectionName);
			label.setText(mContext.getResources().getString(R.string.ir_codes_string));
        }
		else if(position == 2) //Volume plus
		{
			rowView = mInflater.inflate(R.layout.row_name_detail_accessory, parent, false);
        	label = (VsslTextView)rowView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.volume_plus_string));
            volumePlusTextView = label;
            accessoryLabel = (VsslTextView)rowView.findViewById(R.id.rowData);
			accessoryLabel.setText(mContext.getResources().getString(R.string.learn_string));
			accessoryLabel.setHint("");
            rowView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		if(isShowingPopup)
            			return;
            		
            		// open the IR learning screen
					Intent intent = new Intent(mContext, Activity_LearnIrCode.class);
					intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
					intent.putExtra(mContext.getResources().getString(R.string.learn_ir_codes_intent_string), String.valueOf(0));
					mContext.startActivity(intent);
            	}
            });
		}
		else if(position==3)  //Volume minus
		{
			rowView = mInflater.inflate(R.layout.row_name_detail_accessory, parent, false);
        	label = (VsslTextView)rowView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.volume_minus_string));
            volumeMinusTextView = label;
            accessoryLabel = (VsslTextView)rowView.findViewById(R.id.rowData);
			accessoryLabel.setText(mContext.getResources().getString(R.string.learn_string));
			accessoryLabel.setHint("");
            rowView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		if(isShowingPopup)
            			return;
            		
            		// open the IR learning screen
					Intent intent = new Intent(mContext, Activity_LearnIrCode.class);
					intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
					intent.putExtra(mContext.getResources().getString(R.string.learn_ir_codes_intent_string), String.valueOf(1));
					mContext.startActivity(intent);
            	}
            });
		}
		else if(position==4)  //Mute
		{
			rowView = mInflater.inflate(R.layout.row_name_detail_accessory, parent, false);
        	label = (VsslTextView)rowView.findViewById(R.id.rowLabel);
            label.setText(mContext.getResources().getString(R.string.mute_string));
            muteTextView = label;
            accessoryLabel = (VsslTextView)rowView.findViewById(R.id.rowData);
			accessoryLabel.setText(mContext.getResources().getString(R.string.learn_string));
			accessoryLabel.setHint("");
            rowView.setOnClickListener(new View.OnClickListener() {
            	public void onClick(View v) {
            		if(isShowingPopup)
            			return;
            		
            		// open the IR learning screen
					Intent intent = new Intent(mContext, Activity_LearnIrCode.class);
					intent.putExtra(mContext.getResources().getString(R.string.device_serial_intent_string), module.vsslSerial);
					intent.putExtra(mContext.getResources().getString(R.string.learn_ir_codes_intent_string), String.valueOf(2));
					mContext.startActivity(intent);
            	}
            });
		}

        
        return rowView;
    }
	/**
	 * popWindow must be non-null here; it is dismissed and dropped so a later popup starts from
	 * nothing.
	 */
	public void closePopup()
	{
		this.isShowingPopup = false;
		this.popWindow.dismiss();
		this.popWindow = null;
	}
	
	/**
	 * Flashes one code row in the red title style for a second: 3 picks volume up, 2 volume down,
	 * and any other value mute. The chosen row must already have been built, or its field is still
	 * null.
	 */
	public void highlightButtonPress(int irCode)
	{
		VsslTextView textView;
		if(irCode == 3)
			textView = this.volumePlusTextView;
		else if(irCode == 2)
			textView = this.volumeMinusTextView;
		else
			textView = this.muteTextView;
		// The font is loaded from assets on each call and set again after each style change so the
		// row keeps the bold face.
		final Typeface font = Typeface.createFromAsset(mContext.getAssets(), "fonts/GothamBold.ttf");
		textView.setTextAppearance(mContext, R.style.SettingTitleRed);
		textView.setTypeface(font);
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one, such as the main thread.
		Handler handler = new Handler();
		// restore the normal style after one second
		handler.postDelayed(new Runnable() {
		   public void run() {
			   textView.setTextAppearance(mContext, R.style.SettingTitle);
			   textView.setTypeface(font);
		   }
		}, 1000);
		
	}
}

/*
 * Holds the views of one call history row: the other side's address and the user's own address
 * with their containers, three call-type icons, a call count and a map icon.
 */
package com.belvebex.mapyou.lib.android.ui.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class CallHistoryItemViewHolder {

	public View	theOtherSideAddressLayoutContainer;
	public TextView theOtherSideAddressTextView;
	
	public View myAddressLayoutContainer;
	public TextView myAddressTextView;
	
	public ImageView callTypeView1;
	
	public ImageView callTypeView2;

	public ImageView callTypeView3;
	
	public TextView callCountTextView;
	
	public ImageView mapIconImageView;
}

/*
 * Full-screen black dialog with no title bar, which sets the in-process screen layout as its
 * content each time it is shown.
 */
package com.belvebex.mapyou.lib.android.ui.customview;

import android.app.Dialog;
import android.content.Context;

import com.belvebex.mapyou.lib.R;

public class InProcessScreenDialog extends Dialog {

	public InProcessScreenDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public void show() {
		super.show();
		
		setContentView(R.layout.in_process_screen);
	}
}

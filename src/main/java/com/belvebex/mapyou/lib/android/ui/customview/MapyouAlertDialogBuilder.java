/*
 * Template for a yes/no alert dialog that cannot be cancelled. Subclasses supply the title, the
 * message text, whether a "Don't ask again" checkbox appears, and the callbacks for each button
 * and checkbox change. build() inflates one shared layout, fills it from those hooks and wires the
 * listeners, returning a new dialog on every call.
 */
package com.belvebex.mapyou.lib.android.ui.customview;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;

public abstract class MapyouAlertDialogBuilder {

	Context context;

	public MapyouAlertDialogBuilder(Context context) {
		this.context = context;
	}

	public AlertDialog build() {
		Builder adBuilder = new AlertDialog.Builder(context);
		// The dialog is created first and configured afterwards; the final reference lets the
		// button listeners dismiss this same dialog.
		final AlertDialog alertDialog = adBuilder.create();
		alertDialog.setTitle(getTitle());
		View view = View.inflate(context, R.layout.dialog_for_activate_getting_friends_location, null);
		TextView messageContent = (TextView) view.findViewById(R.id.dialog_message_for_getting_friends_location);
		messageContent.setText(getContent());

		// CheckBox
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		// Without the checkbox the view is set to GONE, so it takes no space and the tick and
		// untick hooks are never called.
		if (needDontAskAgainCheckbox()) {
			checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						performTickCheckbox();
					} else {
						performUntickCheckbox();
					}
				}
			});
		} else {
			checkBox.setVisibility(View.GONE);
		}

		alertDialog.setView(view);
		// Back presses cannot close the dialog, so it ends through one of the two buttons.
		alertDialog.setCancelable(false);
		alertDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed before the subclass hook runs.
				alertDialog.dismiss();
				clickPositiveButton();
			}
		});
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE, context.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
				clickNegativeButton();
			}
		});

		return alertDialog;
	}

	protected abstract String getTitle();

	protected abstract String getContent();

	/**
	 * perform when user click positive button
	 */
	protected abstract void clickPositiveButton();

	/**
	 * perform when user click negtive button
	 */
	protected abstract void clickNegativeButton();

	/**
	 * perform when user check "Don't ask again" checkbox
	 */
	protected abstract void performTickCheckbox();

	/**
	 * perform when user uncheck "Don't ask again" checkbox
	 */
	protected abstract void performUntickCheckbox();

	/**
	 * Whether the "Don't ask again" checkbox is needed
	 */
	protected abstract boolean needDontAskAgainCheckbox();

}

/*
 * Stand-in for the kbeanie image chooser's ImageChooserManager (com.kbeanie.imagechooser.api), a small
 * working replacement for picking one picture: choose asks the system's picker for an image, with the
 * chooser type as the request code (291 picks a picture), and submit copies the picked image (a content
 * or file URI) into the app's files, under imagechooser/, and hands the copy to the listener.
 */
package com.kbeanie.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {

	private final Activity activity;
	private final int type;
	private ImageChooserListener listener;

	public ImageChooserManager(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	public void setImageChooserListener(ImageChooserListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns null: a picked image has no path until submit copies it.
	 */
	public String choose() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, type);
		return null;
	}

	public void submit(int requestCode, Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			listener.onError("No image was picked");
			return;
		}
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		File directory = new File(activity.getFilesDir(), "imagechooser");
		File file = new File(directory, System.currentTimeMillis() + "." + (extension.isEmpty() ? "jpg" : extension));
		try {
			directory.mkdirs();
			InputStream in = activity.getContentResolver().openInputStream(uri);
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			listener.onError("Could not copy the picked image: " + e.getMessage());
			return;
		}
		listener.onImageChosen(new ChosenImage(file.getAbsolutePath()));
	}
}

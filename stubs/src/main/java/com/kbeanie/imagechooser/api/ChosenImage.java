/*
 * Stand-in for the kbeanie image chooser's ChosenImage (com.kbeanie.imagechooser.api): the app's own
 * copy of a picked image.
 */
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String filePathOriginal;

	ChosenImage(String filePathOriginal) {
		this.filePathOriginal = filePathOriginal;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}
}

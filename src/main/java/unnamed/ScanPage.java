/*
 * Holds only the page file and its document; rotation lives in the DocumentManager keyed by the
 * file, so two ScanPage objects for one file see the same value.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * One page of a document: its JPEG file and its rotation.
 */
public class ScanPage {
	private final DocumentManager document;
	private final File file;

	ScanPage(DocumentManager document, File file) {
		this.document = document;
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public int getRotation() {
		return document.getRotation(file);
	}

	/** Turns the page a quarter, clockwise unless anticlockwise is set. */
	public void rotate(boolean anticlockwise) {
		// Adding 270 turns back one quarter modulo 360: from 0 anticlockwise gives 270, and from
		// 270 clockwise gives 0.
		document.setRotation(file, (getRotation() + (anticlockwise ? 270 : 90)) % 360);
	}

	public void delete() {
		file.delete();
	}

	public Intent getEditIntent(Context context) {
		return new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(file), "image/jpeg");
	}

	public Intent getViewIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/jpeg");
	}
}

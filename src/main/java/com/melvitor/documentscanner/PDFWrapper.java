package com.melvitor.documentscanner;

import android.text.TextUtils;

import java.io.File;

import unnamed.ConversionException;

/**
 * Java JNI Interface for the native PDF methods
 *
 */
public class PDFWrapper {

	/**
	 * Convert JPEGs to PDFs
	 *
	 * @param jpegFiles The JPEG files
	 * @param rotations One value for each image
	 * @param pdfFile   The PDF file
	 * @throws ConversionException
	 */
	public static int jpegToPdf(File[] jpegFiles, int[] rotations,
	                            String pdfFile, int pageSize, int quality) throws ConversionException {
		// Example: a.jpg at 90 and b.jpg at 0 become "/dir/a.jpg:90:/dir/b.jpg:0".
		return convertJpegs(joinPaths(jpegFiles, rotations, ':'), pdfFile,
				pageSize, quality);
	}

	/**
	 * Join each file path with its value, all separated by the given
	 * character
	 *
	 * @return the joined string, or null if there are no files
	 */
	private static final String joinPaths(File[] files, int[] values,
	                                      char pathSeparator) {
		StringBuffer buf = new StringBuffer();
		int length = files.length;
		// With no files this returns null, so convertJpegs skips the native call. values must
		// be at least as long as files.
		if (length == 0) {
			return null;
		}
		for (int i = 0; i < length - 1; i++) {
			buf.append(files[i].getAbsolutePath()).append(pathSeparator)
					.append(values[i]).append(pathSeparator);
		}
		return buf.append(files[length - 1].getAbsolutePath())
				.append(pathSeparator).append(values[length - 1]).toString();
	}

	// Whether the native library has been loaded
	private static boolean libraryLoaded = false;

	/**
	 * Wrapper for the native conversion
	 *
	 * @throws ConversionException
	 */
	private static final int convertJpegs(String inputImages,
	                                      String pdfFile, int pageSize, int quality) throws ConversionException {
		// Empty input returns 1 without throwing. Any non-zero native result throws, so a
		// completed conversion returns 0.
		int result = 1;
		if (!TextUtils.isEmpty(inputImages)) {
			// The library is loaded once, on first use. A failed load is mapped to
			// ConversionException(4096).
			if (!libraryLoaded) {
				try {
					System.loadLibrary("pwnwrapper");
					libraryLoaded = true;
				} catch (ExceptionInInitializerError | UnsatisfiedLinkError e) {
					throw new ConversionException(4096);
				}
			}
			result = nativeJpegToPdf(inputImages, pdfFile, pageSize,
					quality);
			if (result != 0)
				throw new ConversionException(result);
		}
		return result;
	}

	private static final native int nativeJpegToPdf(String inputImages,
	                                                String pdfFile, int pageSize, int quality);
}

/*
 * Builds throwable messages about a file: "message: file" when given a text, or the path alone
 * when given a cause; a null file prints as "null".
 */
package unnamed;

import java.io.File;

/**
 * An error about a file (or none), with a message or a cause, for ScannerUtils.reportError.
 */
public class ErrorReport extends Throwable {
	public ErrorReport(File file, String message) {
		super(message + ": " + file);
	}

	public ErrorReport(File file, Throwable cause) {
		super(String.valueOf(file), cause);
	}
}

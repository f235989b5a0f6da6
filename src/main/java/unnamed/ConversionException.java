/*
 * Carries the integer error code of a failed PDF conversion, both in a public field and in the
 * message.
 */
package unnamed;

/**
 * The PDF conversion failed with the native error code.
 */
public class ConversionException extends Exception {
	public final int code;

	public ConversionException(int code) {
		super("PDF conversion failed with error " + code);
		this.code = code;
	}
}

/*
 * Builds an ACTION_SEND intent of type message/rfc822, which mail apps handle, with a single
 * recipient, a subject and a body text.
 */
package unnamed;

import android.content.Intent;

/**
 * E-mails that another app sends.
 */
public class EmailIntents {
	public static Intent compose(String to, String subject, String body) {
		return new Intent(Intent.ACTION_SEND).setType("message/rfc822")
				.putExtra(Intent.EXTRA_EMAIL, new String[] { to })
				.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body);
	}
}

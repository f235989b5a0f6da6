/*
 * Holds the server URL with a token and a secret, and sends one file per upload call as a streamed
 * POST body. The bearer token goes in a header, and the OCR flag and the file name go in the query
 * string. The HTTP status is returned for the caller to interpret.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Signed-in client of the upload server: holds the token and secret and uploads files.
 */
public class AuthClient {
	public final String token, secret;

	private final String url;

	AuthClient(String url, String token, String secret) {
		this.url = url;
		this.token = token;
		this.secret = secret;
	}

	/** Sends the PDF under its file name and returns the HTTP status (401 or 403: refused). */
	public int upload(File file, boolean ocr) throws IOException {
		// The name is URL-encoded so that spaces or ampersands cannot break the query; for "scan
		// 1.pdf" the query ends name=scan+1.pdf.
		HttpURLConnection c = (HttpURLConnection) new URL(url + "/upload?ocr=" + ocr + "&name="
				+ URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
		c.setDoOutput(true);
		// Fixed-length mode streams the body without buffering the whole file, so the length must
		// match the bytes that are copied.
		c.setFixedLengthStreamingMode(file.length());
		c.setRequestProperty("Authorization", "Bearer " + token);
		InputStream in = new FileInputStream(file);
		try {
			ScannerUtils.copy(in, c.getOutputStream());
		} finally {
			in.close();
		}
		return c.getResponseCode();
	}
}

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the real upload server, which is outside the project. GET /signin is a plain
 * sign-in page whose link hands back a verification: /verified?code=CODE. POST /token with the
 * code answers "token secret". POST /upload?ocr=FLAG&name=NAME with "Authorization: Bearer token"
 * and the PDF keeps DIR/NAME and adds "NAME ocr=FLAG" to DIR/index.txt; other tokens get 401.
 * Start: java stubs/UploadServer.java PORT DIR
 */
public class UploadServer {
	static final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());
	static final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	static Path dir;

	public static void main(String[] args) throws IOException {
		dir = Files.createDirectories(Paths.get(args[1]));
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", UploadServer::handle);
		server.start();
		System.out.println("Upload stub on http://localhost:" + args[0] + ", files in " + dir);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), reply = "", id = UUID.randomUUID().toString();
		int status = 200;
		if (path.equals("/signin")) {
			codes.add(id);
			reply = "<html><body><p>Stand-in sign-in</p><a href=\"/verified?code=" + id
					+ "\">Sign in</a></body></html>";
		} else if (path.equals("/token")) {
			if (codes.remove(new String(ex.getRequestBody().readAllBytes(), "UTF-8"))) {
				tokens.add(id);
				reply = id + " " + UUID.randomUUID();
			} else {
				status = 403;
			}
		} else if (path.equals("/upload")) {
			String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
			// The app sends ocr first, then name
			String[] query = ex.getRequestURI().getRawQuery().split("&name=");
			String name = Paths.get(URLDecoder.decode(query[1], "UTF-8")).getFileName().toString();
			if (!tokens.contains(auth.substring(auth.indexOf(' ') + 1))) {
				status = 401;
			} else {
				Files.copy(ex.getRequestBody(), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
				Files.write(dir.resolve("index.txt"), (name + " " + query[0] + "\n").getBytes("UTF-8"),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			}
		} else {
			status = 404;
		}
		byte[] body = reply.getBytes("UTF-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}

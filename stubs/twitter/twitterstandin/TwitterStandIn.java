// Stand-in for Twitter's API, which can't be reached here: a small server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver) for tests. It answers OAuth 1.0a's request_token, authorize (a redirect to
// the callback with a verifier) and access_token, and statuses/update; it issues its own tokens,
// refuses tokens it did not issue, and keeps each status posted. Signatures are not checked.
package twitterstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes every request through one handler that merges OAuth values from the Authorization header,
 * query and body, then moves a token from request token to verifier to access token, keeping
 * posted statuses in order in the public list.
 */
public class TwitterStandIn {
	public final List<String> statuses = new CopyOnWriteArrayList<>();
	private final Map<String, String> callbacks = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public TwitterStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The server's address, such as http://127.0.0.1:port/ */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// OAuth values come in the Authorization header, other parameters in the query or body.
		Map<String, String> oauth = authorization(ex.getRequestHeaders().getFirst("Authorization"));
		oauth.putAll(form(ex.getRequestURI().getRawQuery()));
		oauth.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String token = oauth.getOrDefault("oauth_token", "");
		if (path.endsWith("oauth/request_token") && oauth.containsKey("oauth_callback")) {
			String requestToken = newToken();
			callbacks.put(requestToken, oauth.get("oauth_callback"));
			reply(ex, 200, "oauth_token=" + requestToken + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
		} else if (path.endsWith("oauth/authorize") && callbacks.containsKey(token)) {
			String verifier = newToken();
			verifiers.put(token, verifier);
			ex.getResponseHeaders().set("Location", callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			reply(ex, 302, "");
		} else if (path.endsWith("oauth/access_token") && verifiers.containsKey(token)
				&& verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
			verifiers.remove(token);
			callbacks.remove(token);
			String accessToken = "1-" + newToken();
			accessTokens.add(accessToken);
			reply(ex, 200, "oauth_token=" + accessToken + "&oauth_token_secret=" + newToken() + "&user_id=1&screen_name=user");
		} else if (path.endsWith("statuses/update.json") && accessTokens.contains(token)) {
			statuses.add(oauth.get("status"));
			// Twitter echoes the posted text; this reply always gives empty text and an id equal
			// to the number of statuses kept.
			reply(ex, 200, "{\"id\":" + statuses.size() + ",\"text\":\"\",\"user\":{\"id\":1,\"screen_name\":\"user\"}}");
		} else {
			// Any unmatched request, even an unknown path, gets this 401.
			reply(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		}
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static Map<String, String> authorization(String header) {
		Map<String, String> values = new HashMap<>();
		if (header != null) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				values.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static Map<String, String> form(String body) {
		Map<String, String> values = new HashMap<>();
		if (body != null) {
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
				}
			}
		}
		return values;
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}

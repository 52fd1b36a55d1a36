/*
 * Stand-in for the game platform's server (a remote service, not in this repository): a plain JDK
 * HTTP server on this machine, at the port of the app's setting R.string.cytalor_server. It answers
 * the endpoints UrlManager names in the reply shapes the SDK's tasks read, and records each request.
 */
package platformserver;

import com.bsss.gemshooterapken.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

public class PlatformServer {
	public static class Request {
		public final String path;
		public final Map<String, String> params;

		Request(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}
	}

	public static volatile boolean refuseLogin;
	public static volatile boolean refusePayment;
	public static volatile boolean refuseNav;
	public static volatile String payType = "0";
	public static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	static final String NAV = "{\"version_code\":\"2\",\"font_color\":\"#FFFFFF\",\"navigation_bg\":{\"pic_url\":\"/img/nav_bg.png\"},\"navigation_icon\":{\"pic_url\":\"/img/nav_icon.png\"},"
			+ "\"navigation\":[{\"name\":\"Home\",\"position\":0,\"image_url\":\"/img/home.png\",\"type\":\"0\",\"web_url\":\"/web/home\"},"
			+ "{\"name\":\"Forum\",\"position\":1,\"image_url\":\"/img/forum.png\",\"type\":\"2\",\"web_url\":\"/web/forum\"},"
			+ "{\"name\":\"News\",\"position\":2,\"image_url\":\"/img/news.png\",\"type\":\"0\",\"web_url\":\"/web/news\",\"dialog\":{\"title\":\"News\",\"message\":\"Read the news?\",\"button\":[{\"button_title\":\"Open\",\"button_url\":\"/web/news\",\"type\":\"0\"},{\"button_title\":\"Later\",\"button_url\":\"\",\"type\":\"0\"}]}},"
			+ "{\"name\":\"Logout\",\"position\":3,\"image_url\":\"/img/logout.png\",\"type\":\"1\",\"web_url\":\"\"}]}";
	static final String FRAME = "{\"back\":\"/img/back.png\",\"title\":\"Cytalor\",\"icon\":\"/img/title.png\",\"bg\":\"/img/title_bg.png\",\"font_color\":\"#FFFFFF\"}";

	private static HttpServer server;
	private static int orderCounter;
	private static final Set<String> issued = new HashSet<String>();
	private static final Set<String> paid = new HashSet<String>();

	/** Starts the server once, at the port of R.string.cytalor_server. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.cytalor_server));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		server.createContext("/", PlatformServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static synchronized void reset() {
		refuseLogin = false;
		refusePayment = false;
		refuseNav = false;
		payType = "0";
		requests.clear();
		issued.clear();
		paid.clear();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), params);
			parse(new String(readAll(ex.getRequestBody()), "UTF-8"), params);
			requests.add(new Request(path, params));
			if (path.startsWith("/sdk/")) {
				json(ex, sdk(path.substring(5), params));
			} else if (path.startsWith("/img/")) {
				if (path.endsWith(".png")) {
					send(ex, 200, "image/png", png(path));
				} else {
					send(ex, 404, "text/plain", "not found".getBytes());
				}
			} else if (path.startsWith("/web/")) {
				html(ex, "<p>" + path + "</p>");
			} else if (path.equals("/pay/3rd")) {
				html(ex, "<a id=\"pay\" href=\"/pay/3rd/done?product_id=" + params.get("product_id")
						+ "&price=0.99&currency=USD&status=success\">Pay 0.99 USD</a>");
			} else if (path.equals("/pay/3rd/done")) {
				html(ex, "<p>paid</p>");
			} else {
				send(ex, 404, "text/plain", "not found".getBytes());
			}
		} finally {
			ex.close();
		}
	}

	private static synchronized String sdk(String name, Map<String, String> p) {
		if (name.equals("login")) {
			if (refuseLogin) {
				return "{\"status\":403,\"messages\":\"login refused\"}";
			}
			String uid = String.valueOf(100000 + (String.valueOf(p.get("device_id")).hashCode() & 0xfffff));
			return ok("{\"uid\":\"" + uid + "\",\"token\":\"" + UUID.randomUUID() + "\",\"type\":1}");
		} else if (name.equals("language")) {
			return ok("{\"pay\":{\"purchase_succeed\":\"Purchase Succeed!\",\"purchase_failed\":\"Purchase Failed!\"}}");
		} else if (name.equals("paytype")) {
			return ok("{\"use_3rd\":\"" + payType + "\"}");
		} else if (name.equals("nav") && refuseNav) {
			return "{\"status\":403,\"messages\":\"nav refused\"}";
		} else if (name.equals("nav")) {
			return ok("{\"navigation\":" + NAV + ",\"frame\":" + FRAME + "}");
		} else if (name.equals("order")) {
			String id = "GPA." + (++orderCounter);
			issued.add(id);
			return ok("{\"orderId\":\"" + id + "\"}");
		} else if (name.equals("payment")) {
			String id = p.get("order_id");
			if (!refusePayment && issued.contains(id) && !paid.contains(id)) {
				paid.add(id);
				Matcher m = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"").matcher(String.valueOf(p.get("PurchaseInfo")));
				String product = m.find() ? m.group(1) : "";
				return ok("{\"price\":\"0.99\",\"price_currency_code\":\"USD\",\"desc\":\"" + product + " pack\"}");
			} else if (!refusePayment && paid.contains(id)) {
				return "{\"status\":201,\"messages\":\"already paid\"}";
			}
			return "{\"status\":400,\"messages\":\"payment refused\"}";
		}
		return "{\"status\":404,\"messages\":\"unknown\"}";
	}

	private static String ok(String data) {
		return "{\"status\":200,\"data\":" + data + "}";
	}

	private static void parse(String query, Map<String, String> into) throws IOException {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++) {
			img.setRGB(i % 8, i / 8, path.hashCode() & 0xffffff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int n;
		while ((n = is.read(b)) != -1) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json", body.getBytes("UTF-8"));
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}

// Stands in for the app's backend server (every url_* string, images under url_server), the video-info
// host and the phone call-back host: a JDK HttpServer on 127.0.0.1:18080 answering from the Store.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * start() runs one server per JVM (later calls do nothing), reset() reseeds the state, state()
 * gives the live tables for tests to inspect or change (synchronize on it when the app may be
 * talking to the server). POST /api/NAME calls Api.NAME(Req) (one that returns a String answers an
 * HTML page); other GETs serve images.
 */
public final class StubServer {
	public static final int PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	private static HttpServer server;
	private static volatile Store store;

	private StubServer() {
	}

	public static synchronized void start() {
		if (server != null) return;
		if (store == null) store = Store.seed();
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		} catch (IOException e) {
			throw new IllegalStateException("port " + PORT + " is taken", e);
		}
		server.createContext("/", StubServer::serve);
		server.start();
	}

	/** Takes the server off the network (the phone is offline) until start. */
	public static synchronized void stop() {
		server.stop(0);
		server = null;
	}

	public static synchronized void reset() {
		store = Store.seed();
	}

	public static Store state() {
		if (store == null) reset();
		return store;
	}

	/** One request: its path and its parameters from the query string, a form body or a multipart body. */
	public static final class Req {
		public final String method, path;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final List<Part> files = new ArrayList<>();

		Req(String method, String path) {
			this.method = method;
			this.path = path;
		}

		/** The parameter's value, "" when absent. */
		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}
	}

	public static final class Part {
		public final String name, fileName;
		public final byte[] data;

		Part(String name, String fileName, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceFirst("^.*/https?:/+[^/]+", "");
			Req q = new Req(ex.getRequestMethod(), path);
			form(q, ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/")) multipart(q, body, type);
			else if (body.length > 0) form(q, new String(body, StandardCharsets.UTF_8));
			String name = path.equals("/v2/videos/show_basic.json") ? "videoInfo"
					: path.equals("/api/expert/callback2.json") ? "callback"
					: path.startsWith("/api/") ? path.substring(5) : null;
			if (name == null) {
				image(ex, path.substring(1));
				return;
			}
			Method m;
			try {
				m = Api.class.getDeclaredMethod(name, Req.class);
			} catch (NoSuchMethodException e) {
				send(ex, 404, "application/json; charset=UTF-8", json(Api.fail("no such api: " + name)).getBytes(StandardCharsets.UTF_8));
				return;
			}
			Object out;
			Store s = state();
			synchronized (s) {
				out = m.invoke(new Api(s), q);
			}
			if (out instanceof String) send(ex, 200, "text/html; charset=UTF-8", ((String) out).getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "application/json; charset=UTF-8", json(out).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			Throwable c = t instanceof InvocationTargetException ? t.getCause() : t;
			c.printStackTrace();
			send(ex, 500, "application/json; charset=UTF-8", json(Api.fail("server error: " + c)).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		send(ex, status, type, b, b.length == 0 ? -1 : b.length);
	}

	/** length 0 sends no Content-Length: the body goes out chunked. */
	private static void send(HttpExchange ex, int status, String type, byte[] b, long length) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	private static void image(HttpExchange ex, String path) throws IOException {
		byte[] b;
		synchronized (state()) {
			b = state().files.get(path);
		}
		// a placeholder is drawn as it is asked for and streamed without a length, as an image server does
		boolean drawn = b == null && (path.startsWith("img/") || path.startsWith("upload/"));
		if (drawn) b = Png.forName(path);
		boolean video = path.startsWith("video/");
		synchronized (state()) {
			// a video's address: a placeholder MP4 holding only its file-type box
			if (b == null && video && state().first("video", "videoLink", path.substring(6)) != null) b = "\0\0\0\u0010ftypisom\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);
		}
		if (b == null) send(ex, 404, "text/plain", new byte[0]);
		else send(ex, 200, video ? "video/mp4" : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", b, drawn ? 0 : b.length);
	}

	private static void form(Req q, String s) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
			q.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void multipart(Req q, byte[] b, String type) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!bm.find()) return;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
			start += 2;
			int next = indexOf(b, delim, start);
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) break;
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
			String name = attr(head, "name"), fileName = attr(head, "filename");
			if (fileName == null) q.params.put(name, new String(data, StandardCharsets.UTF_8));
			else q.files.add(new Part(name, fileName, data));
			pos = next;
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] b, byte[] d, int from) {
		outer:
		for (int i = from; i <= b.length - d.length; i++) {
			for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** JSON text of maps, collections and scalars; every scalar is written as a string. */
	public static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	private static void json(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				str(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object e : (Collection<?>) o) {
				sb.append(sep);
				json(sb, e);
				sep = ",";
			}
			sb.append(']');
		} else {
			str(sb, o == null ? "" : String.valueOf(o));
		}
	}

	private static void str(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		sb.append('"');
	}

	/** Placeholder PNGs, drawn by hand (no AWT): the name decides the picture. */
	static final class Png {
		static final int SIZE = 90, CELLS = 3;

		/**
		 * "..._grey.png": a grey 3x3 puzzle; "..._col.png": the coloured puzzle; "..._piece{k}.png": only
		 * cell k coloured, the rest transparent; anything else: one colour worked out from the name.
		 */
		static byte[] forName(String path) {
			int[] px = new int[SIZE * SIZE];
			Matcher piece = Pattern.compile("_piece(\\d+)\\.png$").matcher(path);
			boolean grey = path.endsWith("_grey.png"), col = path.endsWith("_col.png");
			int only = piece.find() ? Integer.parseInt(piece.group(1)) : -1;
			int solid = 0xFF000000 | (path.hashCode() & 0xFFFFFF);
			for (int y = 0; y < SIZE; y++) {
				for (int x = 0; x < SIZE; x++) {
					int cell = (y * CELLS / SIZE) * CELLS + x * CELLS / SIZE;
					int c = 0xFF000000 | (cell * 0x1C3F67 + 0x40A0E0) & 0xFFFFFF;
					if (grey) px[y * SIZE + x] = 0xFF000000 | 0x010101 * (0x90 + cell * 8);
					else if (col) px[y * SIZE + x] = c;
					else if (only >= 0) px[y * SIZE + x] = cell == only ? c : 0;
					else px[y * SIZE + x] = solid;
				}
			}
			return encode(SIZE, SIZE, px);
		}

		static byte[] encode(int w, int h, int[] argb) {
			try {
				ByteArrayOutputStream raw = new ByteArrayOutputStream();
				try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
					for (int y = 0; y < h; y++) {
						z.write(0);
						for (int x = 0; x < w; x++) {
							int c = argb[y * w + x];
							z.write(c >> 16);
							z.write(c >> 8);
							z.write(c);
							z.write(c >>> 24);
						}
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
				byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 6, 0, 0, 0};
				chunk(out, "IHDR", ihdr);
				chunk(out, "IDAT", raw.toByteArray());
				chunk(out, "IEND", new byte[0]);
				return out.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
			byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
			int n = data.length;
			out.write(new byte[] {(byte) (n >>> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
			out.write(t);
			out.write(data);
			CRC32 crc = new CRC32();
			crc.update(t);
			crc.update(data);
			long c = crc.getValue();
			out.write(new byte[] {(byte) (c >>> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
		}
	}
}

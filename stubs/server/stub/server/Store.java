// Stands in for the backend's database: in-memory tables of string records, seeded from seed.tsv.
package stub.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every table is a list of records (field name to string value), each with a unique "id".
 * Seed lines read: table TAB field=value TAB field=value ...; "#" starts a comment; in values
 * "@d" is today's date, "@d-N" the date N days ago, "@m" this month (yyyy-MM), "@m-N" N months ago.
 */
public class Store {
	public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
	/** Uploaded files by path under url_server (e.g. "upload/a1_0.png"). */
	public final Map<String, byte[]> files = new HashMap<>();
	/** The user who last logged in; GET endpoints that carry no uid fall back to it. */
	public String lastUid = "";
	private final Map<String, Integer> nextId = new HashMap<>();
	private static final Pattern TOKEN = Pattern.compile("@([dm])(?:-(\\d+))?");

	public static Store seed() {
		Store s = new Store();
		try (InputStream in = open()) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#")) continue;
				String[] cells = line.split("\t");
				Map<String, String> rec = new LinkedHashMap<>();
				for (int i = 1; i < cells.length; i++) {
					int eq = cells[i].indexOf('=');
					rec.put(cells[i].substring(0, eq), expand(cells[i].substring(eq + 1)));
				}
				s.put(cells[0], rec);
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the server stand-in's seed.tsv", e);
		}
		return s;
	}

	private static InputStream open() throws Exception {
		InputStream in = Store.class.getResourceAsStream("seed.tsv");
		if (in != null) return in;
		File f = new File(System.getProperty("user.dir"), "stubs/server/stub/server/seed.tsv");
		return Files.newInputStream(f.toPath());
	}

	private static String expand(String v) {
		Matcher m = TOKEN.matcher(v);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
			String r = "d".equals(m.group(1)) ? LocalDate.now().minusDays(n).toString() : YearMonth.now().minusMonths(n).toString();
			m.appendReplacement(sb, r);
		}
		m.appendTail(sb);
		return sb.toString().replace("\\n", "\n");
	}

	public List<Map<String, String>> all(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	/** The record of that table with that id, or null. */
	public Map<String, String> get(String table, String id) {
		return id == null || id.isEmpty() ? null : first(table, "id", id);
	}

	public Map<String, String> first(String table, String... kv) {
		List<Map<String, String>> l = where(table, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Records whose fields equal the given field/value pairs, in table order. */
	public List<Map<String, String>> where(String table, String... kv) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> r : all(table)) {
			boolean ok = true;
			for (int i = 0; i < kv.length && ok; i += 2) ok = kv[i + 1].equals(r.getOrDefault(kv[i], ""));
			if (ok) out.add(r);
		}
		return out;
	}

	/** Adds a record made of field/value pairs; it gets the next id. */
	public Map<String, String> add(String table, String... kv) {
		Map<String, String> rec = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) rec.put(kv[i], kv[i + 1]);
		return put(table, rec);
	}

	private Map<String, String> put(String table, Map<String, String> rec) {
		int next = nextId.getOrDefault(table, 1);
		if (rec.get("id") == null) rec.put("id", String.valueOf(next));
		nextId.put(table, Math.max(next, Integer.parseInt(rec.get("id")) + 1));
		all(table).add(rec);
		return rec;
	}

	public boolean remove(String table, String id) {
		return all(table).removeIf(r -> r.get("id").equals(id));
	}

	public String conf(String key) {
		return all("conf").get(0).getOrDefault(key, "");
	}
}

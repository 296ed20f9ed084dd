/*
 * ServiceStub: a stand-in for the media-sharing service's four servers, for development and tests only.
 * Plain HTTP/1.1 over raw keep-alive sockets, just as the MIDlet's HttpClient writes and reads it:
 *   127.0.0.1:443 (TLS, self-signed key made by keytool at start): auth.example - register, reset, login;
 *   127.0.0.1:80, by Host header: messages.example (token, /smms, chunk uploads), backend.example (channels,
 *   messages, thumbnails, Range downloads, channel posts), version.example (answers 200 only with --version).
 *   On port 80 the Basic authorization must carry the hash of the last login: a password there gets 401.
 * Data folder, read at start: users.txt ("username password phone firstname lastname" lines) and
 *   channels/<n>-<Title>/<m>-<message title>/ with content.txt and attachment files; an optional meta.txt in a
 *   channel or message folder has "created=" and "creator=" lines. Registrations, logins and posts stay in memory;
 *   uploaded attachments are also written to <received>/<messageId>/<filename>.
 * Run:   java stubs/server/ServiceStub.java stubs/data [--version v0.4.0] [--received DIR]
 * Tests: ServiceStub s = ServiceStub.start(dataDir, newerVersionOrNull, receivedDir); ... s.stop();
 * The client finds it through -Djdk.net.hosts.file=stubs/hosts.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.Files;
import java.security.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

public class ServiceStub {
	static final Charset UTF = StandardCharsets.UTF_8, ISO = StandardCharsets.ISO_8859_1;
	static final String REALM = "auth.example", DATE = "2026-01-01 10:00";
	static final SecureRandom RND = new SecureRandom();
	static final Pattern TAG = Pattern.compile("<(\\w+)>([^<]*)</\\1>"), ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	static SSLContext ssl; // one self-signed key per JVM, never written to the repository

	final File received;
	final String newer;
	final Map<String, String[]> users = new ConcurrentHashMap<>();    // name -> password, phone, first, last
	final Map<String, String[]> sessions = new ConcurrentHashMap<>(); // name -> hash, token of the last login
	final Set<String> nonces = ConcurrentHashMap.newKeySet();
	final List<Channel> channels = new ArrayList<>();
	final Map<String, Msg> msgs = new ConcurrentHashMap<>();         // id -> message (channel and /smms)
	final Set<Socket> open = ConcurrentHashMap.newKeySet();
	ServerSocket plain, tls;

	static class Channel { int k; String title, created; final List<Msg> msgs = new CopyOnWriteArrayList<>(); }

	static class Msg {
		String id, base, title, content = "", creator, created;
		Channel ch;
		int downloaded;
		final List<Att> atts = new ArrayList<>();
		boolean complete() { return atts.stream().allMatch(a -> a.file != null); }
	}

	static class Att {
		String name, href;
		long size;
		int chunkSize, chunks, clientId;
		File file; // set once all its bytes are here
		final List<byte[]> parts = new ArrayList<>();
	}

	static class Req {
		String method, target, path, host;
		final Map<String, String> h = new HashMap<>(), q = new HashMap<>();
		byte[] body = new byte[0];
	}

	static class Resp {
		final int code; final byte[] body; String extra = ""; // extra: more header lines, each ending in CRLF
		Resp(int code, byte[] body) { this.code = code; this.body = body; }
		Resp(int code, String text) { this(code, text.getBytes(UTF)); }
	}

	static Resp unauthorized() { return new Resp(401, "401 Unauthorized"); }

	static Resp xml(String s) { return new Resp(200, s); }

	ServiceStub(File received, String newer) { this.received = received; this.newer = newer; }

	public static ServiceStub start(File dataDir, String newerVersion, File receivedDir) throws IOException {
		System.setProperty("java.awt.headless", "true");
		ServiceStub s = new ServiceStub(receivedDir, newerVersion);
		s.load(dataDir);
		try {
			s.plain = bind(new ServerSocket(), 80);
			s.tls = bind(sslContext().getServerSocketFactory().createServerSocket(), 443);
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		s.acceptLoop(s.plain, false);
		s.acceptLoop(s.tls, true);
		return s;
	}

	static ServerSocket bind(ServerSocket ss, int port) throws IOException {
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress("127.0.0.1", port));
		return ss;
	}

	/** Closes the server sockets and every open connection. */
	public void stop() {
		for (Closeable c : new Closeable[] {plain, tls}) close(c);
		open.forEach(ServiceStub::close);
		open.clear();
	}

	/** Forgets every login hash/token, so the messages server answers 401 until the client logs in again. */
	public void forgetSessions() { sessions.clear(); }

	static void close(Closeable c) { try { if (c != null) c.close(); } catch (IOException e) { } }

	static synchronized SSLContext sslContext() throws IOException {
		if (ssl != null) return ssl;
		File dir = Files.createTempDirectory("stub-tls").toFile(), ks = new File(dir, "stub.p12");
		char[] pw = "changeit".toCharArray();
		try {
			if (new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias",
					"stub", "-dname", "CN=auth.example", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore store = KeyStore.getInstance(ks, pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pw);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			return ssl = c;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		} finally { // the key is kept in memory only
			ks.delete();
			dir.delete();
		}
	}

	void acceptLoop(ServerSocket ss, boolean secure) {
		daemon(() -> {
			while (!ss.isClosed()) try {
				Socket s = ss.accept();
				open.add(s);
				daemon(() -> connection(s, secure));
			} catch (IOException e) { }
		});
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** Serves requests on one connection until EOF: chunk uploads and the digest answer reuse the connection. */
	void connection(Socket s, boolean secure) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			for (Req r; (r = read(in)) != null; ) {
				Resp p;
				try {
					p = !secure && basicUser(r, false) != null ? new Resp(401, "Password sent in the clear")
							: secure ? auth(r) : r.host.equals("messages.example") ? messages(r) : r.host.equals("backend.example")
							? backend(r) : r.host.equals("version.example") ? version(r) : new Resp(404, "Unknown host");
				} catch (Exception e) {
					e.printStackTrace();
					p = new Resp(500, "Server error: " + e);
				}
				System.out.println((secure ? "auth.example" : r.host) + " " + r.method + " " + r.target + " -> " + p.code
						+ " (" + p.body.length + " bytes)");
				StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(p.code).append(' ').append(reason(p.code))
						.append("\r\nContent-Length: ").append(p.body.length).append("\r\n");
				out.write(sb.append(p.extra).append("\r\n").toString().getBytes(ISO));
				out.write(p.body);
				out.flush();
			}
		} catch (IOException e) {
		} finally {
			open.remove(s);
		}
	}

	static String reason(int code) {
		return switch (code) {
			case 200 -> "OK"; case 201 -> "Created"; case 206 -> "Partial Content"; case 400 -> "Bad Request";
			case 401 -> "Unauthorized"; case 404 -> "Not Found"; case 416 -> "Range Not Satisfiable"; default -> "Error";
		};
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
		return c == -1 && b.size() == 0 ? null : b.toString(ISO);
	}

	static Req read(InputStream in) throws IOException {
		String l;
		do if ((l = line(in)) == null) return null; while (l.isEmpty()); // HttpClient may send a stray CRLF
		Req r = new Req();
		String[] p = l.split(" ");
		if (p.length < 2) throw new IOException("Bad request line " + l);
		r.method = p[0];
		r.target = p[1];
		int qi = r.target.indexOf('?');
		r.path = qi < 0 ? r.target : r.target.substring(0, qi);
		if (qi >= 0) for (String kv : r.target.substring(qi + 1).split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) r.q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), UTF));
		}
		while ((l = line(in)) != null && !l.isEmpty()) {
			int c = l.indexOf(':');
			if (c > 0) r.h.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
		}
		r.host = r.h.getOrDefault("host", "").replaceFirst(":.*", "");
		if (r.h.containsKey("content-length")) {
			int n = Integer.parseInt(r.h.get("content-length"));
			if ((r.body = in.readNBytes(n)).length < n) throw new EOFException();
		}
		return r;
	}

	/** Parts of a multipart/form-data body by name, split by the boundary of its Content-Type header. */
	static Map<String, byte[]> multipart(Req r) {
		Map<String, byte[]> out = new HashMap<>();
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(r.h.getOrDefault("content-type", ""));
		if (!bm.find()) return out;
		String b = new String(r.body, ISO), d = "--" + bm.group(1).trim(); // ISO-8859-1 keeps every byte as one char
		for (int p = b.indexOf(d), he; p >= 0 && !b.startsWith("--", p + d.length()) && (he = b.indexOf("\r\n\r\n", p)) > 0; ) {
			int next = b.indexOf("\r\n" + d, he);
			Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(b.substring(p, he));
			if (m.find()) out.put(m.group(1), b.substring(he + 4, next < 0 ? b.length() : next).getBytes(ISO));
			p = next < 0 ? -1 : next + 2;
		}
		return out;
	}

	static String part(Map<String, byte[]> parts, String name) {
		return parts.containsKey(name) ? new String(parts.get(name), UTF).trim() : "";
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RND.nextBytes(b);
		return HexFormat.of().formatHex(b);
	}

	static String md5(byte[] b) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) { return md5(s.getBytes(UTF)); }

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static String at(String name, Object value) { return " " + name + "=\"" + esc(String.valueOf(value)) + "\""; }

	static String bool(boolean b) { return b ? "True" : "False"; }

	static String unesc(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static Map<String, String> find(Pattern p, String s) {
		Map<String, String> f = new HashMap<>();
		for (Matcher m = p.matcher(s); m.find(); ) f.put(m.group(1), unesc(m.group(2)));
		return f;
	}

	static int num(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
	}

	static String[] basic(Req r) {
		String a = r.h.getOrDefault("authorization", "");
		if (!a.startsWith("Basic ")) return null;
		try {
			String d = new String(Base64.getDecoder().decode(a.substring(6).trim()), UTF);
			return d.contains(":") ? d.split(":", 2) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The user of a Basic Authorization whose secret is the password, or with hash the last login's hash. */
	String basicUser(Req r, boolean hash) {
		String[] up = basic(r), acc = up == null ? null : users.get(up[0]), s = up == null ? null : sessions.get(up[0]);
		return !hash && acc != null && acc[0].equals(up[1]) || hash && s != null && s[0].equals(up[1]) ? up[0] : null;
	}

	// ---- data folder ----

	void load(File data) throws IOException {
		File uf = new File(data, "users.txt");
		if (uf.isFile()) for (String l : Files.readAllLines(uf.toPath(), UTF)) {
			String[] p = l.trim().split("\\s+");
			if (p.length >= 5 && !p[0].startsWith("#")) users.put(p[0], new String[] {p[1], p[2], p[3], p[4]});
		}
		for (File cd : sorted(new File(data, "channels"))) {
			if (!cd.isDirectory()) continue;
			Channel c = new Channel();
			c.k = prefix(cd.getName(), channels.size() + 1);
			c.title = cd.getName().replaceFirst("^\\d+-", "");
			c.created = meta(cd).getOrDefault("created", DATE);
			channels.add(c);
			for (File md : sorted(cd)) {
				if (!md.isDirectory()) continue;
				Map<String, String> meta = meta(md);
				Msg m = msg(c, md5(cd.getName() + "/" + md.getName()), md.getName().replaceFirst("^\\d+-", ""), // id stable across restarts
						meta.getOrDefault("creator", "demo"), meta.getOrDefault("created", c.created));
				File ct = new File(md, "content.txt");
				if (ct.isFile()) m.content = Files.readString(ct.toPath(), UTF).trim();
				for (File f : sorted(md))
					if (f.isFile() && !f.getName().equals("content.txt") && !f.getName().equals("meta.txt"))
						newAtt(m, f.getName(), f.length(), m.atts.size()).file = f;
				c.msgs.add(m);
				msgs.put(m.id, m);
			}
		}
		System.out.println("ServiceStub: " + users.size() + " users, " + channels.size() + " channels, " + msgs.size()
				+ " messages from " + data);
	}

	static List<File> sorted(File dir) {
		File[] fs = dir.listFiles(f -> !f.getName().startsWith("."));
		List<File> l = new ArrayList<>(Arrays.asList(fs == null ? new File[0] : fs));
		l.sort(Comparator.comparingInt((File f) -> prefix(f.getName(), Integer.MAX_VALUE)).thenComparing(File::getName));
		return l;
	}

	static int prefix(String name, int dflt) { return num(name.replaceFirst("-.*", ""), dflt); }

	static Map<String, String> meta(File dir) throws IOException {
		Map<String, String> m = new HashMap<>();
		File f = new File(dir, "meta.txt");
		if (f.isFile()) for (String l : Files.readAllLines(f.toPath(), UTF))
			if (l.indexOf('=') > 0) m.put(l.substring(0, l.indexOf('=')).trim(), l.substring(l.indexOf('=') + 1).trim());
		return m;
	}

	static Msg msg(Channel c, String id, String title, String creator, String created) {
		Msg m = new Msg();
		m.id = id;
		m.ch = c;
		m.base = (c == null ? "/smms/" : "/channels/" + c.k + "/messages/") + id;
		m.title = title;
		m.creator = creator;
		m.created = created;
		return m;
	}

	static Att newAtt(Msg m, String name, long size, int clientId) {
		Att a = new Att();
		a.name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (a.name.isEmpty() || a.name.startsWith(".")) a.name = "file" + a.name;
		a.size = size;
		a.clientId = clientId;
		// the client needs a '.' after the last '/' of an attachment href, and saves a download under
		// the name before it: <message id>-<index>, so that no two downloads share a file
		a.href = m.base + "/" + m.base.substring(m.base.length() - 32) + "-" + m.atts.size()
				+ (a.name.contains(".") ? a.name.substring(a.name.lastIndexOf('.')) : ".dat");
		m.atts.add(a);
		return a;
	}

	// ---- auth.example:443 ----

	Resp auth(Req r) {
		if (r.path.startsWith("/register")) {
			Map<String, String> f = find(TAG, part(multipart(r), "xml"));
			String u = f.getOrDefault("username", ""), phone = f.getOrDefault("phonenumber", "");
			if (!phone.startsWith("+")) return new Resp(400, "Phone number must be in international format, e.g. +358401234567");
			if (!u.matches("[A-Za-z0-9_.-]+")) return new Resp(400, "Username contains unsupported characters");
			if (f.getOrDefault("password", "").isEmpty()) return new Resp(400, "Password missing");
			if (users.putIfAbsent(u, new String[] {f.get("password"), phone, f.getOrDefault("firstname", ""),
					f.getOrDefault("lastname", "")}) != null) return new Resp(400, "Username taken");
			return new Resp(201, "Created user " + u);
		}
		if (r.path.startsWith("/reset")) {
			Map<String, String> f = find(TAG, part(multipart(r), "xml"));
			String[] acc = users.get(f.getOrDefault("username", ""));
			if (acc != null && acc[2].equalsIgnoreCase(f.getOrDefault("firstname", ""))
					&& acc[3].equalsIgnoreCase(f.getOrDefault("lastname", ""))) return new Resp(200, "New password sent to " + acc[1]);
			return new Resp(400, "No user with these details");
		}
		if (!r.path.matches("/login/?")) return new Resp(404, "Not found");
		String a = r.h.getOrDefault("authorization", "");
		if (a.startsWith("Basic ")) {
			String u = basicUser(r, false);
			return u == null ? unauthorized() : login(u);
		}
		if (a.startsWith("Digest ")) {
			Map<String, String> d = find(ATTR, a);
			String u = d.getOrDefault("username", ""), nonce = d.getOrDefault("nonce", "");
			String[] acc = users.get(u);
			if (acc != null && nonces.remove(nonce) && REALM.equals(d.get("realm")) && md5(md5(u + ":" + REALM + ":" + acc[0])
					+ ":" + nonce + ":" + md5("GET:" + d.getOrDefault("uri", r.path))).equals(d.get("response"))) return login(u);
			return unauthorized();
		}
		String nonce = hex(16);
		nonces.add(nonce);
		Resp p = unauthorized();
		p.extra = "WWW-Authenticate: digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", opaque=\"" + hex(16) + "\"\r\n";
		return p;
	}

	Resp login(String user) {
		String hash = hex(16), token = hex(16);
		sessions.put(user, new String[] {hash, token});
		return new Resp(200, hash.length() + "\n" + token.length() + "\n" + hash + token);
	}

	// ---- messages.example:80 ----

	Resp messages(Req r) throws IOException {
		if (r.path.startsWith("/login")) { // user:hash and the token of the last login
			String[] up = basic(r), s = up == null ? null : sessions.get(up[0]);
			if (s != null && s[0].equals(up[1]) && s[1].equals(part(multipart(r), "data"))) return new Resp(200, "Authenticated");
			return unauthorized();
		}
		String u = basicUser(r, true); // user:hash of the last login
		if (u == null) return unauthorized();
		if (r.path.matches("/smms/?") && "create".equals(r.q.get("method"))) return create(r, null, u);
		return r.path.startsWith("/smms/") ? item(r, null, r.path.substring(6)) : new Resp(404, "Not found");
	}

	// ---- backend.example:80 ----

	Resp backend(Req r) throws IOException {
		String u = basicUser(r, true);
		if (u == null) return unauthorized();
		if (r.path.matches("/login/?")) return new Resp(200, "OK");
		if (r.path.matches("/channels/?")) {
			String x = "";
			for (Channel c : channels) x += "<channel" + at("title", c.title) + at("href", "/channels/" + c.k + "/") + at("created", c.created) + "/>";
			return xml("<channels" + at("count", channels.size()) + ">" + x + "</channels>");
		}
		Matcher m = Pattern.compile("/channels/(\\d+)/messages/?(.*)").matcher(r.path);
		Channel c = null;
		if (m.matches()) for (Channel x : channels) if (x.k == Integer.parseInt(m.group(1))) c = x;
		if (c == null) return new Resp(404, "Not found");
		if (!m.group(2).isEmpty()) return item(r, c, m.group(2));
		if ("create".equals(r.q.get("method"))) return create(r, c, u);
		List<Msg> all = new ArrayList<>(c.msgs);
		int start = Math.max(0, num(r.q.getOrDefault("start", ""), 0)), count = Math.max(0, num(r.q.getOrDefault("count", ""), 10));
		List<Msg> page = all.subList(Math.min(start, all.size()), Math.min(start + count, all.size()));
		String x = "";
		for (Msg e : page)
			x += "<message" + at("title", e.title) + at("href", e.base) + at("created", e.created) + at("complete", bool(e.complete())) + "/>";
		return xml("<messages" + at("count", page.size()) + at("start", start) + at("more", bool(start + count < all.size())) + ">"
				+ x + "</messages>");
	}

	// ---- messages and their attachments, in a channel (backend) or /smms (messages server) ----

	Resp create(Req r, Channel c, String user) {
		Map<String, byte[]> parts = multipart(r);
		String s = part(parts, "xml");
		int cs = num(part(parts, "chunk_size"), 16384);
		Matcher head = Pattern.compile("<message\\b([^>]*)>").matcher(s);
		if (!head.find()) return new Resp(400, "No message element");
		Msg m = msg(c, hex(16), find(ATTR, head.group(1)).getOrDefault("title", ""), user,
				new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		m.content = find(TAG, s).getOrDefault("content", "");
		List<String> to = new ArrayList<>();
		for (Matcher x = Pattern.compile("<recipient\\b[^>]*>([^<]*)</recipient>").matcher(s); x.find(); ) to.add(unesc(x.group(1)));
		for (Matcher x = Pattern.compile("<attachment\\b([^>]*)/>").matcher(s); x.find(); ) {
			Map<String, String> a = find(ATTR, x.group(1));
			Att t = newAtt(m, a.getOrDefault("filename", "file"), num(a.getOrDefault("size", ""), 0),
					num(a.getOrDefault("client_id", ""), m.atts.size()));
			t.chunkSize = cs > 0 ? cs : 16384;
			t.chunks = (int) ((t.size + t.chunkSize - 1) / t.chunkSize);
		}
		System.out.println("  " + user + " created " + m.base + (c == null ? " to " + to : ""));
		for (Att a : m.atts) if (a.chunks == 0) store(m, a);
		msgs.put(m.id, m);
		if (c != null) c.msgs.add(m); // listed at once, complete="False" until all chunks are in
		return new Resp(201, uploadXml(m));
	}

	String uploadXml(Msg m) {
		String x = "";
		for (Att a : m.atts) x += "<attachment" + at("href", a.href) + at("chunk_size", a.chunkSize) + at("chunks", a.chunks)
				+ at("chunks_done", a.file != null ? a.chunks : a.parts.size()) + at("client_id", a.clientId) + "/>";
		return "<attachments" + at("message", m.base + "/") + ">" + x + "</attachments>";
	}

	/** rest is "ID", "ID/", "ID/0.png" or "ID/0" after the channel's messages/ (or /smms/). */
	Resp item(Req r, Channel c, String rest) throws IOException {
		int sl = rest.indexOf('/');
		Msg m = msgs.get(sl < 0 ? rest : rest.substring(0, sl));
		String sub = sl < 0 ? "" : rest.substring(sl + 1), method = r.q.getOrDefault("method", "");
		if (m == null || m.ch != c) return new Resp(404, "No such message");
		if (sub.isEmpty()) {
			if (method.equals("upload_info")) return xml(uploadXml(m));
			if (c == null || !m.complete()) return new Resp(404, "Message not available");
			String x = "";
			for (Att a : m.atts) x += "<attachment" + at("filename", a.name) + at("href", a.href) + at("size", a.file.length()) + "/>";
			return xml("<message" + at("creator", m.creator) + at("created", m.created) + at("downloaded", m.downloaded)
					+ "><content>" + esc(m.content) + "</content><attachments>" + x + "</attachments></message>");
		}
		int i = num(sub.replaceFirst("\\.[^.]*$", "").replaceFirst("^.*-", ""), -1);
		if (i < 0 || i >= m.atts.size()) return new Resp(404, "No such attachment");
		Att a = m.atts.get(i);
		if (method.equals("upload")) return upload(r, m, a);
		if (a.file == null) return new Resp(404, "Attachment not complete");
		if (method.equals("thumbnail")) return thumbnail(a, num(r.q.getOrDefault("size", ""), -1));
		byte[] all = Files.readAllBytes(a.file.toPath());
		Matcher rg = Pattern.compile("bytes=(\\d+)-").matcher(r.h.getOrDefault("range", ""));
		int from = rg.find() ? Integer.parseInt(rg.group(1)) : 0;
		if (from > 0 && from >= all.length) return new Resp(416, "Range not satisfiable");
		synchronized (m) { m.downloaded++; }
		if (from == 0) return new Resp(200, all);
		Resp p = new Resp(206, Arrays.copyOfRange(all, from, all.length));
		p.extra = "Content-Range: bytes " + from + "-" + (all.length - 1) + "/" + all.length + "\r\n";
		return p;
	}

	Resp upload(Req r, Msg m, Att a) {
		Map<String, byte[]> parts = multipart(r);
		byte[] data = parts.get("data");
		if (data == null || !md5(data).equalsIgnoreCase(part(parts, "checksum"))) return new Resp(400, "Checksum mismatch");
		synchronized (m) {
			if (a.file != null) return new Resp(400, "All chunks already received");
			a.parts.add(data);
			String text = "Chunk " + a.parts.size() + "/" + a.chunks + " received";
			if (a.parts.size() >= a.chunks) store(m, a);
			return new Resp(200, text);
		}
	}

	void store(Msg m, Att a) {
		File dir = new File(received, m.id), f = new File(dir, a.name);
		for (Att o : m.atts) if (f.equals(o.file)) f = new File(dir, m.atts.indexOf(a) + "-" + a.name); // same name twice
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			for (byte[] b : a.parts) out.write(b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		a.parts.clear();
		a.file = f;
		System.out.println("  received " + f + " (" + f.length() + " of " + a.size + " bytes)");
	}

	Resp thumbnail(Att a, int size) throws IOException {
		BufferedImage img = ImageIO.read(a.file);
		if (img == null || size <= 0) return new Resp(404, "Not an image");
		double f = (double) size / Math.max(img.getWidth(), img.getHeight());
		int w = Math.max(1, (int) Math.round(img.getWidth() * f)), h = Math.max(1, (int) Math.round(img.getHeight() * f));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = t.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(t, "png", out);
		return new Resp(200, out.toByteArray());
	}

	// ---- version.example:80 ----

	Resp version(Req r) {
		String asked = r.q.get("version");
		if (r.path.equals("/") && newer != null && asked != null && compare(newer, asked) > 0)
			return new Resp(200, "http://download.example/scf-" + newer + ".jad");
		return new Resp(404, "");
	}

	static int compare(String a, String b) {
		String[] x = a.replaceFirst("^v", "").split("\\."), y = b.replaceFirst("^v", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = num(i < x.length ? x[i] : "0", 0) - num(i < y.length ? y[i] : "0", 0);
			if (d != 0) return d;
		}
		return 0;
	}

	public static void main(String[] args) throws Exception {
		String data = "stubs/data", version = null, rec = "target/stub-received";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--version") && i + 1 < args.length) version = args[++i];
			else if (args[i].equals("--received") && i + 1 < args.length) rec = args[++i];
			else data = args[i];
		}
		ServiceStub s = start(new File(data), version, new File(rec));
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("ServiceStub: on 127.0.0.1:80 and :443, newer version " + version + ", received files in " + rec);
		new CountDownLatch(1).await();
	}
}

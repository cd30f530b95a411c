// FentevelBackend: a stand-in of the Fentevel app's own backend, for local runs and tests (not the real server).
// It serves the catalog of stubs/catalog.json, generated audio and covers, accounts, community, and plain stand-ins
// of outside services (payments never complete, Google/Telegram logins are confirmed on its own page), over HTTPS on
// 127.0.0.1 only, with a self-signed certificate for localhost made at start if the keystore is missing.
// Start: java -cp ~/.m2/repository/com/google/code/gson/gson/2.11.0/gson-2.11.0.jar stubs/FentevelBackend.java \
//          --port 0 --data stubs/catalog.json --keystore target/stub/localhost.p12 [--state target/stub/state.json]
// Prints "READY <port>" once listening, "RECOVERY CODE <email> <code>" for password recovery, a "REQ" line per call.
import com.google.gson.*;
import com.sun.net.httpserver.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.Collectors;
import static java.nio.charset.StandardCharsets.*;

public class FentevelBackend {
  static final Gson G = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
  static final SecureRandom RND = new SecureRandom();
  static final String PASS = "fentevel";
  static final int LIMIT = 3;
  static final Object LOCK = new Object();
  static final Map<String, JsonObject> AR = new LinkedHashMap<>(), AL = new LinkedHashMap<>(), TR = new LinkedHashMap<>(), SC = new LinkedHashMap<>();
  static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();
  static final List<Route> ROUTES = new ArrayList<>();
  static JsonObject D;
  static State S = new State();
  static Path statePath;
  static int port;

  record Route(String m, Pattern p, Function<Req, Object> f) {}
  record Raw(int code, String type, byte[] body, Map<String, String> h) {}
  static class Fail extends RuntimeException { final int code; Fail(int c, String m) { super(m); code = c; } }
  static class User { String id, login, email, salt, hash, name = "", avatar = "", yandexToken; boolean hidden;
    List<String> preferredArtists = new ArrayList<>(); JsonObject song, library; Set<String> linked = new TreeSet<>(); }
  static class Sess { String token, id, login, name, ip; long signedInAt, lastSeen, expiresAt; }
  /** A published playlist or theme: only its author may remove it. */
  static class Item { String id, title, author; }
  static class Pub extends Item { String coverUrl = ""; List<String> ids; JsonArray tracks; }
  static class Theme extends Item { JsonObject theme; }
  static class Ticket { String login, code; long until; int tries; }
  static class Pending { String provider, link, login; long until; }
  static class State { int seq = 100; Map<String, User> users = new LinkedHashMap<>(); Map<String, Sess> sessions = new LinkedHashMap<>();
    Map<String, Pub> playlists = new LinkedHashMap<>(); Map<String, Theme> themes = new LinkedHashMap<>();
    Map<String, Ticket> tickets = new HashMap<>(); Map<String, Pending> pending = new HashMap<>(); List<Map<String, Object>> feedback = new ArrayList<>(); }

  static class Req {
    String method, path, ip, base; Matcher g; Headers h; Map<String, String> q = new HashMap<>(); JsonObject b = new JsonObject();
    String q(String k, String d) { return q.getOrDefault(k, d).trim(); }
    String s(String k) { JsonElement e = b.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString().trim(); }
    String pw(String k) { JsonElement e = b.get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    String device() { String d = h.getFirst("X-Fentevel-Device"); return d == null || d.isBlank() ? "Неизвестное устройство" : new String(d.getBytes(ISO_8859_1), UTF_8).trim(); }
  }

  public static void main(String[] a) throws Exception {
    System.setProperty("java.awt.headless", "true");
    System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, UTF_8));
    Map<String, String> o = new HashMap<>();
    for (int i = 0; i + 1 < a.length; i += 2) o.put(a[i], a[i + 1]);
    port = Integer.parseInt(o.getOrDefault("--port", "0"));
    if (port == 3001) { System.err.println("Порт 3001 приложение считает адресом разработки: выберите другой"); System.exit(2); }
    D = JsonParser.parseString(Files.readString(Path.of(o.getOrDefault("--data", "stubs/catalog.json")))).getAsJsonObject();
    index("artists", AR); index("albums", AL); index("tracks", TR); index("soundcloud", SC);
    if (o.containsKey("--state")) statePath = Path.of(o.get("--state")).toAbsolutePath();
    if (statePath != null && Files.exists(statePath)) S = new Gson().fromJson(Files.readString(statePath), State.class); else seed();
    SSLContext tls = tls(Path.of(o.getOrDefault("--keystore", "target/stub/localhost.p12")).toAbsolutePath());
    routes();
    HttpsServer s = bind();
    s.setHttpsConfigurator(new HttpsConfigurator(tls));
    s.createContext("/", FentevelBackend::handle);
    s.setExecutor(Executors.newCachedThreadPool());
    s.start();
    System.out.println("READY " + port);
  }

  static void index(String k, Map<String, JsonObject> m) { for (JsonElement e : D.getAsJsonArray(k)) m.put(str(e, "id"), e.getAsJsonObject()); }

  static SSLContext tls(Path ks) throws Exception {
    if (!Files.exists(ks)) {
      Files.createDirectories(ks.getParent());
      Path tmp = ks.resolveSibling(ks.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", tmp.toString(),
        "-storepass", PASS, "-keypass", PASS).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      if (p.waitFor() != 0) throw new IllegalStateException("keytool не смог создать " + ks);
      try { Files.move(tmp, ks); } catch (FileAlreadyExistsException e) { Files.deleteIfExists(tmp); }
    }
    KeyStore k = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(ks)) { k.load(in, PASS.toCharArray()); }
    KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    f.init(k, PASS.toCharArray());
    SSLContext c = SSLContext.getInstance("TLS");
    c.init(f.getKeyManagers(), null, null);
    return c;
  }

  static HttpsServer bind() throws Exception {
    InetAddress lo = InetAddress.getByName("127.0.0.1");
    for (int i = 0; ; i++) try {
      HttpsServer s = HttpsServer.create(new InetSocketAddress(lo, port), 64);
      if (s.getAddress().getPort() == 3001) { s.stop(0); continue; }
      port = s.getAddress().getPort();
      return s;
    } catch (BindException e) { if (i > 50) throw e; Thread.sleep(200); }
  }

  static void handle(HttpExchange ex) {
    Req r = new Req();
    Raw out;
    try (ex) {
      r.method = ex.getRequestMethod(); r.path = ex.getRequestURI().getPath(); r.h = ex.getRequestHeaders();
      r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
      String host = r.h.getFirst("Host");
      r.base = "https://" + (host == null || host.isBlank() ? "localhost:" + port : host);
      try {
        String rq = ex.getRequestURI().getRawQuery();
        if (rq != null) for (String kv : rq.split("&")) {
          int i = kv.indexOf('=');
          if (!kv.isEmpty()) r.q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (!body.isBlank()) try {
          JsonElement e = JsonParser.parseString(body);
          if (e.isJsonObject()) r.b = e.getAsJsonObject(); else if (!e.isJsonNull()) fail(400, "Ожидался JSON-объект");
        } catch (JsonParseException e) { fail(400, "Неверный JSON"); }
        String m = r.method.equals("HEAD") ? "GET" : r.method;
        Route rt = null;
        for (Route x : ROUTES) if (x.m.equals(m) && (r.g = x.p.matcher(r.path)).matches()) { rt = x; break; }
        if (rt == null) fail(404, "Не найдено: " + r.path);
        Object res;
        synchronized (LOCK) {
          res = rt.f.apply(r);
          if (statePath != null && (!m.equals("GET") || r.path.contains("feedback") || r.path.startsWith("/auth/"))) save();
        }
        out = res instanceof Raw x ? x : json(200, res);
      } catch (Fail f) { out = json(f.code, m("error", f.getMessage()));
      } catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
        out = json(400, m("error", "Неверный запрос: " + e.getMessage()));
      } catch (RuntimeException e) { e.printStackTrace(); out = json(500, m("error", "Внутренняя ошибка стенда")); }
      ex.getResponseHeaders().set("Content-Type", out.type);
      out.h.forEach(ex.getResponseHeaders()::set);
      boolean none = r.method.equals("HEAD") || out.body.length == 0;
      ex.sendResponseHeaders(out.code, none ? -1 : out.body.length);
      if (!none) ex.getResponseBody().write(out.body);
      System.out.println("REQ " + r.method + " " + ex.getRequestURI() + " " + out.code + " [" + r.device() + "]");
    } catch (IOException e) { System.out.println("REQ " + r.method + " " + r.path + " оборвано: " + e.getMessage()); }
  }

  // ---------- helpers ----------
  static <T> T fail(int c, String m) { throw new Fail(c, m); }
  static Map<String, Object> m(Object... kv) { Map<String, Object> x = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) x.put((String) kv[i], kv[i + 1]); return x; }
  static Map<String, Object> ok() { return m("ok", true); }
  static Raw json(int c, Object o) { return new Raw(c, "application/json; charset=utf-8", G.toJson(o).getBytes(UTF_8), Map.of()); }
  static String dec(String s) { return URLDecoder.decode(s, UTF_8); }
  static String str(JsonElement o, String k) { JsonElement e = o == null ? null : o.getAsJsonObject().get(k); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
  static List<String> strs(JsonArray a) { List<String> l = new ArrayList<>(); if (a != null) a.forEach(e -> l.add(e.getAsString())); return l; }
  static String norm(String s) { return s.toLowerCase(Locale.ROOT).replace('ё', 'е').trim(); }
  static boolean has(String q, String... hay) { for (String h : hay) if (norm(h).contains(q)) return true; return false; }
  static long now() { return System.currentTimeMillis() / 1000; }
  static int num(String s, int d, int lo, int hi) { try { return Math.max(lo, Math.min(hi, (int) Double.parseDouble(s))); } catch (RuntimeException e) { return d; } }
  static String hex(int n) { byte[] b = new byte[n]; RND.nextBytes(b); StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
  static String sha(String s) { try { byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)); return new java.math.BigInteger(1, d).toString(16); } catch (GeneralSecurityException e) { throw new IllegalStateException(e); } }
  static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
  static void https(String v, String what) { if (!v.isEmpty() && !v.startsWith("https://")) fail(400, what + ": нужна ссылка https://"); }
  static void len(String v, int lo, int hi, String what) { if (v.length() < lo || v.length() > hi) fail(400, what + ": от " + lo + " до " + hi + " символов"); }
  static String plural(int n) { int a = n % 100, b = n % 10; return n + (a / 10 != 1 && b == 1 ? " трек" : a / 10 != 1 && b >= 2 && b <= 4 ? " трека" : " треков"); }
  static Raw page(int code, String title, String body) {
    String h = "<!doctype html><html lang=\"ru\"><meta charset=\"utf-8\"><title>" + esc(title) + "</title><body style=\"font-family:sans-serif;max-width:36em;margin:2em auto\"><h1>" + esc(title) + "</h1>" + body + "<p><small>Страница стенда Fentevel для локального запуска и тестов.</small></p></body></html>";
    return new Raw(code, "text/html; charset=utf-8", h.getBytes(UTF_8), Map.of());
  }
  static void save() {
    try {
      Files.createDirectories(statePath.getParent());
      Path tmp = statePath.resolveSibling(statePath.getFileName() + ".tmp");
      Files.writeString(tmp, new Gson().toJson(S));
      Files.move(tmp, statePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) { e.printStackTrace(); }
  }

  // ---------- catalog ----------
  static String an(JsonObject t) { return t.has("user") ? str(t, "user") : str(AR.get(str(t, "artist")), "name"); }
  static String alt(JsonObject t) { return str(AR.get(str(t, "artist")), "alt"); }
  static List<String> genres(String artistId) { return strs(AR.get(artistId).getAsJsonArray("genres")); }
  static Map<String, Object> tj(Req r, JsonObject t) {
    boolean sc = t.has("user");
    String id = str(t, "id"), cover = r.base + "/covers/" + (sc ? "sc" + id : "album" + str(t, "album")) + ".png",
      url = r.base + "/api/" + (sc ? "soundcloud" : "yandex") + "/stream/" + id;
    return m("id", (sc ? "sc_" : "ym_") + id, "title", str(t, "title"), "artist", an(t), "cover", cover, "coverUrl", cover,
      "durationMs", t.get("ms").getAsLong(), "url", url, "audioUrl", url, "yandexId", sc ? "" : id,
      "artistId", sc ? "" : str(t, "artist"), "albumId", sc ? "" : str(t, "album"), "folder", "", "source", sc ? "SOUNDCLOUD" : "YANDEX");
  }
  static List<JsonObject> albumTracks(String id) { return TR.values().stream().filter(t -> str(t, "album").equals(id)).toList(); }
  static Map<String, Object> albumj(Req r, JsonObject a) {
    String id = str(a, "id"), cover = r.base + "/covers/album" + id + ".png";
    return m("id", id, "title", str(a, "title"), "artist", str(AR.get(str(a, "artist")), "name"), "artistId", str(a, "artist"),
      "cover", cover, "coverUrl", cover, "year", a.get("year").getAsInt(), "trackCount", albumTracks(id).size());
  }
  static Map<String, Object> entry(Req r, String id, String title, String sub, String cover, String kind, String owner, String raw) {
    String c = r.base + "/covers/" + cover + ".png";
    return m("id", id, "title", title, "name", title, "subtitle", sub, "cover", c, "image", c, "kind", kind, "owner", owner, "raw", raw);
  }
  static String playlistLink(JsonObject p) { return "https://music.yandex.ru/users/" + str(p, "user") + "/playlists/" + str(p, "id"); }
  static String strip(String lrc) { return lrc.replaceAll("<\\d+:\\d+(\\.\\d+)?>", "").replaceAll("(?m)^\\[[^\\]]*\\]\\s*", "").trim(); }

  /**
   * Every stream is the same five-second, 16-bit mono sine tone at 22050 Hz, with its pitch picked
   * from the key's hash. The Yandex Music and SoundCloud streams carry the track's recorded audio
   * at its real length, so here the catalog's durationMs need not match the file that is played.
   */
  static byte[] wav(String key) {
    int rate = 22050, n = rate * 5;
    ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
      .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
    double f = 220 * Math.pow(2, Math.floorMod(key.hashCode(), 24) / 12.0);
    for (int i = 0; i < n; i++) b.putShort((short) (Math.sin(2 * Math.PI * f * i / rate) * 9000 * Math.min(1, Math.min(i, n - i) / (rate * 0.05))));
    return b.array();
  }
  /**
   * Each cover is one flat 32-by-32 colour picked from the name's hash, where the music services
   * return the release's actual artwork.
   */
  static byte[] png(String name) {
    BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
    int c = java.awt.Color.HSBtoRGB(Math.floorMod(name.hashCode() * 137, 360) / 360f, 0.55f, 0.85f);
    for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) im.setRGB(x, y, c);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    try { ImageIO.write(im, "png", o); } catch (IOException e) { throw new UncheckedIOException(e); }
    return o.toByteArray();
  }
  static Raw stream(Req r, Map<String, JsonObject> src, String p) {
    String id = r.g.group(1);
    if (!src.containsKey(id)) fail(404, "Трек не найден");
    byte[] w = CACHE.computeIfAbsent(p + id, FentevelBackend::wav);
    int n = w.length;
    Map<String, String> h = new HashMap<>(Map.of("Accept-Ranges", "bytes"));
    Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(r.h.getFirst("Range")).trim());
    if (!m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) return new Raw(200, "audio/wav", w, h);
    long a, z;
    if (m.group(1).isEmpty()) { a = Math.max(0, n - Long.parseLong(m.group(2))); z = n - 1; }
    else { a = Long.parseLong(m.group(1)); z = m.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(m.group(2))); }
    if (a >= n || a > z) { h.put("Content-Range", "bytes */" + n); return new Raw(416, "audio/wav", new byte[0], h); }
    h.put("Content-Range", "bytes " + a + "-" + z + "/" + n);
    return new Raw(206, "audio/wav", Arrays.copyOfRange(w, (int) a, (int) z + 1), h);
  }

  // ---------- accounts ----------
  static User newUser(String login, String email, String pw) {
    User u = new User(); u.id = String.valueOf(++S.seq); u.login = login; u.email = email; u.name = login; setPw(u, pw);
    S.users.put(login, u);
    return u;
  }
  static void setPw(User u, String pw) { u.salt = hex(8); u.hash = sha(u.salt + pw); }
  static void checkPw(String pw) { if (pw.length() < 10) fail(400, "Пароль должен быть не короче 10 символов"); }
  static User byEmail(String e) { return S.users.values().stream().filter(u -> u.email.equalsIgnoreCase(e)).findFirst().orElse(null); }
  static Sess sess(Req r, boolean need) {
    String a = r.h.getFirst("Authorization"), t = a == null ? "" : a.replaceFirst("(?i)^Bearer\\s+", "").trim();
    Sess s = S.sessions.get(t);
    if (s != null && s.expiresAt < now()) { S.sessions.remove(t); s = null; }
    if (s == null) return need ? fail(401, t.isEmpty() ? "Войдите в аккаунт" : "Сессия не найдена") : null;
    s.lastSeen = now();
    return s;
  }
  static User me(Req r) { return S.users.get(sess(r, true).login); }
  static List<Sess> sessionsOf(String login) {
    return S.sessions.values().stream().filter(s -> s.login.equals(login)).sorted(Comparator.comparingLong((Sess s) -> s.signedInAt)).collect(Collectors.toList());
  }
  static Map<String, Object> session(Req r, User u) {
    List<Sess> mine = sessionsOf(u.login);
    mine.sort(Comparator.comparingLong((Sess s) -> s.lastSeen));
    for (int i = 0; i <= mine.size() - LIMIT; i++) S.sessions.remove(mine.get(i).token); // a new sign-in ends the oldest
    Sess s = new Sess(); s.token = hex(24); s.id = hex(6); s.login = u.login; s.name = r.device(); s.ip = r.ip;
    s.signedInAt = s.lastSeen = now(); s.expiresAt = now() + 30 * 86400;
    S.sessions.put(s.token, s);
    return m("token", s.token, "expiresAt", s.expiresAt, "user", uj(u));
  }
  static Map<String, Object> uj(User u) {
    String y = u.yandexToken;
    return m("id", u.id, "login", u.login, "email", u.email,
      "profile", m("name", u.name, "avatar", u.avatar, "preferredArtists", u.preferredArtists, "hidden", u.hidden, "song", u.song),
      "entitlements", m("studio", false, "studioExpiresAt", 0, "cloudSync", false),
      "yandex", m("connected", y != null, "name", y == null ? "" : "Яндекс: " + y.substring(0, Math.min(6, y.length()))),
      "linked", u.linked);
  }
  static Map<String, Object> author(String login) { User u = S.users.get(login); return m("login", login, "name", u == null ? login : u.name); }
  static JsonArray ptracks(Req r, Pub p) {
    return p.ids == null ? p.tracks : G.toJsonTree(p.ids.stream().map(TR::get).filter(Objects::nonNull).map(t -> tj(r, t)).toList()).getAsJsonArray();
  }
  static Map<String, Object> pubj(Req r, Pub p) {
    JsonArray ts = ptracks(r, p);
    String c = p.coverUrl.isEmpty() && ts.size() > 0 && ts.get(0).isJsonObject() ? str(ts.get(0), "coverUrl") : p.coverUrl;
    return m("id", p.id, "title", p.title, "coverUrl", c, "trackCount", ts.size(), "author", author(p.author));
  }
  static Map<String, Object> themej(Theme t, boolean full) {
    Map<String, Object> x = m("id", t.id, "title", t.title, "author", author(t.author));
    if (full) t.theme.entrySet().forEach(e -> x.put(e.getKey(), e.getValue()));
    x.put("theme", t.theme);
    return x;
  }
  static JsonObject theme(JsonElement e) {
    if (e == null || !e.isJsonObject()) fail(400, "Нет темы");
    JsonObject t = e.getAsJsonObject(), o = new JsonObject();
    String acc = str(t, "accent"), bg = str(t, "background"), kind = str(t, "backgroundKind").isEmpty() ? "none" : str(t, "backgroundKind");
    double dim = t.has("dim") ? t.get("dim").getAsDouble() : 0;
    if (!acc.matches("#[0-9A-Fa-f]{6}")) fail(400, "Цвет темы: нужен формат #RRGGBB");
    if (!List.of("none", "image", "video").contains(kind)) fail(400, "Неизвестный вид фона: " + kind);
    if (dim < 0 || dim > 1) fail(400, "Затемнение: от 0 до 1");
    https(bg, "Фон темы");
    o.addProperty("accent", acc.toUpperCase(Locale.ROOT)); o.addProperty("background", bg); o.addProperty("backgroundKind", kind);
    o.addProperty("blur", t.has("blur") ? t.get("blur").getAsInt() : 22); o.addProperty("dim", dim);
    o.addProperty("glass", t.has("glass") && t.get("glass").getAsBoolean());
    return o;
  }
  static Pub pub(String title, String author) { Pub p = new Pub(); p.id = "p" + ++S.seq; p.title = title; p.author = author; S.playlists.put(p.id, p); return p; }
  static Theme addTheme(String title, String author, JsonObject th) { Theme t = new Theme(); t.id = "t" + ++S.seq; t.title = title; t.author = author; t.theme = th; S.themes.put(t.id, t); return t; }
  static void seed() {
    for (JsonElement e : D.getAsJsonArray("users")) {
      JsonObject u = e.getAsJsonObject();
      User x = newUser(str(u, "login"), str(u, "email"), str(u, "password"));
      x.name = str(u, "name"); x.hidden = u.has("hidden") && u.get("hidden").getAsBoolean();
      x.preferredArtists = strs(u.getAsJsonArray("preferredArtists"));
      if (u.has("song")) x.song = u.getAsJsonObject("song");
      if (u.has("playlists")) for (JsonElement p : u.getAsJsonArray("playlists")) pub(str(p, "title"), x.login).ids = strs(p.getAsJsonObject().getAsJsonArray("tracks"));
      if (u.has("themes")) for (JsonElement t : u.getAsJsonArray("themes")) addTheme(str(t, "title"), x.login, theme(t.getAsJsonObject().get("theme")));
    }
  }
  static <T> List<T> newest(Collection<T> c) { List<T> l = new ArrayList<>(c); Collections.reverse(l); return l; }
  static Object removeOwn(Req r, Map<String, ? extends Item> items, String missing, String foreign) {
    User u = me(r);
    Item i = items.get(r.g.group(1));
    if (i == null) fail(404, missing);
    if (!i.author.equals(u.login)) fail(403, foreign);
    items.remove(i.id);
    return ok();
  }

  static void on(String m, String p, Function<Req, Object> f) { ROUTES.add(new Route(m, Pattern.compile(p), f)); }

  static void routes() {
    // catalog
    on("GET", "/api/health", r -> m("ok", true, "message", "Fentevel backend работает"));
    on("GET", "/api/yandex/chart", r -> strs(D.getAsJsonArray("chart")).stream().map(id -> tj(r, TR.get(id))).toList());
    on("GET", "/api/releases", r -> strs(D.getAsJsonArray("releases")).stream().map(id -> {
      Map<String, Object> a = albumj(r, AL.get(id)); a.put("albumId", id); return a; }).toList());
    on("GET", "/api/search", r -> {
      String q = norm(r.q("q", "")), src = norm(r.q("source", "yandex"));
      if (!src.equals("yandex") && !src.equals("soundcloud")) fail(400, "Неизвестный источник: " + src);
      if (q.isEmpty()) return List.of();
      return (src.equals("yandex") ? TR : SC).values().stream().filter(t -> has(q, str(t, "title"), an(t), alt(t)))
        .limit(num(r.q("limit", ""), 20, 1, 100)).map(t -> tj(r, t)).toList();
    });
    on("GET", "/api/catalog", r -> {
      String q = norm(r.q("q", "")), kind = r.q("kind", "artist");
      List<Object> out = new ArrayList<>();
      switch (kind) {
        case "artist" -> AR.values().forEach(a -> {
          String gs = String.join(", ", strs(a.getAsJsonArray("genres")));
          if (has(q, str(a, "name"), str(a, "alt"), gs)) out.add(entry(r, str(a, "id"), str(a, "name"), gs, "artist" + str(a, "id"), "artist", str(a, "name"), ""));
        });
        case "album" -> AL.values().forEach(a -> {
          String ar = str(AR.get(str(a, "artist")), "name");
          if (has(q, str(a, "title"), ar)) out.add(entry(r, str(a, "id"), str(a, "title"), ar, "album" + str(a, "id"), "album", str(a, "id"), ""));
        });
        case "playlist" -> D.getAsJsonArray("playlists").forEach(e -> {
          JsonObject p = e.getAsJsonObject();
          if (has(q, str(p, "title"), str(p, "user"))) out.add(entry(r, str(p, "id"), str(p, "title"), plural(p.getAsJsonArray("tracks").size()), "playlist" + str(p, "id"), "playlist", str(p, "user"), playlistLink(p)));
        });
        default -> fail(400, "Неизвестный вид: " + kind);
      }
      return out;
    });
    on("GET", "/api/artist", r -> {
      String n = norm(r.q("name", ""));
      JsonObject a = AR.values().stream().filter(x -> str(x, "id").equals(n) || norm(str(x, "name")).equals(n) || norm(str(x, "alt")).equals(n))
        .findFirst().orElseThrow(() -> new Fail(404, "Исполнитель не найден"));
      String id = str(a, "id");
      List<String> chart = strs(D.getAsJsonArray("chart"));
      return m("id", id, "name", str(a, "name"), "avatarUrl", r.base + "/covers/artist" + id + ".png", "monthlyListeners", a.get("listeners").getAsInt(),
        "genres", genres(id), "popularTracks", TR.values().stream().filter(t -> str(t, "artist").equals(id))
          .sorted(Comparator.comparingInt((JsonObject t) -> chart.contains(str(t, "id")) ? chart.indexOf(str(t, "id")) : 999)).map(t -> tj(r, t)).toList(),
        "albums", AL.values().stream().filter(x -> str(x, "artist").equals(id)).sorted(Comparator.comparingInt((JsonObject x) -> -x.get("year").getAsInt()))
          .map(x -> albumj(r, x)).toList());
    });
    on("GET", "/api/album/(\\w+)", r -> {
      JsonObject a = AL.get(r.g.group(1));
      if (a == null) fail(404, "Альбом не найден");
      Map<String, Object> x = albumj(r, a);
      x.put("tracks", albumTracks(str(a, "id")).stream().map(t -> tj(r, t)).toList());
      return x;
    });
    on("GET", "/api/playlist", r -> {
      Matcher mm = Pattern.compile("users/([^/?#]+)/playlists/(\\d+)").matcher(r.q("url", ""));
      JsonObject p = null;
      if (mm.find()) for (JsonElement e : D.getAsJsonArray("playlists"))
        if (str(e, "user").equalsIgnoreCase(mm.group(1)) && str(e, "id").equals(mm.group(2))) p = e.getAsJsonObject();
      if (p == null) fail(404, "Плейлист не найден");
      return m("title", str(p, "title"), "owner", str(p, "user"), "link", playlistLink(p),
        "tracks", strs(p.getAsJsonArray("tracks")).stream().map(id -> tj(r, TR.get(id))).toList());
    });
    on("GET", "/api/lyrics", r -> {
      String ar = norm(r.q("artist", "")), ti = norm(r.q("title", ""));
      Map<String, Object> best = null;
      List<Map<String, Object>> cand = new ArrayList<>();
      for (JsonElement e : D.getAsJsonArray("lyrics")) {
        JsonObject l = e.getAsJsonObject(), t = TR.get(str(l, "track"));
        String tt = norm(str(t, "title")), ta = norm(an(t)), aa = norm(alt(t)), syn = str(l, "synced");
        boolean artist = ar.isEmpty() || ta.equals(ar) || aa.equals(ar), title = !ti.isEmpty() && (tt.contains(ti) || ti.contains(tt));
        if (!(artist && !ar.isEmpty() || title)) continue;
        Map<String, Object> x = m("found", true, "syncedLyrics", syn.isEmpty() ? null : syn, "plainLyrics", l.has("plain") ? str(l, "plain") : strip(syn),
          "source", "Fentevel", "title", str(t, "title"), "artist", an(t), "duration", t.get("ms").getAsLong() / 1000.0);
        if (artist && tt.equals(ti) && best == null) { best = x; cand.add(0, x); } else cand.add(x);
      }
      Map<String, Object> res = best != null ? new LinkedHashMap<>(best) : m("found", false, "syncedLyrics", null, "plainLyrics", null, "source", "Fentevel");
      if (r.q("candidates", "").equals("true")) res.put("candidates", cand);
      return res;
    });
    on("GET", "/api/yandex/wave", r -> {
      String st = r.q("station", "").isEmpty() ? "user:onyourwave" : r.q("station", "");
      int c = st.indexOf(':');
      String kind = c < 0 ? st : st.substring(0, c), arg = c < 0 ? "" : st.substring(c + 1);
      List<JsonObject> pool = new ArrayList<>(TR.values());
      if (kind.equals("artist") || kind.equals("track")) {
        String aid = kind.equals("artist") ? arg : TR.containsKey(arg) ? str(TR.get(arg), "artist") : "";
        if (!AR.containsKey(aid)) fail(404, "Станция не найдена: " + st);
        List<String> gs = genres(aid);
        pool.sort(Comparator.comparingInt((JsonObject t) -> str(t, "artist").equals(aid) ? 0 : Collections.disjoint(gs, genres(str(t, "artist"))) ? 2 : 1));
      } else if (!kind.equals("user")) fail(400, "Неизвестная станция: " + st);
      for (String f : List.of("diversity", "energy", "mood")) {
        String v = norm(r.q(f, ""));
        if (!v.isEmpty() && !v.equals("default") && !v.equals("all")) pool.removeIf(t -> !strs(t.getAsJsonArray("tags")).contains(v));
      }
      Set<String> queue = new HashSet<>();
      for (String id : r.q("queue", "").split(",")) queue.add(id.trim().replace("ym_", ""));
      pool.removeIf(t -> queue.contains(str(t, "id")));
      String batch = hex(6), session = "rs-" + Integer.toHexString(st.hashCode());
      return pool.stream().limit(num(r.q("batches", ""), 8, 1, 50)).map(t -> {
        Map<String, Object> x = tj(r, t); x.put("batchId", batch); x.put("radioSessionId", session); return x; }).toList();
    });
    Function<Req, Object> feedback = r -> {
      boolean body = r.method.equals("POST");
      String type = body ? r.s("type") : r.q("type", "");
      if (!Set.of("like", "dislike", "trackStarted", "skip", "trackFinished").contains(type)) fail(400, "Неизвестный тип отзыва: " + type);
      Sess s = sess(r, false);
      S.feedback.add(m("form", body ? "body" : "query", "type", type, "trackId", (body ? r.s("trackId") : r.q("track", "")).replace("ym_", ""),
        "station", body ? r.s("station") : r.q("station", ""), "played", body ? r.s("totalPlayedSeconds") : r.q("played", ""),
        "timestamp", body && r.b.has("timestamp") ? r.b.get("timestamp").getAsDouble() : (double) now(), "login", s == null ? null : s.login));
      return ok();
    };
    on("POST", "/api/yandex/wave/feedback", feedback);
    on("GET", "/api/yandex/wave/feedback", feedback);
    on("GET", "/api/yandex/wave/feedback/log", r -> S.feedback);
    on("GET", "/api/yandex/stream/(\\d+)", r -> stream(r, TR, "ym"));
    on("GET", "/api/soundcloud/stream/(\\d+)", r -> stream(r, SC, "sc"));
    on("GET", "/covers/([^/]+)\\.png", r -> new Raw(200, "image/png", CACHE.computeIfAbsent("png:" + r.g.group(1), k -> png(k)), Map.of("Cache-Control", "max-age=86400")));

    // accounts
    on("GET", "/api/v1/auth/providers", r -> m("google", true, "telegram", true));
    on("POST", "/api/v1/auth/register", r -> {
      String email = r.s("email").toLowerCase(Locale.ROOT), login = r.s("login").toLowerCase(Locale.ROOT).replaceFirst("^@", ""), pw = r.pw("password");
      if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) fail(400, "Неверный адрес почты");
      if (!login.matches("[a-z0-9_.-]{3,32}")) fail(400, "Логин: от 3 до 32 символов, латиница, цифры, _ . -");
      checkPw(pw);
      if (S.users.containsKey(login)) fail(409, "Логин уже занят");
      if (byEmail(email) != null) fail(409, "Почта уже зарегистрирована");
      return session(r, newUser(login, email, pw));
    });
    on("POST", "/api/v1/auth/login", r -> {
      String l = (r.s("login").isEmpty() ? r.s("email") : r.s("login")).toLowerCase(Locale.ROOT).replaceFirst("^@", ""), pw = r.pw("password");
      if (l.isEmpty() || pw.isEmpty()) fail(400, "Введите логин и пароль");
      User u = S.users.containsKey(l) ? S.users.get(l) : byEmail(l);
      if (u == null || !u.hash.equals(sha(u.salt + pw))) fail(401, "Неверный логин или пароль");
      return session(r, u);
    });
    on("POST", "/api/v1/auth/logout", r -> { S.sessions.remove(sess(r, true).token); return ok(); });
    on("POST", "/api/v1/auth/password/forgot", r -> {
      User u = byEmail(r.s("email"));
      if (u == null) fail(404, "Аккаунт с такой почтой не найден");
      Ticket t = new Ticket(); t.login = u.login; t.code = String.format("%06d", RND.nextInt(1_000_000)); t.until = now() + 900;
      String id = hex(16);
      S.tickets.put(id, t);
      System.out.println("RECOVERY CODE " + u.email + " " + t.code);
      return m("ticket", id);
    });
    on("POST", "/api/v1/auth/password/reset", r -> {
      Ticket t = S.tickets.get(r.s("ticket"));
      if (t == null || t.until < now()) fail(400, "Код устарел, запросите новый");
      checkPw(r.pw("password"));
      if (!t.code.equals(r.s("code"))) { if (++t.tries >= 5) S.tickets.remove(r.s("ticket")); fail(400, "Неверный код"); }
      S.tickets.remove(r.s("ticket"));
      User u = S.users.get(t.login);
      setPw(u, r.pw("password"));
      S.sessions.values().removeIf(s -> s.login.equals(u.login)); // a new password ends every session
      return ok();
    });
    on("POST", "/api/v1/auth/(google|telegram)/start", r -> {
      Sess s = sess(r, false);
      Pending p = new Pending(); p.provider = r.g.group(1); p.link = s == null ? null : s.login; p.until = now() + 900;
      String state = hex(16);
      S.pending.put(state, p);
      return m("url", r.base + "/auth/" + p.provider + "?state=" + state, "state", state, "pollBody", m("state", state));
    });
    on("POST", "/api/v1/auth/(google|telegram)/poll", r -> {
      Pending p = S.pending.get(r.s("state"));
      if (p == null || p.until < now() || !p.provider.equals(r.g.group(1))) fail(404, "Вход не найден или устарел, начните заново");
      if (p.login == null) return m("pending", true);
      S.pending.remove(r.s("state"));
      if (p.link == null) return session(r, S.users.get(p.login));
      User u = S.users.get(p.link);
      u.linked.add(p.provider);
      return m("linked", true, "user", uj(u));
    });
    on("GET", "/auth/(google|telegram)", r -> {
      String name = r.g.group(1).equals("google") ? "Google" : "Telegram", title = "Вход через " + name + " (стенд)", state = r.q("state", "");
      String login = r.q("login", "").toLowerCase(Locale.ROOT).replaceFirst("^@", "");
      Pending p = S.pending.get(state);
      if (p == null || p.until < now()) return page(404, title, "<p>Вход не найден или устарел. Начните вход в приложении заново.</p>");
      if (p.login != null) return page(200, title, "<p>Вход уже подтверждён. Вернитесь в приложение.</p>");
      String err = "";
      if (!login.isEmpty()) {
        // Any login that already exists is confirmed as soon as it is typed into this form, with
        // no password and no check by the provider. Real Google or Telegram sign-in makes the
        // account holder authenticate with that provider before the app is told who signed in.
        if (S.users.containsKey(login)) { p.login = login; return page(200, title, "<p>Вход подтверждён для <b>" + esc(login) + "</b>. Вернитесь в приложение.</p>"); }
        err = "<p style=\"color:#b00\">Аккаунт «" + esc(login) + "» не найден.</p>";
      }
      String v = esc(login.isEmpty() && p.link != null ? p.link : login);
      return page(200, title, err + "<p>Настоящего входа через " + name + " здесь нет: укажите аккаунт Fentevel, для которого подтвердить "
        + (p.link != null ? "привязку" : "вход") + ".</p><form method=\"get\"><input type=\"hidden\" name=\"state\" value=\"" + esc(state)
        + "\"><input name=\"login\" placeholder=\"Логин\" value=\"" + v + "\"> <button type=\"submit\">Подтвердить</button></form>");
    });
    on("GET", "/api/v1/me", r -> uj(me(r)));
    on("PUT", "/api/v1/me", r -> {
      User u = me(r);
      if (r.b.has("name")) { len(r.s("name"), 0, 64, "Имя"); u.name = r.s("name"); }
      if (r.b.has("avatar")) { https(r.s("avatar"), "Аватар"); u.avatar = r.s("avatar"); }
      if (r.b.has("preferredArtists")) { List<String> l = strs(r.b.getAsJsonArray("preferredArtists")); if (l.size() > 50) fail(400, "Слишком много исполнителей"); u.preferredArtists = l; }
      if (r.b.has("hidden")) u.hidden = r.b.get("hidden").getAsBoolean();
      if (r.b.has("song")) {
        JsonElement e = r.b.get("song");
        if (e.isJsonNull()) u.song = null;
        else {
          JsonObject s = e.getAsJsonObject(), o = new JsonObject();
          len(str(s, "title"), 1, 200, "Название песни"); len(str(s, "artist"), 0, 200, "Исполнитель песни"); https(str(s, "coverUrl"), "Обложка песни");
          if (!str(s, "yandexId").matches("\\d{0,20}")) fail(400, "Неверный id трека");
          for (String k : List.of("title", "artist", "yandexId", "coverUrl", "source")) o.addProperty(k, str(s, k));
          u.song = o;
        }
      }
      return uj(u);
    });
    on("PUT", "/api/v1/me/yandex", r -> {
      User u = me(r);
      if (r.s("token").isEmpty()) fail(400, "Пустой токен Яндекса");
      u.yandexToken = r.s("token");
      return uj(u);
    });
    on("DELETE", "/api/v1/me/yandex", r -> { User u = me(r); u.yandexToken = null; return uj(u); });
    on("GET", "/api/v1/library", r -> {
      User u = me(r);
      return u.library != null ? u.library : m("schemaVersion", 1, "favorites", List.of(), "playlists", List.of(), "playlistTracks", Map.of(), "history", List.of());
    });
    on("PUT", "/api/v1/library", r -> {
      User u = me(r);
      if (!r.s("schemaVersion").equals("1")) fail(400, "Неподдерживаемая версия медиатеки");
      u.library = r.b;
      return ok();
    });
    on("POST", "/api/v1/downloads/weekly", r -> {
      User u = me(r);
      int n = num(r.s("count"), 2, 1, 10);
      long week = System.currentTimeMillis() / 604_800_000L;
      Set<String> pref = u.preferredArtists.stream().map(FentevelBackend::norm).collect(Collectors.toSet());
      List<JsonObject> all = new ArrayList<>(TR.values());
      Collections.shuffle(all, new Random((u.login + week).hashCode()));
      all.sort(Comparator.comparing((JsonObject t) -> !pref.contains(norm(an(t))) && !pref.contains(norm(alt(t)))));
      return m("week", week, "tracks", all.stream().limit(n).map(t -> tj(r, t)).toList());
    });
    on("GET", "/api/v1/studio/offer", r -> m("paymentsEnabled", true, "url", r.base + "/studio",
      "plans", List.of(plan("m1", "30 дней", 30, 199, 0), plan("m3", "90 дней", 90, 499, 16), plan("m6", "180 дней", 180, 899, 25)),
      "features", m("studio", List.of(m("title", "Жидкое стекло", "note", "Прозрачные панели с размытием", "status", "ready"),
          m("title", "Тон и скорость", "note", "Ползунок тона и пресеты", "status", "ready"),
          m("title", "Песня профиля и публикация плейлистов", "note", "", "status", "ready"),
          m("title", "Синхронизация медиатеки", "note", "", "status", "ready"),
          m("title", "Студия битов", "note", "Скоро", "status", "development")),
        "free", List.of("Поиск и волна", "Тексты песен", "Офлайн-загрузки", "Темы мастерской"))));
    on("POST", "/api/v1/studio/checkout", r -> {
      me(r);
      if (!List.of("m1", "m3", "m6").contains(r.s("plan"))) fail(400, "Неизвестный тариф");
      return m("url", r.base + "/pay/" + r.s("plan"));
    });
    on("GET", "/pay/(\\w+)", r -> page(200, "Оплата Max+", "<p>Приём платежей пока не подключён: оплата не проходит, Max+ не включается.</p>"));
    on("GET", "/studio", r -> page(200, "Fentevel Max+", "<p>Жидкое стекло, тон и скорость, песня профиля, публикация плейлистов и синхронизация медиатеки. Разовая покупка на 30, 90 или 180 дней, без автопродления.</p>"));
    on("GET", "/api/v1/devices", r -> {
      Sess me = sess(r, true);
      return m("limit", LIMIT, "devices", sessionsOf(me.login).stream().map(s -> m("id", s.id, "name", s.name, "current", s == me, "ip", s.ip,
        "signedInAt", s.signedInAt, "lastSeen", s.lastSeen)).toList());
    });
    on("DELETE", "/api/v1/devices/(\\w+)", r -> {
      Sess me = sess(r, true);
      if (!S.sessions.values().removeIf(s -> s.login.equals(me.login) && s.id.equals(r.g.group(1)))) fail(404, "Устройство не найдено");
      return ok();
    });
    on("POST", "/api/v1/devices/logout-others", r -> {
      Sess me = sess(r, true);
      S.sessions.values().removeIf(s -> s.login.equals(me.login) && s != me);
      return ok();
    });

    // community
    on("GET", "/api/v1/public/playlists", r -> m("playlists", newest(S.playlists.values()).stream().map(p -> pubj(r, p)).toList()));
    on("GET", "/api/v1/public/playlists/(\\w+)", r -> {
      Pub p = S.playlists.get(r.g.group(1));
      if (p == null) fail(404, "Плейлист не найден");
      Map<String, Object> x = pubj(r, p);
      x.put("tracks", ptracks(r, p));
      return x;
    });
    on("POST", "/api/v1/public/playlists", r -> {
      User u = me(r);
      len(r.s("title"), 1, 100, "Название");
      https(r.s("coverUrl"), "Обложка");
      JsonElement t = r.b.get("tracks");
      if (t == null || !t.isJsonArray() || t.getAsJsonArray().isEmpty() || t.getAsJsonArray().size() > 500) fail(400, "В плейлисте должно быть от 1 до 500 треков");
      Pub p = pub(r.s("title"), u.login);
      p.coverUrl = r.s("coverUrl"); p.tracks = t.getAsJsonArray();
      return m("id", p.id);
    });
    on("DELETE", "/api/v1/public/playlists/(\\w+)", r -> removeOwn(r, S.playlists, "Плейлист не найден", "Удалить можно только свой плейлист"));
    on("GET", "/api/v1/profiles/([^/]+)", r -> {
      User u = S.users.get(r.g.group(1).trim().toLowerCase(Locale.ROOT).replaceFirst("^@", ""));
      if (u == null || u.hidden) fail(404, "Профиль не найден или скрыт");
      return m("login", u.login, "name", u.name, "avatar", u.avatar, "titles", List.of(), "song", u.song, "preferredArtists", u.preferredArtists,
        "playlists", newest(S.playlists.values()).stream().filter(p -> p.author.equals(u.login)).map(p -> pubj(r, p)).toList(),
        "workshop", newest(S.themes.values()).stream().filter(t -> t.author.equals(u.login)).map(t -> themej(t, false)).toList());
    });
    on("GET", "/api/v1/workshop", r -> m("items", newest(S.themes.values()).stream().map(t -> themej(t, false)).toList()));
    on("GET", "/api/v1/workshop/(\\w+)", r -> {
      Theme t = S.themes.get(r.g.group(1));
      return t == null ? fail(404, "Тема не найдена") : themej(t, true);
    });
    on("POST", "/api/v1/workshop", r -> {
      User u = me(r);
      len(r.s("title"), 1, 60, "Название темы");
      return m("id", addTheme(r.s("title"), u.login, theme(r.b.get("theme"))).id);
    });
    on("DELETE", "/api/v1/workshop/(\\w+)", r -> removeOwn(r, S.themes, "Тема не найдена", "Удалить можно только свою тему"));
  }
  static Map<String, Object> plan(String id, String title, int days, int price, int discount) {
    return m("id", id, "title", title, "days", days, "price", price, "pricing", m("discountPercent", discount));
  }
}

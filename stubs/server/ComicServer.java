// Working replacement for the app's servers, which can't be had here: one small HTTP server on
// 127.0.0.1 that the JVM reaches through http.proxyHost/http.proxyPort, so every host the app names
// comes here. It reads the absolute request URI and answers by path from the data files beside it,
// keeping what later calls store in memory. Text replies are Big5 on one line, as the app reads them.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

/**
 * All state lives in these collections. answer, setVersion, feedback and requests synchronize on
 * the instance, so pool threads change that state one at a time. A test can stall every reply by
 * holding the same monitor.
 */
public class ComicServer {
    static final Charset BIG5 = Charset.forName("Big5");
    /**
     * Six list records per page and at most ten pages means at most 60 comics per list. A comment
     * page holds five, a search at most 90 hits and a chat reply the last 20 messages.
     */
    static final int LIST_PAGE = 6, LIST_PAGES = 10, COMMENT_PAGE = 5, SEARCH_MAX = 90, CHAT_PAGE = 20;
    /**
     * notFound sends this body with status 404. Handlers that return it as text get status 200, as
     * listPage does and as the codes route does for an unknown comic.
     */
    static final String NOT_FOUND = "<html><title>404 Not Found</title></html>";

    static class Comic {
        String id, name, initial, catId, category, authors, status, score, updated, intro;
        List<Chapter> vols = new ArrayList<>(), chs = new ArrayList<>();

        /**
         * Takes the highest chapter id under 8000, falls back to the last volume's id, and gives
         * "0" when the comic has neither. Chapters 1 to 12 plus 8001 give "12".
         */
        String latest() {
            int best = 0;
            for (Chapter c : chs) if (c.id < 8000 && c.id > best) best = c.id;
            if (best == 0 && !vols.isEmpty()) best = vols.get(vols.size() - 1).id;
            return "" + best;
        }

        String unit() {
            return chs.isEmpty() ? "集" : "話";
        }

        /**
         * Volumes come first, so a lookup by id through this list finds a volume before a chapter
         * with the same id.
         */
        List<Chapter> all() {
            List<Chapter> l = new ArrayList<>(vols);
            l.addAll(chs);
            return l;
        }
    }

    static class Chapter {
        /**
         * channel picks the image host img<channel>., and dir is the first segment of the page
         * paths. key supplies the three characters that page checks for each page number.
         */
        int id, pages;
        String name, channel, dir, key;
    }

    static class User {
        String id, name, password, admin;
        /**
         * Set by a level-99 comment delete, and a blocked user can post no more comments.
         */
        boolean blocked;
    }

    static class Comment {
        String comic, id, uid, date, text;
        int likes;
    }

    static class Chat {
        String owner, date, text, admin, name;
        int id;
    }

    /**
     * Insertion-ordered maps keep data-file order, which sets the order of keywords, search hits,
     * the all list and user lookups.
     */
    final Map<String, Comic> comics = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Chat> chats = new ArrayList<>();
    /**
     * Maps a user id to the comic ids that user bookmarked, in the order added.
     */
    final Map<String, Set<String>> bookmarks = new LinkedHashMap<>();
    final List<String> feedback = new ArrayList<>();
    final List<String> requests = new ArrayList<>();
    /**
     * Holds the fields of the first app.txt row, sent joined by | for /app/data.html. Index 1 is
     * the version and index 2 its type, which setVersion rewrites.
     */
    String[] app;
    private HttpServer http;

    /** Loads the data files and starts answering on a free port of 127.0.0.1, and points the JVM's HTTP proxy at it. */
    public static ComicServer start(File dataDir) throws IOException {
        // Images are made with AWT and ImageIO, which need headless mode when no display exists.
        System.setProperty("java.awt.headless", "true");
        ComicServer s = new ComicServer();
        s.load(dataDir);
        // Port 0 lets the system pick a free port, read back through port().
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.http.createContext("/", s::handle);
        // A cached pool lets several requests be read at once, and each then waits its turn on
        // answer's monitor.
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.start();
        // These properties apply to the whole JVM and to plain http requests only. A later start
        // overwrites them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + s.port());
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Publishes another app version: the version check reads it from the next call on. */
    public synchronized void setVersion(String version, int type) {
        app[1] = version;
        app[2] = "" + type;
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Every request URI so far, as the app sent it (a POST's form body is not part of it). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * Reads a UTF-8 data file and skips blank and # lines. The -1 limit keeps trailing empty
     * fields, so a||b| gives four fields, the last one empty.
     */
    static List<String[]> rows(File dir, String file) throws IOException {
        List<String[]> l = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, file).toPath(), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#")) l.add(line.split("\\|", -1));
        return l;
    }

    void load(File dir) throws IOException {
        for (String[] r : rows(dir, "comics.txt")) {
            Comic c = new Comic();
            c.id = r[0]; c.name = r[1]; c.initial = r[2]; c.catId = r[3]; c.category = r[4];
            c.authors = r[5]; c.status = r[6]; c.score = r[7]; c.updated = r[8]; c.intro = r[9];
            comics.put(c.id, c);
        }
        for (String[] r : rows(dir, "chapters.txt")) {
            // A range such as 1-12 makes chapters numbered 1 to 12, and a single number makes one
            // chapter. {n} in the name becomes each number, and the comic must already be listed
            // in comics.txt.
            String[] range = r[2].split("-");
            for (int n = Integer.parseInt(range[0]); n <= Integer.parseInt(range[range.length - 1]); n++) {
                Chapter ch = new Chapter();
                ch.id = n; ch.name = r[3].replace("{n}", "" + n); ch.channel = r[4]; ch.dir = r[5];
                ch.pages = Integer.parseInt(r[6]); ch.key = r[7];
                Comic c = comics.get(r[0]);
                (r[1].equals("v") ? c.vols : c.chs).add(ch);
            }
        }
        for (String[] r : rows(dir, "users.txt")) {
            User u = new User();
            u.id = r[0]; u.name = r[1]; u.password = r[2]; u.admin = r[3];
            users.put(u.id, u);
        }
        for (String[] r : rows(dir, "comments.txt")) {
            Comment c = new Comment();
            c.comic = r[0]; c.id = r[1]; c.uid = r[2]; c.likes = Integer.parseInt(r[3]); c.date = r[4]; c.text = r[5];
            comments.add(c);
        }
        for (String[] r : rows(dir, "chats.txt")) {
            Chat c = new Chat();
            c.owner = r[0]; c.id = Integer.parseInt(r[1]); c.admin = r[2]; c.date = r[3]; c.text = r[4];
            // An admin message shows the name admin. Any other message shows the owner's user
            // name, or nothing when the owner is not a user, such as a device id.
            c.name = c.admin.equals("1") ? "admin" : users.containsKey(c.owner) ? users.get(c.owner).name : "";
            chats.add(c);
        }
        for (String[] r : rows(dir, "bookmarks.txt")) bookmarks.computeIfAbsent(r[0], k -> new LinkedHashSet<>()).add(r[1]);
        app = rows(dir, "app.txt").get(0);
    }

    // ---- HTTP ----

    static class Reply {
        /**
         * Defaults to status 200 and Big5 HTML, the form the app reads text replies in.
         */
        int status = 200;
        String type = "text/html; charset=big5";
        byte[] body;

        Reply(String text) {
            // getBytes replaces characters that Big5 cannot hold with the charset's replacement
            // byte.
            body = text.getBytes(BIG5);
        }

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    static class Query {
        final Map<String, String> raw = new LinkedHashMap<>();

        /**
         * Splits on & and then at the first =. A pair with no = or an empty name is dropped, and a
         * repeated name keeps its last value. Values stay percent-encoded until get picks their
         * charset.
         */
        Query(String q) {
            if (q != null) for (String p : q.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) raw.put(p.substring(0, eq), p.substring(eq + 1));
            }
        }

        String get(String name) {
            return get(name, "UTF-8");
        }

        /** The app encodes each parameter in its own charset: GBK, GB2312, Big5 or UTF-8. */
        String get(String name, String charset) {
            String v = raw.get(name);
            if (v == null) return "";
            try {
                // A malformed escape makes decode throw, and then the raw, still-encoded value is
                // returned untrimmed.
                return URLDecoder.decode(v, charset).trim();
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return v;
            }
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            // Through the proxy, the request line carries an absolute URI, so the host comes from
            // it. A direct request falls back to the Host header, which may include a port.
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            // a POST's form fields are read as if they were in the query
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // With no URI query the body alone is used. With both, the body is appended, so a
            // field present in both takes the body's value.
            String query = uri.getRawQuery() == null ? body : body.isEmpty() ? uri.getRawQuery() : uri.getRawQuery() + "&" + body;
            synchronized (this) {
                requests.add(uri.toString());
            }
            r = answer(host == null ? "" : host, uri.getPath(), new Query(query));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = new Reply(NOT_FOUND);
            r.status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        // HttpServer takes length 0 as a chunked reply, so an empty text, such as a search with no
        // hits, is still sent and ends when the stream closes.
        ex.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
        ex.close();
    }

    static Reply notFound() {
        Reply r = new Reply(NOT_FOUND);
        r.status = 404;
        return r;
    }

    synchronized Reply answer(String host, String path, Query q) {
        Matcher m;
        // Routes are tried in order and the first match answers. m keeps the matched groups for
        // the route that uses them.
        if (path.equals("/app/data.html")) return new Reply(String.join("|", app));
        if (path.equals("/app/comic.apk")) return new Reply("application/vnd.android.package-archive", apk());
        if ((m = Pattern.compile("/[im]/keyword\\.html").matcher(path)).matches()) return new Reply(keywords());
        // For example, /i/new-2.html asks for page 2 of the new list, and the prefix may be i or
        // m.
        if ((m = Pattern.compile("/[im]/(.+)-(\\d+)\\.html").matcher(path)).matches()) return new Reply(listPage(m.group(1), Integer.parseInt(m.group(2))));
        if ((m = Pattern.compile("/data/m?js\\.aspx").matcher(path)).matches()) return new Reply(search(q));
        // A face for an unknown user id is plain grey.
        if ((m = Pattern.compile("/pics/appface/(\\d+)\\.jpe").matcher(path)).matches()) return image(48, 48, users.containsKey(m.group(1)) ? m.group(1) : null, null);
        // Covers answer as 105.jpg, as 105s.jpg or with the .jpe ending, whatever number is in the
        // second segment.
        if ((m = Pattern.compile("/pics/\\d+/(\\d+)s?\\.jp[ge]").matcher(path)).matches())
            return comics.containsKey(m.group(1)) ? image(120, 160, m.group(1), null) : notFound();
        if ((m = Pattern.compile("/m?info/(\\d+)\\.html").matcher(path)).matches()) return comics.containsKey(m.group(1)) ? new Reply(info(comics.get(m.group(1)))) : notFound();
        if ((m = Pattern.compile("/(?:comic|manga)/(\\d+)\\.html").matcher(path)).matches()) return comics.containsKey(m.group(1)) ? new Reply(chapterList(comics.get(m.group(1)))) : notFound();
        // An unknown comic here gets the not-found page with status 200, unlike the info and
        // chapter routes.
        if ((m = Pattern.compile("/(?:comics|mangas)/(\\d+)\\.html").matcher(path)).matches()) return comics.containsKey(m.group(1)) ? new Reply(codes(comics.get(m.group(1)))) : new Reply(NOT_FOUND);
        // A path with no page number asks for page 0.
        if ((m = Pattern.compile("/m?comment/(\\d+)(?:-(\\d+))?\\.html").matcher(path)).matches())
            return new Reply(commentPage(m.group(1), m.group(2) == null ? 0 : Integer.parseInt(m.group(2))));
        if (path.equals("/user/appcomment.aspx")) return new Reply(commentAction(q));
        if (path.equals("/user/applogin.aspx")) return new Reply(login(q.get("id"), q.get("pw")));
        if (path.equals("/user/appcheckid.aspx")) return new Reply(findUser(q.get("id")) == null ? "|1|" : "|0|此帳號已被使用");
        if (path.equals("/user/appreg.aspx")) return new Reply(register(q.get("id"), q.get("pw")));
        if (path.equals("/user/appbookmark.aspx")) return new Reply(userBookmarks(q.get("id"), q.get("dels")));
        if (path.equals("/data/comich.aspx")) return new Reply(chapterCheck(q));
        if (path.equals("/user/chat.aspx")) return new Reply(chat(q));
        if (path.equals("/msg/msgedit.aspx")) return new Reply(feedback(q));
        // The groups are dir, comic id, chapter id, a three-digit page number and three key
        // characters.
        if ((m = Pattern.compile("/(\\w+)/(\\d+)/(\\d+)/(\\d{3})_(\\w{3})\\.jpg").matcher(path)).matches()) return page(host, m);
        return notFound();
    }

    // ---- lists and search ----

    List<Comic> list(String name) {
        // Works on a fresh copy, so sorting and filtering never change comics.
        List<Comic> l = new ArrayList<>(comics.values());
        // Scores and dates compare as strings, which orders yyyy-MM-dd dates by time. hot sorts by
        // score, then date, both descending, because reversed applies to the whole chain. The
        // filters keep file order: azc-0-9 keeps digit initials and azm-b keeps b or B. A name
        // none of these match gives null.
        Comparator<Comic> byDate = Comparator.comparing(c -> c.updated);
        if (name.equals("new")) l.sort(byDate.reversed());
        else if (name.equals("hot")) l.sort(Comparator.comparing((Comic c) -> c.score).thenComparing(byDate).reversed());
        else if (name.equals("end")) l.removeIf(c -> !c.status.equals("完"));
        else if (name.startsWith("cat-")) l.removeIf(c -> !c.catId.equals(name.substring(4)));
        else if (name.matches("az[cm]-0-9")) l.removeIf(c -> !c.initial.matches("[0-9]"));
        else if (name.matches("az[cm]-.")) l.removeIf(c -> !c.initial.equalsIgnoreCase(name.substring(4)));
        else if (!name.equals("all")) return null;
        return l;
    }

    String listRecord(Comic c) {
        // The date is characters 2 to 9 of updated, which drops the first two year digits of a
        // yyyy-MM-dd value.
        return String.join(",", c.id, c.catId, c.initial, c.score, c.name, c.authors, c.latest(), c.unit(), c.status,
                c.updated.substring(2, 10));
    }

    String listPage(String name, int page) {
        List<Comic> l = list(name);
        // Page 1 starts at 0 and page 3 at 12. An unknown list, a page outside 1 to 10, or a page
        // past the end gets the not-found text.
        int from = (page - 1) * LIST_PAGE;
        if (l == null || page < 1 || page > LIST_PAGES || from >= l.size()) return NOT_FOUND;
        StringBuilder sb = new StringBuilder();
        for (Comic c : l.subList(from, Math.min(l.size(), from + LIST_PAGE))) sb.append(listRecord(c)).append('|');
        return sb.toString();
    }

    String keywords() {
        List<String> l = new ArrayList<>();
        // Each entry is id_latest name, for comics whose score parses to 4 or more.
        for (Comic c : comics.values()) if (Integer.parseInt(c.score) >= 4) l.add(c.id + "_" + c.latest() + " " + c.name);
        return String.join(",", l);
    }

    String search(Query q) {
        // Both fields are decoded as GB2312, and a leading @ on key is dropped. count is capped at
        // 90 and defaults to 90.
        String start = q.get("start", "GB2312"), key = q.get("key", "GB2312");
        key = key.startsWith("@") ? key.substring(1) : key;
        int count = Math.min(SEARCH_MAX, q.raw.containsKey("count") ? Integer.parseInt(q.get("count")) : SEARCH_MAX);
        List<String> l = new ArrayList<>();
        for (Comic c : comics.values()) {
            // start wins when present and matches a name prefix or the initial in any case.
            // Otherwise key matches inside the name, authors or category, and with both empty
            // nothing matches.
            boolean hit = !start.isEmpty() ? c.name.startsWith(start) || c.initial.equalsIgnoreCase(start)
                    : !key.isEmpty() && (c.name.contains(key) || c.authors.contains(key) || c.category.contains(key));
            // Hits beyond count are skipped, keeping the first ones in file order. These records
            // put the date before latest, unlike listRecord.
            if (hit && l.size() < count)
                l.add(String.join(",", c.id, c.catId, c.initial, c.score, c.name, c.updated.substring(2, 10), c.latest(), c.unit()));
        }
        return String.join("|", l);
    }

    // ---- item ----

    String info(Comic c) {
        // The comment count goes last, and the authors field appears twice in the record.
        long count = comments.stream().filter(x -> x.comic.equals(c.id)).count();
        return String.join("|", c.id, c.catId, c.initial, c.category, c.name, c.authors, c.latest(), c.status, c.authors,
                c.updated, c.intro, c.score, "" + count);
    }

    String chapterList(Comic c) {
        List<String> v = new ArrayList<>(), ch = new ArrayList<>();
        for (Chapter x : c.vols) v.add(x.id + " " + x.name);
        for (Chapter x : c.chs) ch.add(x.id + " " + x.name);
        // Volumes come first, then the <!--ch--> marker, then chapters, each as id and name: 1 A|2
        // B<!--ch-->3 C.
        return String.join("|", v) + "<!--ch-->" + String.join("|", ch);
    }

    String codes(Comic c) {
        List<String> l = new ArrayList<>();
        // Gives one entry per volume, then per chapter: id, channel, dir, page count and key,
        // separated by spaces.
        for (Chapter x : c.all()) l.add(x.id + " " + x.channel + " " + x.dir + " " + x.pages + " " + x.key);
        return String.join("|", l);
    }

    /** A page exists only on its own image host and under the three key characters the page number picks. */
    Reply page(String host, Matcher m) {
        Comic c = comics.get(m.group(2));
        if (c == null) return notFound();
        for (Chapter x : c.all()) {
            if (x.id != Integer.parseInt(m.group(3))) continue;
            // Page n gives i = n - 1, and the key offset is the last digit of i times three plus
            // its tens digit. Page 13 gives i = 12 and offset 2*3+1 = 7, so key characters 7 to 9.
            int i = Integer.parseInt(m.group(4)) - 1, at = (i % 10) * 3 + (i / 10) % 10;
            // i < 0 is tested first, so page 000 is refused before substring sees a negative
            // offset. The dir, the host prefix img<channel>. and the three characters must all
            // match.
            if (i < 0 || i >= x.pages || !x.dir.equals(m.group(1)) || !host.startsWith("img" + x.channel + ".")
                    || !x.key.substring(at, at + 3).equals(m.group(5))) return notFound();
            return image(600, 900, c.id, "" + (i + 1));
        }
        return notFound();
    }

    // ---- comments ----

    String commentRecord(Comment c, boolean hot, int further, int total, int floor) {
        User u = users.get(c.uid);
        // Commas and pipes would split the record or the list, so they are sent as character
        // references.
        String text = c.text.replace(",", "&#44;").replace("|", "&#139;");
        // The fields are hot flag, id, user id, user name, text, date, likes, older page count,
        // total, floor and a constant 1.
        return String.join(",", hot ? "1" : "0", c.id, c.uid, u == null ? "" : u.name, text, c.date, "" + c.likes,
                "" + further, "" + total, "" + floor, "1");
    }

    /** Page 0 holds the hot comments and the newest ones; the older ones follow on pages counted down to 1. */
    String commentPage(String comic, int page) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments) if (c.comic.equals(comic)) l.add(c);
        // further counts the pages beyond page 0: 12 comments give (7 + 4) / 5 = 2, and five or
        // fewer give 0.
        int total = l.size(), further = (Math.max(0, total - COMMENT_PAGE) + COMMENT_PAGE - 1) / COMMENT_PAGE;
        List<String> out = new ArrayList<>();
        if (page == 0) {
            // Takes up to two comments with 3 or more likes, most liked first, with ties in file
            // order. Their floor is their place in file order.
            l.stream().filter(c -> c.likes >= 3).sorted(Comparator.comparingInt((Comment c) -> -c.likes)).limit(2)
                    .forEach(c -> out.add(commentRecord(c, true, further, total, l.indexOf(c) + 1)));
        }
        // Counting from the newest, page 0 takes items 0 to 4 and page p starts at 5 + (further -
        // p) * 5. With 12 comments, page 2 covers items 5 to 9 (floors 7 to 3), and page 1 covers
        // items 10 and 11 (floors 2 and 1).
        int from = page == 0 ? 0 : COMMENT_PAGE + (further - page) * COMMENT_PAGE;
        if (page < 0 || page > further) return "";
        for (int i = from; i < Math.min(total, from + COMMENT_PAGE); i++) {
            Comment c = l.get(total - 1 - i);
            out.add(commentRecord(c, false, further, total, total - i));
        }
        return String.join("|", out);
    }

    String commentAction(Query q) {
        String comic = q.get("itemid");
        // likes and unlikes are comma-separated comment ids of this comic. A count never drops
        // below 0, and the reply is |1| whatever matched.
        if (q.raw.containsKey("likes") || q.raw.containsKey("unlikes")) {
            for (Comment c : comments) {
                if (!c.comic.equals(comic)) continue;
                if (Arrays.asList(q.get("likes").split(",")).contains(c.id)) c.likes++;
                if (Arrays.asList(q.get("unlikes").split(",")).contains(c.id) && c.likes > 0) c.likes--;
            }
            return "|1|";
        }
        if (q.raw.containsKey("del")) {
            int level = Integer.parseInt(q.get("del"));
            String uid = q.get("userid"), id = q.get("id");
            // Any level other than 1, and any request that names aid, needs aid to be an admin
            // whose password is pw.
            if (level != 1 || q.raw.containsKey("aid")) {
                User a = users.get(q.get("aid"));
                if (a == null || !a.password.equals(q.get("pw")) || a.admin.equals("0")) return "|0|沒有權限";
            }
            int before = comments.size();
            // Level 1 removes the one comment with this id by this user. A higher level removes
            // all that user's comments on the comic, and level 99 also blocks the user.
            comments.removeIf(c -> c.comic.equals(comic) && c.uid.equals(uid) && (level > 1 || c.id.equals(id)));
            if (level == 99 && users.containsKey(uid)) users.get(uid).blocked = true;
            return before > comments.size() ? "|1|" : "|0|找不到留言";
        }
        // The checks for a new comment run in this order, so a blocked user is told of the block
        // before an empty text is looked at.
        User u = users.get(q.get("userid"));
        String text = q.get("text", "GBK");
        if (u == null) return "|0|請先登入";
        if (u.blocked) return "|0|您已被禁止留言";
        if (text.isEmpty() || !comics.containsKey(comic)) return "|0|留言不可空白";
        Comment c = new Comment();
        c.comic = comic; c.uid = u.id; c.text = text; c.date = now();
        // The new id is one above the highest id over every comic's comments, or 1 when there are
        // none.
        c.id = "" + (comments.stream().mapToInt(x -> Integer.parseInt(x.id)).max().orElse(0) + 1);
        comments.add(c);
        int total = (int) comments.stream().filter(x -> x.comic.equals(comic)).count();
        // The reply echoes the stored record, with its floor equal to the comic's new total.
        return "|1|" + commentRecord(c, false, 0, total, total);
    }

    // ---- users, bookmarks, chat, feedback ----

    User findUser(String name) {
        // Matches by name in any case, not by id, and the first user in load order wins.
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    /** The stored user record: no VIP card and no expiry are ever handed out. */
    static String userRecord(User u) {
        // The leading |1| marks success, while login and register report failures as bare messages
        // without it. Six empty fields stand between the password and admin.
        return "|1|" + u.id + "|" + u.name + "|" + u.password + "|||||||" + u.admin + "|";
    }

    String login(String name, String pw) {
        User u = findUser(name);
        if (u == null || !u.password.equals(pw)) return "帳號或密碼錯誤";
        return userRecord(u);
    }

    String register(String name, String pw) {
        // A name must have 6 to 12 characters with no space, slash, pipe, comma, backslash, plus
        // or semicolon. A password must have 6 to 12 characters of any kind.
        if (name.length() < 6 || name.length() > 12 || name.matches(".*[ /|,\\\\+;].*")) return "帳號格式錯誤";
        if (pw.length() < 6 || pw.length() > 12) return "密碼格式錯誤";
        if (findUser(name) != null) return "此帳號已被使用";
        User u = new User();
        // The new id is one above the highest numeric id, or 1001 when there are no users: ids
        // 1001 and 1002 give 1003.
        u.id = "" + (users.keySet().stream().mapToInt(Integer::parseInt).max().orElse(1000) + 1);
        u.name = name; u.password = pw; u.admin = "0";
        users.put(u.id, u);
        return userRecord(u);
    }

    String userBookmarks(String uid, String dels) {
        // Asking about an unknown user creates an empty set for that user.
        Set<String> b = bookmarks.computeIfAbsent(uid, k -> new LinkedHashSet<>());
        if (!dels.isEmpty()) {
            // A dels list removes those ids and answers |ok| without listing anything.
            b.removeAll(Arrays.asList(dels.split(",")));
            return "|ok|";
        }
        List<String> l = new ArrayList<>();
        // Each entry is id|name-latest, and entries are joined by commas. Bookmarked ids no longer
        // in comics are skipped.
        for (String id : b) if (comics.containsKey(id)) l.add(id + "|" + comics.get(id).name + "-" + comics.get(id).latest());
        return String.join(",", l);
    }

    /** Saves the user's bookmarks and tells the latest chapter of each, with its date. */
    String chapterCheck(Query q) {
        String uid = q.get("userid");
        List<String> ids = new ArrayList<>();
        for (String id : q.get("ids").split(",")) if (!id.isEmpty()) ids.add(id);
        // With no userid nothing is stored, but the reply is still given.
        if (!uid.isEmpty()) {
            Set<String> b = bookmarks.computeIfAbsent(uid, k -> new LinkedHashSet<>());
            b.addAll(ids);
            // Removal runs after adding, so an id in both ids and dels ends up removed but is
            // still reported below.
            b.removeAll(Arrays.asList(q.get("dels").split(",")));
        }
        List<String> l = new ArrayList<>();
        // Each entry is id=latest,date, where the date is the first ten characters of updated.
        for (String id : ids) if (comics.containsKey(id)) l.add(id + "=" + comics.get(id).latest() + "," + comics.get(id).updated.substring(0, 10));
        return String.join("|", l);
    }

    String chat(Query q) {
        // Messages belong to the user id, or to the imei when no user id is given, so each device
        // keeps its own thread.
        String uid = q.get("userid"), owner = uid.isEmpty() ? q.get("imei") : uid;
        if (q.raw.containsKey("submit")) {
            // Decoded as GBK. Commas and pipes become their full-width forms so they cannot split
            // the reply.
            String text = q.get("text", "GBK").replace(",", "，").replace("|", "｜");
            if (text.isEmpty()) return "|0|";
            Chat c = new Chat();
            c.owner = owner; c.admin = "0"; c.date = now(); c.text = text;
            c.name = users.containsKey(uid) ? users.get(uid).name : "";
            // The id is one above the highest id among all owners' messages.
            c.id = chats.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
            chats.add(c);
            return "|1|";
        }
        // Clearing removes the owner's messages and then falls through to the listing, which is
        // then empty.
        if (q.raw.containsKey("clear")) chats.removeIf(c -> c.owner.equals(owner));
        // the newest page of the messages before the given id
        int before = q.raw.containsKey("id") ? Integer.parseInt(q.get("id")) : Integer.MAX_VALUE;
        List<Chat> l = new ArrayList<>();
        for (Chat c : chats) if (c.owner.equals(owner) && c.id < before) l.add(c);
        StringBuilder sb = new StringBuilder();
        // Returns the last 20 of the owner's messages before the id, oldest first. With messages 1
        // to 45, no id gives 26 to 45 and id 26 gives 6 to 25.
        for (Chat c : l.subList(Math.max(0, l.size() - CHAT_PAGE), l.size()))
            sb.append("|i=").append(c.id).append(",a=").append(c.admin).append(",u=").append(c.name)
                    .append(",d=").append(c.date).append(",t=").append(c.text);
        return sb.toString();
    }

    String feedback(Query q) {
        // Title and content are decoded as Big5 and fuserid as UTF-8, and the stored line is
        // user|title|content.
        String content = q.get("content", "Big5");
        if (!q.raw.containsKey("submit") || content.isEmpty()) return "|fail|";
        feedback.add(q.get("fuserid") + "|" + q.get("title", "Big5") + "|" + content);
        return "|ok|";
    }

    static String now() {
        // Makes a new formatter on each call, since SimpleDateFormat instances are not safe to
        // share between threads. The time is in the JVM's default zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- generated files ----

    /** A plain placeholder picture: a colour taken from the comic or user, and the page number drawn in bars. */
    static Reply image(int w, int h, String owner, String number) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The same owner string always gives the same hue, so a comic's cover and pages share a
        // colour. A negative hashCode gives a negative hue, which getHSBColor wraps into range.
        g.setColor(owner == null ? Color.LIGHT_GRAY : Color.getHSBColor((owner.hashCode() % 360) / 360f, 0.35f, 0.95f));
        g.fillRect(0, 0, w, h);
        if (number != null) {
            g.setColor(Color.BLACK);
            // Each digit is size wide with half a size between digits. For a 600-wide page, size
            // is 100, the two digits of 12 span 300, and x starts at 150.
            int size = w / 6, x = (w - number.length() * size * 3 / 2) / 2;
            for (char d : number.toCharArray()) {
                // Each digit spans size above and below the middle, so on a 900-high page it runs
                // from 350 to 550.
                digit(g, d - '0', x, h / 2 - size, size);
                x += size * 3 / 2;
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Reply("image/jpeg", out.toByteArray());
    }

    /** Draws one digit as a seven-segment figure, size wide and twice as tall. */
    static void digit(Graphics2D g, int d, int x, int y, int size) {
        int[] segments = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        // Bars are a fifth of size thick but at least 2 pixels, so 20 for a size of 100.
        int t = Math.max(2, size / 5), s = segments[d];
        // Bit 1 draws the top bar, 2 and 4 the upper and lower right, 8 the bottom, 16 and 32 the
        // lower and upper left, and 64 the middle.
        if ((s & 1) != 0) g.fillRect(x, y, size, t);
        if ((s & 2) != 0) g.fillRect(x + size - t, y, t, size);
        if ((s & 4) != 0) g.fillRect(x + size - t, y + size, t, size);
        if ((s & 8) != 0) g.fillRect(x, y + 2 * size - t, size, t);
        if ((s & 16) != 0) g.fillRect(x, y + size, t, size);
        if ((s & 32) != 0) g.fillRect(x, y, t, size);
        if ((s & 64) != 0) g.fillRect(x, y + size - t / 2, size, t);
    }

    /** The file that the version file names: a plain archive standing in for the new APK. */
    static byte[] apk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // toByteArray runs after the try because closing the ZipOutputStream writes the end of the
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("Stand-in for the new version's APK.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }
}

/*
 * Stand-in for the player's online lyric server: the host that LyricFetchThread asks for
 * "cgi-bin/q" (directly, or through the WAP gateway with an X-Online-Host header). There is no
 * such server here, so this one answers the same request from a folder of .lrc files on this
 * machine. It binds 127.0.0.1 only; the emulator reaches it through the JVM properties
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT, which route both of the player's routes here.
 *
 *   java -cp target/classes lyricserver.LyricServer PORT LRC_FOLDER
 *
 * GET /cgi-bin/q?title=T&artist=A&raw=1|2&... (other parameters are ignored)
 *   raw=1: the best match's LRC text, UTF-8 without BOM (404 and no body when nothing matches)
 *   raw=2: <lrc_list><lrc title=".." artist=".."><content>LRC</content></lrc>...</lrc_list>,
 *          UTF-8, every match, best first (an empty list when nothing matches)
 * A file's title and artist come from its [ti:] and [ar:] tags, else from its name
 * "artist-title.lrc" (or "title.lrc"). Files are read as UTF-8 or UTF-16 with a BOM, UTF-8, or
 * else GBK (GB2312). The folder is read again on every request.
 */
package lyricserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class LyricServer implements HttpHandler {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern TAG = Pattern.compile("\\[(ti|ar):([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);

    private final File folder;

    /** One .lrc file of the folder with what it is matched by, and its score for a query. */
    private static final class Lyric {
        String name, title, artist, text;
        int score;
    }

    public LyricServer(File folder) {
        this.folder = folder;
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port; see getAddress()). */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/cgi-bin/q", new LyricServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java lyricserver.LyricServer PORT LRC_FOLDER");
            System.exit(2);
        }
        File folder = new File(args[1]);
        HttpServer server = start(Integer.parseInt(args[0]), folder);
        System.out.println("lyric server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + folder.getAbsolutePath());
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String raw = query.get("raw");
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = new byte[0];
            } else if ("1".equals(raw) || "2".equals(raw)) {
                List<Lyric> matches = find(query.get("title"), query.get("artist"));
                if ("1".equals(raw)) {
                    status = matches.isEmpty() ? 404 : 200;
                    body = matches.isEmpty() ? new byte[0] : matches.get(0).text.getBytes(UTF8);
                } else {
                    StringBuilder xml = new StringBuilder("<lrc_list>");
                    for (Lyric lyric : matches) {
                        xml.append("<lrc title=\"").append(escape(lyric.title)).append("\" artist=\"")
                                .append(escape(lyric.artist)).append("\"><content>").append(escape(lyric.text))
                                .append("</content></lrc>");
                    }
                    body = xml.append("</lrc_list>").toString().getBytes(UTF8);
                }
            } else {
                status = 400;
                body = new byte[0];
            }
        } catch (RuntimeException e) {
            status = 500;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type",
                status == 200 && body.length > 0 && body[0] == '<' ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /** Every .lrc file matching the title (and the artist, when both sides name one), best first. */
    List<Lyric> find(String title, String artist) {
        List<Lyric> matches = new ArrayList<Lyric>();
        String wantTitle = norm(title), wantArtist = norm(artist);
        File[] files = folder.listFiles();
        if (wantTitle.length() == 0 || files == null) {
            return matches;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().toLowerCase(Locale.ROOT).endsWith(".lrc")) {
                continue;
            }
            Lyric lyric = read(file);
            if (lyric == null) {
                continue;
            }
            String haveTitle = norm(lyric.title), haveArtist = norm(lyric.artist);
            int score;
            if (wantTitle.equals(haveTitle)) {
                score = 4;
            } else if (wantTitle.equals(norm(lyric.name)) || wantTitle.equals(haveArtist + haveTitle)
                    || wantTitle.equals(haveTitle + haveArtist)) {
                score = 3; // a file name such as "Artist - Title"
            } else {
                continue;
            }
            if (wantArtist.length() > 0 && haveArtist.length() > 0) {
                if (!wantArtist.equals(haveArtist)) {
                    continue;
                }
                score += 2;
            }
            lyric.score = score;
            matches.add(lyric);
        }
        Collections.sort(matches, new Comparator<Lyric>() {
            public int compare(Lyric a, Lyric b) {
                return b.score - a.score;
            }
        });
        return matches;
    }

    private static Lyric read(File file) {
        byte[] bytes;
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                bytes = out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
        Lyric lyric = new Lyric();
        lyric.text = decode(bytes);
        String name = file.getName();
        lyric.name = name.substring(0, name.length() - 4);
        int dash = lyric.name.indexOf('-');
        lyric.title = dash < 0 ? lyric.name : lyric.name.substring(dash + 1).trim();
        lyric.artist = dash < 0 ? "" : lyric.name.substring(0, dash).trim();
        Matcher tag = TAG.matcher(lyric.text);
        while (tag.find()) {
            if (tag.group(2).trim().length() == 0) {
                continue;
            }
            if (tag.group(1).equalsIgnoreCase("ti")) {
                lyric.title = tag.group(2).trim();
            } else {
                lyric.artist = tag.group(2).trim();
            }
        }
        return lyric;
    }

    /** Text of a file: UTF-8/UTF-16 by BOM (dropped), else UTF-8 when it decodes, else GBK. */
    static String decode(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
            return new String(b, 3, b.length - 3, UTF8);
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
            return new String(b, 2, b.length - 2, Charset.forName("UTF-16LE"));
        }
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, Charset.forName("UTF-16BE"));
        }
        try {
            return UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, Charset.forName("GBK"));
        }
    }

    /** Lower case, letters and digits only, so "Artist A - One" and "artist a-one" are equal. */
    private static String norm(String s) {
        StringBuilder out = new StringBuilder();
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (Character.isLetterOrDigit(s.charAt(i))) {
                    out.append(Character.toLowerCase(s.charAt(i)));
                }
            }
        }
        return out.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                } catch (IllegalArgumentException e) {
                    // a malformed escape: the parameter is left out
                }
            }
        }
        return query;
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\r': out.append("&#13;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}

/*
 * Stand-in for the report server that runs on the user's PC (it cannot be had here). Only what the
 * app sends and expects: POST multipart/form-data on /api/chunk, on 127.0.0.1 only.
 *   - with a KEY, a missing or different X-Api-Key header answers 401;
 *   - a body without the reunion and index fields (the app's connection test) answers 400;
 *   - otherwise 200: the part is kept in FOLDER/<reunion>/<arrival>_part<index>/, a .txt file per
 *     text field and each file under its own name, and one line is printed for it.
 * It transcribes and writes no report.
 *
 * Run: java stubs/ReportServer.java PORT [KEY] [FOLDER]   (FOLDER defaults to received-parts)
 * The app then uses the server address http://127.0.0.1:PORT/api/chunk.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = args.length > 1 && !args[1].isEmpty() ? args[1] : null;
        Path folder = Path.of(args.length > 2 ? args[2] : "received-parts");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/chunk", exchange -> {
            try (exchange) {
                exchange.sendResponseHeaders(handle(exchange, key, folder), -1);
            }
        });
        server.start();
        System.out.println("Report server stand-in on http://127.0.0.1:" + port + "/api/chunk, parts in " + folder);
    }

    private static synchronized int handle(HttpExchange exchange, String key, Path folder) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) return 405;
        if (key != null && !key.equals(exchange.getRequestHeaders().getFirst("X-Api-Key"))) return 401;
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) return 400;
        byte[] body = exchange.getRequestBody().readAllBytes();

        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] delimiter = ("\r\n--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        // A leading CRLF makes the first delimiter look like the others.
        byte[] data = concat("\r\n".getBytes(StandardCharsets.ISO_8859_1), body);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int end = indexOf(data, delimiter, partStart);
            if (end < 0) break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0 || headersEnd > end) return 400;
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, end);
            Matcher name = NAME.matcher(headers);
            if (!name.find()) return 400;
            Matcher filename = FILENAME.matcher(headers);
            if (filename.find()) files.put(filename.group(1), content);
            else fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            start = end;
        }
        if (!fields.containsKey("reunion") || !fields.containsKey("index")) return 400;

        Path meeting = folder.resolve(safe(fields.get("reunion")));
        Files.createDirectories(meeting);
        long arrival;
        try (var parts = Files.list(meeting)) {
            arrival = parts.count() + 1;
        }
        Path part = meeting.resolve(String.format("%03d_part%s", arrival, safe(fields.get("index"))));
        Files.createDirectories(part);
        StringBuilder line = new StringBuilder("reunion=" + fields.get("reunion") + " index=" + fields.get("index")
                + " last=" + fields.get("last") + " mode=" + fields.get("mode"));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            Files.writeString(part.resolve(safe(field.getKey()) + ".txt"), field.getValue());
            if (!Arrays.asList("reunion", "index", "last", "mode").contains(field.getKey())) {
                line.append(' ').append(field.getKey()).append('=').append(field.getValue().length()).append(" chars");
            }
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(part.resolve(safe(file.getKey())), file.getValue());
            line.append(' ').append(file.getKey()).append('=').append(file.getValue().length).append(" bytes");
        }
        System.out.println(line);
        return 200;
    }

    private static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

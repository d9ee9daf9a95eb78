// Stand-in on 127.0.0.1 for the two servers the app calls: the Google Apps Script web app
// (GET /exec?sheetName=S&range=R answers the range's values from stubs/sheets/S.csv) and the
// update server (GET /version_info answers stubs/version_info.json).
// Run from the project root: java stubs/StubServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern CELL = Pattern.compile("([A-Z]+)([1-9][0-9]*)");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/exec", exchange -> send(exchange, readRange(query(exchange))));
        server.createContext("/version_info", exchange -> send(exchange, Files.readString(Path.of("stubs/version_info.json"))));
        server.start();
        System.out.println("Stand-in servers on http://127.0.0.1:" + args[0]);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    /** The non-empty values of an A1 range (B2 or A1:C3), row by row, as the web app answers them. */
    private static String readRange(Map<String, String> params) throws IOException {
        String sheet = params.getOrDefault("sheetName", "");
        Path file = Path.of("stubs/sheets", sheet + ".csv");
        if (!Files.isRegularFile(file)) return error("Sheet not found: " + sheet);
        String range = params.getOrDefault("range", "");
        String[] ends = range.split(":", -1);
        Matcher from = CELL.matcher(ends[0]), to = CELL.matcher(ends[ends.length - 1]);
        if (ends.length > 2 || !from.matches() || !to.matches()) return error("Invalid range: " + range);
        int firstColumn = column(from.group(1)), lastColumn = column(to.group(1));
        int firstRow = Integer.parseInt(from.group(2)), lastRow = Integer.parseInt(to.group(2));
        List<String> rows = Files.readAllLines(file);
        StringJoiner urls = new StringJoiner(", ", "{\"urls\": [", "]}").setEmptyValue("");
        for (int row = Math.min(firstRow, lastRow); row <= Math.max(firstRow, lastRow) && row <= rows.size(); row++) {
            String[] cells = rows.get(row - 1).split(",", -1);
            for (int col = Math.min(firstColumn, lastColumn); col <= Math.max(firstColumn, lastColumn) && col <= cells.length; col++) {
                String value = cells[col - 1].trim();
                if (!value.isEmpty()) urls.add(quote(value));
            }
        }
        return urls.length() == 0 ? error("No value in range " + range) : urls.toString();
    }

    private static int column(String letters) {
        int column = 0;
        for (char letter : letters.toCharArray()) column = column * 26 + letter - 'A' + 1;
        return column;
    }

    private static String error(String message) {
        return "{\"error\": " + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

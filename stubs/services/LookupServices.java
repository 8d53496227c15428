package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the IMEI lookup services the app reaches: the GSMA one (ImeiGlobal), Peru's
 * (ImeiPeru), Ecuador's page and captcha form (ImeiEcuador, EcuadorFragment) and Colombia's
 * captcha form (ColombiaFragment). It answers from its own small list of IMEIs; any other IMEI is
 * clean. The app's addresses stay as they are: start() points the JVM's HTTP proxy at this
 * server, which then receives every request and tells the services apart by path. Pages go out
 * gzipped to a client that asks for it.
 *
 * Run alone: java -cp target/test-classes services.LookupServices PORT
 */
public class LookupServices {

    static final String REPORTED = "reported", STOLEN = "stolen", BLOCKED = "blocked",
            LOST = "lost", RECOVERED = "recovered", APPROVED = "approved";

    /** The IMEIs the services know, with their states. */
    static final Map<String, Set<String>> IMEIS = new HashMap<>();

    static {
        IMEIS.put("356938035643809", states(REPORTED, STOLEN, BLOCKED, LOST));
        IMEIS.put("490154203237518", states(APPROVED));
        IMEIS.put("352099001761481", states(RECOVERED, APPROVED));
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    /** Captcha text and ViewState of each session. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private volatile String lastCaptcha;

    private LookupServices(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the services on a free port and sends the app's HTTP requests to them. */
    public static LookupServices start() throws IOException {
        LookupServices services = new LookupServices(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(services.server.getAddress().getPort()));
        return services;
    }

    public void stop() {
        server.stop(0);
    }

    /** The text of the captcha drawn last, as a person reading the image would type it. */
    public String lastCaptcha() {
        return lastCaptcha;
    }

    public static void main(String[] args) throws IOException {
        LookupServices services = new LookupServices(Integer.parseInt(args[0]));
        System.out.println("Lookup services on 127.0.0.1:" + services.server.getAddress().getPort());
    }

    private static Set<String> states(String... states) {
        return new HashSet<>(Arrays.asList(states));
    }

    private static boolean is(String imei, String state) {
        return IMEIS.getOrDefault(imei, Collections.<String>emptySet()).contains(state);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().split(";")[0];
        Map<String, String> form = form(uri.getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream body = exchange.getRequestBody();
            form.putAll(form(new String(body.readAllBytes(), StandardCharsets.UTF_8)));
        }
        String imei = form.getOrDefault("imei", "");

        switch (path) {
            case "/consulta":
                page(exchange, "<p>El IMEI " + imei + (is(imei, REPORTED) ? " Si se encuentra" : " No se encuentra")
                        + " en la lista de equipos reportados.</p>");
                break;
            case "/consultaimei":
                page(exchange, "<p>IMEI " + imei + ": " + (is(imei, STOLEN) ? "ROBADO " : "")
                        + (is(imei, BLOCKED) ? "BLOQUEADO " : "") + (is(imei, LOST) ? "PERDIDO " : "")
                        + (is(imei, RECOVERED) ? "RECUPERADO " : "") + "</p>");
                break;
            case "/sicoeirquery/pages/main/public/consultaImei.jsf":
                page(exchange, "<input type=\"hidden\" id=\"hf_robado\" value=\"" + yesNo(imei, STOLEN) + "\">"
                        + "<input type=\"hidden\" id=\"hf_homologado\" value=\"" + yesNo(imei, APPROVED) + "\">");
                break;
            case "/sicoeirquery/pages/main/public/consultaIndividualWeb.jsf":
                ecuadorForm(exchange, form);
                break;
            case "/sicoeirquery/simpleCaptcha.png":
            case "/ConsultaPublicaIMEI/jcaptcha":
                captcha(exchange, path.substring(0, path.indexOf('/', 1)));
                break;
            case "/ConsultaPublicaIMEI/Consulta":
                String[] session = sessions.get(sessionId(exchange));
                imei = form.getOrDefault("IMEI", "");
                if (session == null || !form.getOrDefault("j_captcha_response", "").equals(session[0])) {
                    page(exchange, "<p>Usted ha digitado el captcha incorrecto.</p>");
                } else {
                    page(exchange, "<table><tr><td>IMEI</td><td>" + imei + "</td></tr>"
                            + (is(imei, STOLEN) ? "<tr><td class=\"azlc\">Robo</td></tr>" : "")
                            + (is(imei, BLOCKED) ? "<tr><td class=\"azlc\">Bloqueo</td></tr>" : "")
                            + (is(imei, LOST) ? "<tr><td class=\"azlc\">Extravío</td></tr>" : "")
                            + "</table>");
                }
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
        }
    }

    /** GET opens a session and gives its ViewState; POST checks the captcha and answers. */
    private void ecuadorForm(HttpExchange exchange, Map<String, String> form) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            String id = newSession(exchange, "/sicoeirquery");
            page(exchange, "<form id=\"bodyForm\"><input type=\"hidden\" name=\"javax.faces.ViewState\""
                    + " id=\"javax.faces.ViewState\" value=\"" + sessions.get(id)[1] + "\"></form>");
            return;
        }
        String[] session = sessions.get(sessionId(exchange));
        String imei = form.getOrDefault("bodyForm:txtImei", "");
        if (session == null || !session[1].equals(form.get("javax.faces.ViewState"))
                || !form.getOrDefault("bodyForm:CaptchaID", "").equals(session[0])) {
            page(exchange, "<span>Ingrese correctamente el texto de la imagen</span>");
        } else if (!imei.matches("\\d{15}")) {
            page(exchange, "<span>Consulta sin datos</span>");
        } else {
            page(exchange, "<table id=\"bodyForm:imeiEstadoNegativoPG\"><tr><td>IMEI</td><td>" + imei + "</td></tr>"
                    + "<tr><td>Estado</td><td>" + (is(imei, STOLEN) ? "Robado" : "Sin reporte") + "</td></tr>"
                    + "<tr><td>Homologado</td><td>&nbsp;" + yesNo(imei, APPROVED) + "&nbsp;</td></tr></table>");
        }
    }

    /** Draws a new captcha for the caller's session, opening one when it has none. */
    private void captcha(HttpExchange exchange, String cookiePath) throws IOException {
        String id = sessionId(exchange);
        if (id == null || !sessions.containsKey(id)) {
            id = newSession(exchange, cookiePath);
        }
        String text = randomText(5);
        sessions.get(id)[0] = text;
        lastCaptcha = text;

        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 160, 50);
        graphics.setColor(Color.GRAY);
        for (int i = 0; i < 6; i++) {
            graphics.drawLine(RANDOM.nextInt(160), RANDOM.nextInt(50), RANDOM.nextInt(160), RANDOM.nextInt(50));
        }
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        graphics.drawString(text, 18, 36);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png.toByteArray());
        }
    }

    private String newSession(HttpExchange exchange, String cookiePath) {
        String id = randomText(24);
        sessions.put(id, new String[]{null, randomText(16) + ":" + randomText(8)});
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=" + cookiePath);
        return id;
    }

    /** The session named in the path (;jsessionid=) or else in the JSESSIONID cookie. */
    private static String sessionId(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        if (path.contains(";jsessionid=")) {
            return path.substring(path.indexOf(";jsessionid=") + 12);
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("JSESSIONID=")) {
                    return cookie.substring(11);
                }
            }
        }
        return null;
    }

    private static String yesNo(String imei, String state) {
        return is(imei, state) ? "SI" : "NO";
    }

    private static String randomText(int length) {
        String letters = "abcdefghkmnprstuvwxyz23456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return text.toString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void page(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = ("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(bytes);
            }
            bytes = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

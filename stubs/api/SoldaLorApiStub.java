// Stand-in for the SoldaLor API, which can't be had here: only POST /api/pedidos, the call that
// CheckoutActivity makes, with orders kept in memory. JDK only. Run it alone with
// `java stubs/api/SoldaLorApiStub.java 8080`, or start it from a test on a free port.
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SoldaLorApiStub {
  private final HttpServer server;
  private final List<Map<String, Object>> orders = new ArrayList<>();

  private SoldaLorApiStub(HttpServer server) {
    this.server = server;
  }

  /** Starts on 127.0.0.1; port 0 takes a free one. */
  public static SoldaLorApiStub start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    SoldaLorApiStub stub = new SoldaLorApiStub(server);
    server.createContext("/api/pedidos", stub::handleOrder);
    server.start();
    return stub;
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** The orders created so far; order n is at index n - 1. */
  public synchronized List<Map<String, Object>> orders() {
    return new ArrayList<>(orders);
  }

  public void stop() {
    server.stop(0);
  }

  private void handleOrder(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        answer(exchange, 405, "{\"erro\":\"Método não permitido.\"}");
        return;
      }
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
        answer(exchange, 401, "{\"erro\":\"Faça login para enviar o pedido.\"}");
        return;
      }
      Object parsed;
      try {
        parsed = new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).document();
      } catch (RuntimeException invalid) {
        parsed = null;
      }
      if (!(parsed instanceof Map)) {
        answer(exchange, 400, "{\"erro\":\"Pedido ilegível.\"}");
        return;
      }
      @SuppressWarnings("unchecked") Map<String, Object> order = (Map<String, Object>) parsed;
      Object lojaId = order.get("loja_id");
      Object items = order.get("itens");
      if (!(items instanceof List) || ((List<?>) items).isEmpty()) {
        answer(exchange, 422, "{\"erro\":\"O pedido não tem itens.\"}");
        return;
      }
      double total = 0d;
      for (Object item : (List<?>) items) {
        Map<?, ?> fields = item instanceof Map ? (Map<?, ?>) item : Map.of();
        Object itemLoja = fields.get("loja_id");
        if (itemLoja != null && !itemLoja.equals(lojaId)) {
          answer(exchange, 422, "{\"erro\":\"Há itens de outra loja no pedido.\"}");
          return;
        }
        Object subtotal = fields.get("subtotal_estimado");
        if (subtotal instanceof Double) total += Math.max(0d, (Double) subtotal);
      }
      int id;
      synchronized (this) {
        orders.add(order);
        id = orders.size();
      }
      answer(exchange, 201, "{\"id\":" + id + ",\"total\":" + total + "}");
    }
  }

  private static void answer(HttpExchange exchange, int status, String json) throws IOException {
    byte[] body = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** Reads JSON into maps, lists, strings, doubles, booleans and null; throws on anything else. */
  private static final class Json {
    private final String text;
    private int at;

    Json(String text) {
      this.text = text;
    }

    Object document() {
      Object value = value();
      skipSpace();
      if (at != text.length()) throw new IllegalArgumentException("trailing text at " + at);
      return value;
    }

    private Object value() {
      skipSpace();
      if (at >= text.length()) throw new IllegalArgumentException("unexpected end");
      char c = text.charAt(at);
      if (c == '{') return object();
      if (c == '[') return array();
      if (c == '"') return string();
      if (text.startsWith("true", at)) { at += 4; return Boolean.TRUE; }
      if (text.startsWith("false", at)) { at += 5; return Boolean.FALSE; }
      if (text.startsWith("null", at)) { at += 4; return null; }
      int start = at;
      while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
      return Double.parseDouble(text.substring(start, at));
    }

    private Map<String, Object> object() {
      Map<String, Object> map = new LinkedHashMap<>();
      at++;
      skipSpace();
      if (peek() == '}') { at++; return map; }
      while (true) {
        skipSpace();
        if (peek() != '"') throw new IllegalArgumentException("expected a key at " + at);
        String key = string();
        skipSpace();
        expect(':');
        map.put(key, value());
        skipSpace();
        if (peek() == '}') { at++; return map; }
        expect(',');
      }
    }

    private List<Object> array() {
      List<Object> list = new ArrayList<>();
      at++;
      skipSpace();
      if (peek() == ']') { at++; return list; }
      while (true) {
        list.add(value());
        skipSpace();
        if (peek() == ']') { at++; return list; }
        expect(',');
      }
    }

    private String string() {
      StringBuilder out = new StringBuilder();
      at++;
      while (true) {
        char c = text.charAt(at++);
        if (c == '"') return out.toString();
        if (c != '\\') { out.append(c); continue; }
        char escape = text.charAt(at++);
        switch (escape) {
          case 'b': out.append('\b'); break;
          case 'f': out.append('\f'); break;
          case 'n': out.append('\n'); break;
          case 'r': out.append('\r'); break;
          case 't': out.append('\t'); break;
          case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
          default: out.append(escape);
        }
      }
    }

    private char peek() {
      if (at >= text.length()) throw new IllegalArgumentException("unexpected end");
      return text.charAt(at);
    }

    private void expect(char c) {
      if (peek() != c) throw new IllegalArgumentException("expected '" + c + "' at " + at);
      at++;
    }

    private void skipSpace() {
      while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }
  }

  public static void main(String[] args) throws IOException {
    SoldaLorApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("SoldaLor API stand-in on http://127.0.0.1:" + stub.port() + "/api/");
  }
}

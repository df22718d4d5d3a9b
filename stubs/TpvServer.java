/* Stand-in for the ORDINO TPV server, which can't be had here: serves /health and a plain home page.
 * It binds 127.0.0.1 only. Run it as `java stubs/TpvServer.java [port]` (port 8072 by default); tests
 * start it in-process on a free port and stop it to play a lost server.
 */
package es.velleno.ordino.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class TpvServer {
  static final String VERSION = "stand-in-1.0";
  private final HttpServer server;

  public TpvServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", TpvServer::answer);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    boolean get = "GET".equals(exchange.getRequestMethod());
    if (get && "/health".equals(path)) {
      send(exchange, 200, "application/json", "{\"ok\":true,\"version\":\"" + VERSION + "\"}");
    } else if (get && "/".equals(path)) {
      send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><html><head><title>ORDINO TPV</title>"
          + "</head><body><h1>ORDINO TPV</h1><p>Cliente web (servidor de prueba " + VERSION + ")</p></body></html>");
    } else {
      send(exchange, 404, "text/plain; charset=utf-8", "No encontrado");
    }
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  public static void main(String[] args) throws IOException {
    TpvServer tpv = new TpvServer(args.length > 0 ? Integer.parseInt(args[0]) : 8072);
    System.out.println("Servidor TPV de prueba en http://127.0.0.1:" + tpv.port() + "/ (Ctrl+C para parar)");
  }
}

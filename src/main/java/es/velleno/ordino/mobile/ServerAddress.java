/*
 * The TPV server's host and port, as the connection form gives them or as a saved origin holds
 * them. Only plain http is served on the local network, so an address is always http://host:port.
 */
package es.velleno.ordino.mobile;

import java.net.URI;
import java.util.Locale;

final class ServerAddress {
  /** The bare host name or IPv4 address, in lower case; the form shows it back. */
  final String host;
  final int port;

  private ServerAddress(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /**
   * Reads a form entry ("192.168.1.10", "8072") or a saved origin with an empty port
   * ("http://192.168.1.10:8072", ""). A ":port" in the host text supplies the port. The message of
   * the IllegalArgumentException is shown to the user as it is.
   */
  static ServerAddress parse(String host, String port) {
    String value = host.trim();
    String portText = port.trim();
    int scheme = value.indexOf("://");
    if (scheme >= 0) {
      if (!value.substring(0, scheme).equalsIgnoreCase("http")) {
        throw new IllegalArgumentException("Escriba solo la IP: el TPV usa http:// en la red local.");
      }
      value = value.substring(scheme + 3);
    }
    while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
    int colon = value.lastIndexOf(':');
    if (colon >= 0) {
      portText = value.substring(colon + 1).trim();
      value = value.substring(0, colon).trim();
    }
    if (value.isEmpty()) throw new IllegalArgumentException("Escriba la IP del ordenador principal.");
    if (!value.matches("[A-Za-z0-9.-]+")) {
      throw new IllegalArgumentException("La IP solo puede llevar números, letras, puntos y guiones.");
    }
    if (portText.isEmpty()) throw new IllegalArgumentException("Escriba el puerto del TPV.");
    int number;
    try { number = Integer.parseInt(portText); }
    catch (NumberFormatException err) { number = -1; }
    if (number < 1 || number > 65535) {
      throw new IllegalArgumentException("El puerto debe ser un número entre 1 y 65535.");
    }
    return new ServerAddress(value.toLowerCase(Locale.ROOT), number);
  }

  /** The string that is saved, for example "http://192.168.1.10:8072". */
  String origin() {
    return "http://" + host + ":" + port;
  }

  String home() {
    return origin() + "/";
  }

  /** True only for an http URL of this host and port; a URL without a port means port 80. */
  boolean sameOrigin(String url) {
    try {
      URI uri = new URI(url);
      int other = uri.getPort() == -1 ? 80 : uri.getPort();
      return "http".equalsIgnoreCase(uri.getScheme()) && host.equalsIgnoreCase(uri.getHost())
          && port == other;
    } catch (Exception ignored) { return false; }
  }

  @Override public boolean equals(Object other) {
    return other instanceof ServerAddress
        && host.equals(((ServerAddress) other).host) && port == ((ServerAddress) other).port;
  }

  @Override public int hashCode() {
    return host.hashCode() * 31 + port;
  }
}

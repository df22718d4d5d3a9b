/*
 * Checks ServerAddress.parse on form entries and saved origins, the exact user message for each
 * refused entry, and which URLs sameOrigin accepts.
 */
package es.velleno.ordino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerAddressTest {
  @Test public void readsFormEntriesAndSavedOrigins() {
    ServerAddress entry = ServerAddress.parse(" 192.168.1.10 ", " 8072 ");
    assertEquals("192.168.1.10", entry.host);
    assertEquals(8072, entry.port);
    assertEquals("http://192.168.1.10:8072", entry.origin());
    assertEquals("http://192.168.1.10:8072/", entry.home());
    // A saved origin read back with an empty port gives an equal address.
    assertEquals(entry, ServerAddress.parse(entry.origin(), ""));
    // The scheme matches in any case, the trailing slash goes, ":9000" in the host text overrides
    // the port field's 8072, and the host is lower-cased.
    ServerAddress typed = ServerAddress.parse("HTTP://Caja.Local:9000/", "8072");
    assertEquals("caja.local", typed.host);
    assertEquals(9000, typed.port);
  }

  @Test public void refusesUnusableEntriesWithTheirMessage() {
    refused("", "8072", "Escriba la IP del ordenador principal.");
    refused("http://:8072", "", "Escriba la IP del ordenador principal.");
    refused("192.168.1.10", " ", "Escriba el puerto del TPV.");
    refused("192.168.1.10", "80a", "El puerto debe ser un número entre 1 y 65535.");
    refused("192.168.1.10", "0", "El puerto debe ser un número entre 1 y 65535.");
    // The port comes from the host text and 65536 is one past the range.
    refused("192.168.1.10:65536", "", "El puerto debe ser un número entre 1 y 65535.");
    // The slash is not trailing, so it stays and fails the character rule.
    refused("192.168.1.10/tpv", "8072", "La IP solo puede llevar números, letras, puntos y guiones.");
    refused("caja local", "8072", "La IP solo puede llevar números, letras, puntos y guiones.");
    // Any scheme other than http is refused before the host is read.
    refused("https://192.168.1.10", "8072", "Escriba solo la IP: el TPV usa http:// en la red local.");
  }

  private static void refused(String host, String port, String message) {
    try {
      ServerAddress.parse(host, port);
      fail("accepted " + host + " " + port);
    } catch (IllegalArgumentException err) {
      assertEquals(message, err.getMessage());
    }
  }

  @Test public void sameOriginOnlyForHttpOnTheSameHostAndPort() {
    ServerAddress tpv = ServerAddress.parse("caja.local", "8072");
    assertTrue(tpv.sameOrigin("http://CAJA.local:8072/mesas?id=4#cuenta"));
    // A URL without a port means 80, so it matches only an address on port 80.
    assertTrue(ServerAddress.parse("caja.local", "80").sameOrigin("http://caja.local/"));
    assertFalse(tpv.sameOrigin("http://caja.local/"));
    assertFalse(tpv.sameOrigin("http://caja.local:8073/"));
    assertFalse(tpv.sameOrigin("http://otra.local:8072/"));
    assertFalse(tpv.sameOrigin("https://caja.local:8072/"));
    assertFalse(tpv.sameOrigin("about:blank"));
    assertFalse(tpv.sameOrigin("data:text/html,hola"));
    // The space makes the URI constructor throw, and null throws too; both are caught and answer
    // false.
    assertFalse(tpv.sameOrigin("http://caja.local:8072/ {roto}"));
    assertFalse(tpv.sameOrigin(null));
  }
}

/*
 * Checks ServerProbe.check against TpvServer, a plain HttpServer that always answers 503, and a
 * port left with nothing listening.
 */
package es.velleno.ordino.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerProbeTest {
  private TpvServer tpv;
  private ServerAddress address;

  @Before public void start() throws Exception {
    tpv = new TpvServer(0);
    address = ServerAddress.parse("127.0.0.1", Integer.toString(tpv.port()));
  }

  @After public void stop() {
    tpv.stop();
  }

  @Test public void acceptsOnlyA200WhoseBodyIdentityAccepts() throws Exception {
    // The identity accepts only a body carrying TpvServer's version, so a 200 from the right
    // server passes.
    assertTrue(ServerProbe.check(address, body -> body.contains("\"version\":\"" + TpvServer.VERSION + "\"")));
    assertFalse(ServerProbe.check(address, body -> false));
    HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A 503 with length -1 sends no body, so check returns false before reading or asking the
    // identity.
    failing.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
    failing.start();
    try {
      ServerAddress busy = ServerAddress.parse("127.0.0.1", Integer.toString(failing.getAddress().getPort()));
      assertFalse(ServerProbe.check(busy, body -> true));
    } finally {
      failing.stop(0);
    }
  }

  @Test public void answersFalseWhenNothingListens() {
    // With the server stopped the connection fails with an IOException, which check turns into
    // false.
    tpv.stop();
    assertFalse(ServerProbe.check(address, body -> true));
  }
}

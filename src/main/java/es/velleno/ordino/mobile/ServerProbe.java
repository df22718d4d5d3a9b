/*
 * Asks a TPV server whether it is up: GET /health, answered 200 with a body that the caller's
 * Identity accepts. Runs on MainActivity's network thread and never throws for a network failure.
 */
package es.velleno.ordino.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class ServerProbe {
  /** Short enough for the form to wait on, and well inside the heartbeat's 15 s. */
  private static final int TIMEOUT_MS = 4000;

  interface Identity {
    boolean isOrdino(String body);
  }

  private ServerProbe() {}

  static boolean check(ServerAddress address, Identity identity) {
    HttpURLConnection request = null;
    try {
      request = (HttpURLConnection) new URL(address.origin() + "/health").openConnection();
      request.setConnectTimeout(TIMEOUT_MS);
      request.setReadTimeout(TIMEOUT_MS);
      request.setUseCaches(false);
      if (request.getResponseCode() != 200) return false;
      InputStream stream = request.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      while ((read = stream.read(chunk)) != -1) body.write(chunk, 0, read);
      stream.close();
      return identity.isOrdino(body.toString("UTF-8"));
    } catch (IOException err) {
      return false;
    } finally {
      if (request != null) request.disconnect();
    }
  }
}

/*
 * Starts the app in its host, Robolectric, as Android does: MainActivity from the manifest,
 * created, started and resumed, with its main looper run in real time for -Dordino.seconds
 * (30 by default). With -Dordino.host and -Dordino.port it types them into the connection form and
 * presses "Guardar y conectar". It plays the WebView's part that Robolectric's does not: each URL
 * that MainActivity loads is reported to its WebViewClient as started and finished. Each time the
 * screen changes it prints what a person would see. Not named like a test: run it with -Dtest=AppHost.
 */
package es.velleno.ordino.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
  @Test public void run() throws InterruptedException {
    String host = System.getProperty("ordino.host");
    String port = System.getProperty("ordino.port");
    long end = System.currentTimeMillis() + Long.getLong("ordino.seconds", 30) * 1000;
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = app.get();
    WebView web = null;
    String seen = "";
    while (System.currentTimeMillis() < end) {
      if (Screen.web(activity) != web) {
        web = Screen.web(activity);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
      }
      String screen = "Pantalla: " + String.join(" | ", Screen.texts(activity))
          + (shadowOf(web).getLastLoadedUrl() == null ? "" : "\n  WebView: " + shadowOf(web).getLastLoadedUrl());
      if (!screen.equals(seen)) System.out.println(seen = screen);
      TextView connect = Screen.text(activity, "Guardar y conectar");
      if (host != null && connect != null) {
        List<EditText> fields = Screen.views(activity, EditText.class);
        fields.get(0).setText(host);
        if (port != null) fields.get(1).setText(port);
        System.out.println("> Escribe " + host + ":" + fields.get(1).getText() + " y pulsa \"Guardar y conectar\"");
        connect.performClick();
        host = null;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
    app.pause().stop().destroy();
  }
}

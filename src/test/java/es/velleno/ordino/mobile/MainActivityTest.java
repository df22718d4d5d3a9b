/*
 * Drives MainActivity under Robolectric against a TpvServer on a free loopback port, reading the
 * screen through Screen and calling the WebViewClient callbacks by hand to play page loads and
 * failures. Each test builds a fresh activity with start, with or without a saved origin, then
 * steps the main looper through within, whose short real sleeps let probe results from the network
 * thread arrive. Stopping and restarting TpvServer plays a lost and recovered TPV.
 */
package es.velleno.ordino.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** One test a job of the waiter app, through MainActivity against the stand-in TPV server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Colour the tests expect on form error messages.
   */
  private static final int RED = Color.parseColor("#A32020");
  /**
   * Text of the disconnection bar's label; the view exists even while hidden, so tests click it to
   * open the form while still connected.
   */
  private static final String BAR = "Sin conexión · Conexión";
  private TpvServer tpv;
  private String home;

  @Before public void startServer() throws Exception {
    tpv = new TpvServer(0);
    home = "http://127.0.0.1:" + tpv.port() + "/";
  }

  @After public void stopServer() {
    tpv.stop();
  }

  /**
   * With no saved origin the form opens with an empty host, port 8072, no way back to a page, and
   * nothing loaded in the WebView.
   */
  @Test public void firstStartOpensTheEmptyForm() {
    MainActivity app = start(false).get();
    assertTrue(shown(app, "Conectar al TPV"));
    assertEquals("", field(app, 0));
    assertEquals("8072", field(app, 1));
    assertFalse(shown(app, "Volver a ORDINO"));
    assertNull(shadowOf(Screen.web(app)).getLastLoadedUrl());
  }

  /**
   * Three entries in turn: an empty host is refused locally in red, a port nothing listens on
   * fails after the probe, and the live port connects, saves the origin and loads home.
   */
  @Test public void formConnectsOnlyToAnAnsweringTpv() throws Exception {
    MainActivity app = start(false).get();
    connect(app, "", "8072");
    TextView message = Screen.text(app, "Escriba la IP del ordenador principal.");
    assertEquals(RED, message.getCurrentTextColor());
    assertTrue(shown(app, "Guardar y conectar"));
    // Starting then stopping a server gives a port that refuses connections, so the probe fails
    // fast instead of waiting on its timeout.
    TpvServer gone = new TpvServer(0);
    gone.stop();
    connect(app, "127.0.0.1", Integer.toString(gone.port()));
    // The busy text is checked right after the click, before any looper step lets the probe result
    // in.
    assertTrue(shown(app, "Conectando…"));
    String silent = "No responde. Revise la IP, el puerto y el Wi-Fi. El TPV debe estar encendido.";
    assertTrue(within(() -> shown(app, silent), 30000));
    assertEquals(RED, Screen.text(app, silent).getCurrentTextColor());
    connect(app, "127.0.0.1", Integer.toString(tpv.port()));
    assertTrue(within(() -> !shown(app, "Conectar al TPV"), 30000));
    // The saved origin has no trailing slash, so one is added to compare with home.
    assertEquals(home, preferences().getString("origin", "") + "/");
    assertEquals(home, shadowOf(Screen.web(app)).getLastLoadedUrl());
  }

  /**
   * A saved origin loads home at once and shows the loading screen until the page commits; a
   * second activity whose page never commits shows the slow-open message once the looper clock
   * passes its deadline.
   */
  @Test public void savedAddressLoadsHomeUntilCommittedOrTheDeadline() {
    MainActivity app = start(true).get();
    assertTrue(shown(app, "Abriendo ORDINO"));
    assertEquals(home, shadowOf(Screen.web(app)).getLastLoadedUrl());
    commit(app, home);
    assertFalse(shown(app, "Abriendo ORDINO"));
    MainActivity stuck = start(true).get();
    // idleFor moves the looper clock 20 s without real waiting, so the deadline must be at most 20
    // s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertTrue(shown(stuck, "ORDINO tarda en abrir. Reintente o revise la IP y el Wi-Fi."));
    // The committed activity stays on its page through those 20 s; the deadline does not open its
    // form.
    assertFalse(shown(app, "Volver a conectar"));
  }

  /**
   * Each of four page failures, on a fresh activity with a committed home, must open the
   * disconnected form; a subresource error and a main-frame 404 must not.
   */
  @Test public void pageFailuresOpenTheDisconnectedForm() {
    WebResourceError error = new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    List<Consumer<MainActivity>> failures = Arrays.asList(
        app -> client(app).onReceivedError(Screen.web(app), request(home, true), error),
        app -> client(app).onReceivedHttpError(Screen.web(app), request(home, true), response(503)),
        app -> client(app).onReceivedSslError(Screen.web(app), new SslErrorHandler(), null),
        app -> {
          // The crashed WebView is kept to prove the activity puts a new one in its place, and the
          // callback must answer true.
          WebView crashed = Screen.web(app);
          assertTrue(client(app).onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
          }));
          assertNotSame(crashed, Screen.web(app));
        });
    for (Consumer<MainActivity> failure : failures) {
      MainActivity app = start(true).get();
      // Committing first makes each failure hit a loaded page, not the loading phase.
      commit(app, home);
      failure.accept(app);
      assertTrue(shown(app, "Volver a conectar"));
    }
    MainActivity app = start(true).get();
    commit(app, home);
    // logo.png is not for the main frame, and a 404 unlike the 503 above still leaves the page in
    // place.
    client(app).onReceivedError(Screen.web(app), request(home + "logo.png", false), error);
    client(app).onReceivedHttpError(Screen.web(app), request(home, true), response(404));
    assertFalse(shown(app, "Volver a conectar"));
  }

  /**
   * Stopping the server turns the toolbar label to the retry text within 3 s, then the bar appears
   * within 8 s; restarting on the same port hides it again; a fresh start with the server down
   * ends on the not-found message.
   */
  @Test public void heartbeatShowsTheBarOnceTheServerIsLost() throws Exception {
    MainActivity app = start(true).get();
    commit(app, home);
    int port = tpv.port();
    tpv.stop();
    // labelled, not shown, because the toolbar label stays hidden over a page.
    assertTrue(within(() -> labelled(app, "Reconectando…"), 3000));
    assertFalse(shown(app, BAR));
    // Two quick retries 2 s apart lose the server well before the 15 s period.
    assertTrue(within(() -> shown(app, BAR), 8000));
    // Reusing the old port makes the saved address answer again.
    tpv = new TpvServer(port);
    assertTrue(within(() -> !shown(app, BAR) && labelled(app, "Camarero"), 20000));
    tpv.stop();
    // This message must come within 15 s, before the 20 s slow-open deadline seen above.
    MainActivity loading = start(true).get();
    assertTrue(within(() -> shown(loading, "No se encuentra el TPV. Compruebe el Wi-Fi o escriba su nueva IP."), 15000));
  }

  /**
   * Reconnecting to the same address keeps the page and only dispatches an event; a new address
   * loads its home in the same WebView and clears history only once that home has committed.
   */
  @Test public void reconnectKeepsTheSamePageAndLoadsANewAddress() throws Exception {
    MainActivity app = start(true).get();
    commit(app, home);
    WebView web = Screen.web(app);
    // Clicking the hidden bar label opens the form; "Volver a ORDINO" closes it with nothing
    // changed.
    Screen.text(app, BAR).performClick();
    assertTrue(shown(app, "Volver a conectar"));
    Screen.text(app, "Volver a ORDINO").performClick();
    assertFalse(shown(app, "Volver a conectar"));
    Screen.text(app, BAR).performClick();
    connect(app, "127.0.0.1", Integer.toString(tpv.port()));
    assertTrue(within(() -> !shown(app, "Volver a conectar"), 30000));
    // No reload for the same address: the page hears of the reconnection through this event.
    assertEquals("window.dispatchEvent(new Event('ordino-client-reconnected'));",
        shadowOf(web).getLastEvaluatedJavascript());
    assertFalse(shadowOf(web).wasClearHistoryCalled());
    TpvServer other = new TpvServer(0);
    try {
      Screen.text(app, BAR).performClick();
      connect(app, "127.0.0.1", Integer.toString(other.port()));
      assertTrue(within(() -> !shown(app, "Volver a conectar"), 30000));
      String otherHome = "http://127.0.0.1:" + other.port() + "/";
      assertEquals(otherHome, shadowOf(web).getLastLoadedUrl());
      // WebView's clearHistory keeps the current entry, so it must wait until the new page is the current one.
      assertFalse(shadowOf(web).wasClearHistoryCalled());
      commit(app, otherHome);
      assertTrue(shadowOf(web).wasClearHistoryCalled());
    } finally {
      other.stop();
    }
  }

  /**
   * Other origins are overridden while the TPV's own pass; a foreign page that commits gets no
   * script and keeps the loading screen; home gets mobile_controls.js verbatim; only the exact
   * connection path opens the form.
   */
  @Test public void guardRefusesOtherOriginsAndOffersTheConnectionPath() throws Exception {
    MainActivity app = start(true).get();
    WebView web = Screen.web(app);
    assertTrue(client(app).shouldOverrideUrlLoading(web, request("http://example.org/", true)));
    assertFalse(client(app).shouldOverrideUrlLoading(web, request(home + "mesas", true)));
    commit(app, "http://example.org/");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    assertTrue(shown(app, "Abriendo ORDINO"));
    commit(app, home);
    // The path is relative to the working directory, so this test must run from the module root.
    String script = new String(Files.readAllBytes(Paths.get("src/main/res/raw/mobile_controls.js")),
        StandardCharsets.UTF_8);
    assertEquals(script, shadowOf(web).getLastEvaluatedJavascript());
    assertTrue(script.contains("'/__ordino_app/connection'"));
    // A query string still blocks the navigation but does not open the form.
    assertTrue(client(app).shouldOverrideUrlLoading(web, request(home + "__ordino_app/connection?x=1", true)));
    assertFalse(shown(app, "Conexión del TPV"));
    assertTrue(client(app).shouldOverrideUrlLoading(web, request(home + "__ordino_app/connection", true)));
    assertTrue(shown(app, "Dirección del ordenador principal."));
  }

  /**
   * Back closes the form first, then goes back one history entry, then finishes the activity once
   * there is no history left.
   */
  @Test public void backClosesTheFormThenGoesBackThenEnds() {
    MainActivity app = start(true).get();
    commit(app, home);
    WebView web = Screen.web(app);
    Screen.text(app, BAR).performClick();
    app.onBackPressed();
    assertFalse(shown(app, "Volver a conectar"));
    // Two entries give exactly one step back, so the third press finds nothing to go back to.
    shadowOf(web).pushEntryToHistory(home);
    shadowOf(web).pushEntryToHistory(home + "mesas");
    app.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(app.isFinishing());
    app.onBackPressed();
    assertTrue(app.isFinishing());
  }

  /**
   * Pausing pauses the WebView and stops probes for 20 s of looper time; resuming restarts them
   * within 3 s; destroying destroys the WebView and leaves nothing scheduled.
   */
  @Test public void pauseStopsTheHeartbeatAndDestroyCancelsAll() throws Exception {
    ActivityController<MainActivity> controller = start(true);
    MainActivity app = controller.get();
    commit(app, home);
    WebView web = Screen.web(app);
    tpv.stop();
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    // Here within runs to its limit: 401 steps, 20 s of looper time and about 4 s of real sleep.
    assertFalse(within(() -> labelled(app, "Reconectando…"), 20000));
    controller.resume();
    assertTrue(within(() -> labelled(app, "Reconectando…"), 3000));
    controller.pause().stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
    shadowOf(Looper.getMainLooper()).idle();
    // A zero next-task time means the main looper has nothing queued, so no probe or deadline
    // outlives destroy.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  /**
   * The origin is written before setup, which runs create, start and resume, so the activity reads
   * it as it starts.
   */
  private ActivityController<MainActivity> start(boolean saved) {
    if (saved) preferences().edit().putString("origin", "http://127.0.0.1:" + tpv.port()).commit();
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /**
   * File name and key must match the ones the activity reads.
   */
  private static SharedPreferences preferences() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("ordino.connection.v1", Context.MODE_PRIVATE);
  }

  /** Idles the main looper 50 ms at a time, with real time for probes, until done or past limitMs. */
  private static boolean within(BooleanSupplier done, long limitMs) throws InterruptedException {
    // For limitMs 3000 the loop checks 61 times, idling 3050 ms of looper time with about 610 ms
    // of real sleep, then checks once more.
    for (long spent = 0; spent <= limitMs; spent += 50) {
      if (done.getAsBoolean()) return true;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
    }
    return done.getAsBoolean();
  }

  /**
   * isShown also needs every ancestor visible, so a view inside a hidden form counts as not shown.
   */
  private static boolean shown(MainActivity app, String text) {
    TextView view = Screen.text(app, text);
    return view != null && view.isShown();
  }

  private static boolean labelled(MainActivity app, String text) {
    return Screen.text(app, text) != null;
  }

  /**
   * Index 0 is the host field and 1 the port, in layout order.
   */
  private static String field(MainActivity app, int index) {
    return Screen.views(app, EditText.class).get(index).getText().toString();
  }

  /**
   * Assumes the first two EditText views are host then port, as field does.
   */
  private static void connect(MainActivity app, String host, String port) {
    List<EditText> fields = Screen.views(app, EditText.class);
    fields.get(0).setText(host);
    fields.get(1).setText(port);
    Screen.text(app, "Guardar y conectar").performClick();
  }

  /**
   * The shadow returns the client the activity set, so tests can call its callbacks directly.
   */
  private static WebViewClient client(MainActivity app) {
    return shadowOf(Screen.web(app)).getWebViewClient();
  }

  /** Reports a page as the WebView does: started, then finished. */
  private static void commit(MainActivity app, String url) {
    // Started then finished, in that order, as a real page load reports them.
    client(app).onPageStarted(Screen.web(app), url, null);
    client(app).onPageFinished(Screen.web(app), url);
  }

  private static WebResourceResponse response(int status) {
    return new WebResourceResponse("text/html", "utf-8", status, "Estado " + status, null, null);
  }

  /**
   * Only the URL and main-frame flag vary; every request is a GET with a gesture, not a redirect,
   * and no headers.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}

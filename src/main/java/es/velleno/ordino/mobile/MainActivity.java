/*
 * Shows a web client, served from a saved host and port, in a full-screen WebView, and falls back
 * to a native connection form when no address is saved or the server fails. At start-up the saved
 * origin is parsed, and then either the form appears or the home page loads with a 20-second
 * deadline. The form probes a candidate address on one background thread and posts the result back
 * to the main thread. A repeating heartbeat probes the current server while ConnectionState allows
 * it. If a page is already loaded, it shows a reconnect bar instead of reloading. The WebView
 * callbacks, heartbeat and form share the flags settingsVisible, committed and mainFrameFailed,
 * and background work only runs probes before posting back.
 */
package es.velleno.ordino.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * Every UI update, the heartbeat and the page deadline run through this main-thread handler, so
   * onDestroy can cancel them all at once.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so heartbeat and form probes run one at a time in submission order; onDestroy
   * shuts it down with shutdownNow.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  /**
   * Hands out attempt tokens and tracks foreground, form visibility and probe health; the
   * heartbeat asks it whether to keep monitoring and how soon to retry.
   */
  private final ConnectionState connection = new ConnectionState();
  private SharedPreferences preferences;
  private ServerAddress server;
  private WebView web;
  private LinearLayout root;
  private LinearLayout toolbar;
  private TextView toolbarState;
  private FrameLayout content;
  private ProgressBar progress;
  private View loading;
  private View settings;
  private Button reconnectNotice;
  private EditText hostInput;
  private EditText portInput;
  private TextView message;
  private Button connectButton;
  private OnBackInvokedCallback backCallback;
  /**
   * Script text read from a raw resource in buildShell and evaluated after every allowed page
   * finishes loading.
   */
  private String loginControls;
  private boolean destroyed;
  /**
   * Set while a form probe is in flight, so a second tap or the Done key cannot start another;
   * showSettings, hideSettings and the probe result clear it.
   */
  private boolean busy;
  /**
   * Set while a heartbeat probe is outstanding, so a heartbeat posted again by onResume or
   * hideSettings cannot overlap it.
   */
  private boolean probing;
  private boolean settingsVisible;
  /**
   * True once an allowed main page has become visible. It decides whether a failure shows the
   * reconnect bar or the form, and whether the form offers a way back.
   */
  private boolean committed;
  /**
   * Set by a main-frame load error, a 5xx response or any TLS error, and cleared when a page
   * starts or openSavedServer runs; while set, pageReady and script injection are skipped.
   */
  private boolean mainFrameFailed;
  /**
   * Set when a new address is saved; pageReady clears the history once that server's page has
   * committed, since clearHistory keeps the current entry.
   */
  private boolean clearHistoryOnCommit;
  /**
   * Pending 20-second timeout armed by openSavedServer; removePageDeadline cancels it when the
   * page commits or the form opens.
   */
  private Runnable pageDeadline;

  /**
   * Theme colors are filled by updateColors, which only onCreate calls; views built later read
   * these fields when they are created.
   */
  private int primary;
  private int foreground;
  private int muted;
  private int surface;
  private int outline;
  private int errorColor;

  /**
   * One probe per run: it checks the current server off the main thread, then on the main thread
   * updates the toolbar label or the reconnect bar and schedules itself again.
   */
  private final Runnable heartbeat = new Runnable() {
    @Override public void run() {
      // Returning here does not reschedule, so the loop restarts only when onResume or
      // hideSettings posts it again.
      if (destroyed || server == null || !connection.shouldMonitor() || probing) return;
      probing = true;
      // The probe checks the address current at scheduling time, even if the form replaces server
      // before the result returns.
      final ServerAddress endpoint = server;
      // saveAndConnect and hideSettings also call beginAttempt, so this token may no longer be
      // current when the result arrives.
      final int token = connection.beginAttempt();
      network.execute(new Runnable() {
        @Override public void run() {
          final boolean healthy = check(endpoint);
          main.post(new Runnable() { @Override public void run() {
            // Cleared before any early return, so the next scheduled run is not blocked forever.
            probing = false;
            if (destroyed) return;
            // A stale result, or one that arrives while the form is open, is not recorded; polling
            // continues every 15 s if monitoring is still wanted.
            if (!connection.isCurrent(token) || settingsVisible) {
              if (connection.shouldMonitor()) main.postDelayed(heartbeat, 15000);
              return;
            }
            // When recordHealth returns true, a loaded and healthy page keeps running under the
            // reconnect bar. Otherwise the form opens, and because that branch schedules nothing,
            // polling stops until hideSettings.
            if (connection.recordHealth(healthy)) {
              if (committed && !mainFrameFailed) {
                reconnectNotice.setVisibility(View.VISIBLE);
                // Keep checking, but never reload a page that may contain an
                // unsent order. The user chooses when to reconnect.
                main.postDelayed(heartbeat, 15000);
              } else showSettings("No se encuentra el TPV. Compruebe el Wi-Fi o escriba su nueva IP.", true);
              return;
            }
            // A healthy result before any page commits changes nothing; the label only returns to
            // normal over a loaded page.
            if (healthy && committed) {
              toolbarState.setText("Camarero");
              reconnectNotice.setVisibility(View.GONE);
            } else if (!healthy) {
              toolbarState.setText("Reconectando…");
            }
            // Example: after a failed probe, if needsQuickRetry is true, the next check runs after
            // 2000 ms instead of 15000.
            main.postDelayed(heartbeat, connection.needsQuickRetry() ? 2000 : 15000);
          } });
        }
      });
    }
  };

  /**
   * Order matters: colors must exist before buildShell creates views, and the views must exist
   * before showSettings or openSavedServer touch them.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    preferences = getSharedPreferences("ordino.connection.v1", MODE_PRIVATE);
    updateColors();
    buildShell();
    // The saved value is parsed with an empty port, and both a null result and a parse exception
    // lead to the form.
    try { server = ServerAddress.parse(preferences.getString("origin", ""), ""); }
    catch (IllegalArgumentException ignored) { server = null; }
    if (server == null) {
      showSettings("Conecte el móvil al mismo Wi-Fi que el ordenador del TPV.", false);
    } else {
      openSavedServer();
    }
    // On API 33 and later, back goes through this callback; older versions reach handleBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      backCallback = new OnBackInvokedCallback() {
        @Override public void onBackInvoked() { handleBack(); }
      };
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
    }
  }

  /**
   * Picks each color from the night-mode bit of the current configuration.
   */
  private void updateColors() {
    boolean dark = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK)
        == Configuration.UI_MODE_NIGHT_YES;
    primary = Color.parseColor(dark ? "#AFC4FF" : "#245DEB");
    foreground = Color.parseColor(dark ? "#EEF2FF" : "#18263D");
    muted = Color.parseColor(dark ? "#BAC6DA" : "#52627A");
    surface = Color.parseColor(dark ? "#111B2D" : "#F4F6FA");
    outline = Color.parseColor(dark ? "#62718C" : "#8795AA");
    errorColor = Color.parseColor(dark ? "#FFB4AB" : "#A32020");
  }

  /**
   * Builds a vertical root: the toolbar, a 3 dp progress bar, the content frame that takes the
   * remaining height, and the reconnect bar at the bottom.
   */
  private void buildShell() {
    // With adjustResize, the keyboard shrinks the window so the form fields stay reachable.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(surface);
    // Pads the root by the system bars, the display cutout and the keyboard on API 30 and later,
    // or by the legacy system-window insets before that. It returns the insets unconsumed.
    root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
      @Override public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int left, top, right, bottom;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          final Insets kept = insets.getInsets(
              WindowInsets.Type.systemBars()
                  | WindowInsets.Type.displayCutout()
                  | WindowInsets.Type.ime());
          left = kept.left;
          top = kept.top;
          right = kept.right;
          bottom = kept.bottom;
        } else {
          left = insets.getSystemWindowInsetLeft();
          top = insets.getSystemWindowInsetTop();
          right = insets.getSystemWindowInsetRight();
          bottom = insets.getSystemWindowInsetBottom();
        }
        view.setPadding(left, top, right, bottom);
        return insets;
      }
    });
    setContentView(root);
    // Asks for a fresh insets pass right after attaching, so the padding applies before the first
    // layout.
    root.requestApplyInsets();

    toolbar = new LinearLayout(this);
    toolbar.setOrientation(LinearLayout.HORIZONTAL);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(dp(12), dp(4), dp(8), dp(4));
    // The toolbar color is fixed and does not follow the theme.
    toolbar.setBackgroundColor(Color.parseColor("#18263D"));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.ordino_icon);
    mark.setContentDescription("ORDINO");
    toolbar.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
    LinearLayout toolbarText = new LinearLayout(this);
    toolbarText.setOrientation(LinearLayout.VERTICAL);
    toolbarText.setPadding(dp(8), 0, dp(4), 0);
    toolbarText.addView(text("ORDINO", 17f, Color.WHITE, true));
    toolbarState = text("Camarero", 12f, Color.parseColor("#D1DDEF"), false);
    toolbarText.addView(toolbarState);
    toolbar.addView(toolbarText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // The toolbar stays hidden until showSettings reveals it.
    toolbar.setVisibility(View.GONE);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)));

    content = new FrameLayout(this);
    root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
    reconnectNotice = button("Sin conexión · Conexión", false);
    reconnectNotice.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Opens the form in hold mode; because a page is committed, showSettings leaves it loaded
        // underneath.
        showSettings("Revise el Wi-Fi y la IP. Su pedido sigue en la pantalla anterior.", true);
      }
    });
    reconnectNotice.setVisibility(View.GONE);
    root.addView(reconnectNotice, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

    // Reads the whole resource into memory in 4 KB chunks and decodes it as UTF-8; a failure
    // throws and aborts onCreate.
    try {
      InputStream stream = getResources().openRawResource(R.raw.mobile_controls);
      ByteArrayOutputStream source = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      while ((read = stream.read(chunk)) != -1) source.write(chunk, 0, read);
      stream.close();
      loginControls = source.toString("UTF-8");
    } catch (Exception err) {
      throw new IllegalStateException("Missing client controls", err);
    }

    // The WebView is inserted at index 0, so the loading view and the form added later sit above
    // it.
    createWebView();

    loading = buildLoading();
    content.addView(loading, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  /**
   * Also called after a renderer crash, so every setting and client must be applied here rather
   * than in buildShell.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void createWebView() {
    web = new WebView(this);
    web.setBackgroundColor(surface);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);
    WebSettings webSettings = web.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setUserAgentString(webSettings.getUserAgentString() + " OrdinoAndroid/1.1.1");
    webSettings.setDomStorageEnabled(true);
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // File and content access are off, and mixed content is never allowed, so only network pages
    // from the server load.
    webSettings.setAllowFileAccess(false);
    webSettings.setAllowContentAccess(false);
    webSettings.setAllowFileAccessFromFileURLs(false);
    webSettings.setAllowUniversalAccessFromFileURLs(false);
    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    webSettings.setSupportMultipleWindows(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setTextZoom(100);
    webSettings.setMediaPlaybackRequiresUserGesture(true);
    webSettings.setOffscreenPreRaster(false);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) webSettings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    // Session cookies from the server are kept; third-party cookies are refused.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    WebView.setWebContentsDebuggingEnabled(false);
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) {
        progress.setProgress(value);
        // The bar hides at 100 % and whenever the form is open.
        progress.setVisibility(value >= 100 || settingsVisible ? View.GONE : View.VISIBLE);
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation inside the WebView.
        return handleNavigation(request.getUrl().toString(), request.isForMainFrame());
      }
      @SuppressWarnings("deprecation")
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The legacy overload has no frame information, so every URL is treated as a main-frame
        // navigation.
        return handleNavigation(url, true);
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Any page outside the saved origin is stopped as soon as it starts.
        if (!isAllowedNavigation(url)) { view.stopLoading(); return; }
        mainFrameFailed = false;
        // The loading overlay only covers the first load; later navigations keep the current page
        // visible.
        if (!committed && !settingsVisible) loading.setVisibility(View.VISIBLE);
      }
      // Both commit and finish call pageReady, so whichever comes first marks the page committed.
      @Override public void onPageCommitVisible(WebView view, String url) { pageReady(url); }
      @Override public void onPageFinished(WebView view, String url) {
        pageReady(url);
        if (isAllowedNavigation(url) && !mainFrameFailed) {
          // Runs on every finished allowed page, reloads included, so the script is present after
          // each navigation.
          web.evaluateJavascript(loginControls, null);
        }
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only a failed main document opens the form.
        if (request.isForMainFrame() && !settingsVisible) {
          mainFrameFailed = true;
          showSettings("No se puede conectar. Revise el Wi-Fi y escriba la IP actual del TPV.", true);
        }
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Client errors such as 404 are left to the page; only status 500 and above counts as a
        // failure.
        if (request.isForMainFrame() && response.getStatusCode() >= 500 && !settingsVisible) {
          mainFrameFailed = true;
          showSettings("El servidor no está listo. Reintente o revise la dirección.", true);
        }
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Certificate errors are never bypassed.
        handler.cancel();
        // This handler does not look at the frame, so a TLS error on any resource marks the load
        // failed.
        mainFrameFailed = true;
        if (!settingsVisible) showSettings("No se puede verificar la conexión segura del servidor.", true);
      }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Replace the crashed renderer with a fresh WebView.
        content.removeView(view);
        view.destroy();
        createWebView();
        committed = false;
        showSettings("La pantalla se ha cerrado. Pulse conectar para abrir ORDINO de nuevo.", true);
        // Returning true reports the crash as handled, so the app process keeps running.
        return true;
      }
    });
    content.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  /**
   * With no server, every URL is refused.
   */
  private boolean isAllowedNavigation(String url) {
    return server != null && server.sameOrigin(url);
  }

  /**
   * True means the WebView must not load the URL. Other origins are blocked, and the connection
   * path is intercepted: only a plain main-frame request opens the form, so one with a query or
   * fragment is swallowed silently. Everything else loads normally.
   */
  private boolean handleNavigation(String url, boolean mainFrame) {
    if (!isAllowedNavigation(url)) return true;
    Uri uri = Uri.parse(url);
    if ("/__ordino_app/connection".equals(uri.getPath())) {
      if (mainFrame && uri.getQuery() == null && uri.getFragment() == null) {
        showSettings("Dirección del ordenador principal.", false);
      }
      return true;
    }
    return false;
  }

  private View buildLoading() {
    LinearLayout view = new LinearLayout(this);
    view.setBackgroundColor(surface);
    view.setOrientation(LinearLayout.VERTICAL);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(24), dp(24), dp(24), dp(24));
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.ordino_icon);
    view.addView(mark, new LinearLayout.LayoutParams(dp(96), dp(96)));
    TextView title = text("Abriendo ORDINO", 23f, foreground, true);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    titleParams.topMargin = dp(20);
    view.addView(title, titleParams);
    TextView note = text("Preparando el menú y las mesas…", 16f, muted, false);
    note.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    noteParams.topMargin = dp(12);
    view.addView(note, noteParams);
    return view;
  }

  /**
   * Does nothing if the form is already open, so the first message wins. Otherwise it rebuilds the
   * form from scratch, and hold switches the title, the detail color and the toolbar label to the
   * disconnected wording.
   */
  private void showSettings(String detail, boolean hold) {
    if (destroyed || settingsVisible) return;
    settingsVisible = true;
    busy = false;
    toolbar.setVisibility(View.VISIBLE);
    reconnectNotice.setVisibility(View.GONE);
    connection.setSettingsVisible(true);
    removePageDeadline();
    // A committed page is not stopped, so whatever is on screen survives underneath the form.
    if (!committed) web.stopLoading();
    loading.setVisibility(View.GONE);
    progress.setVisibility(View.GONE);
    toolbarState.setText(hold ? "Sin conexión" : "Conexión del TPV");

    if (settings != null) content.removeView(settings);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(surface);
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    // Centers a narrow column on wide screens: for screenWidthDp 800 the padding is (800 - 520) /
    // 2 = 140 dp per side, and at 600 or below it is 24.
    int horizontal = getResources().getConfiguration().screenWidthDp > 600
        ? Math.max(24, (getResources().getConfiguration().screenWidthDp - 520) / 2) : 24;
    form.setPadding(dp(horizontal), dp(28), dp(horizontal), dp(24));

    form.addView(text(hold ? "Volver a conectar" : "Conectar al TPV", 26f, foreground, true));
    addSpaced(form, text(detail, 16f, hold ? errorColor : muted, false), 12);
    addSpaced(form, text("IP del ordenador principal", 15f, foreground, true), 28);
    hostInput = input("192.168.1.10", false);
    // Fields are prefilled from the saved server, or empty host and port 8072 when none is saved.
    hostInput.setText(server == null ? "" : server.host);
    hostInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    hostInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    addSpaced(form, hostInput, 8);
    addSpaced(form, text("Puerto", 15f, foreground, true), 20);
    portInput = input("8072", true);
    portInput.setText(server != null ? Integer.toString(server.port) : "8072");
    portInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
    portInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        // Done on the port field submits, just like the button.
        if (action == EditorInfo.IME_ACTION_DONE) { saveAndConnect(); return true; }
        return false;
      }
    });
    addSpaced(form, portInput, 8);

    message = text(server == null
        ? "La dirección se guardará al conectar. Después, ORDINO se abrirá directamente."
        : "ORDINO recuerda esta dirección. Puede reintentar o introducir una nueva IP.", 15f, muted, false);
    message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    addSpaced(form, message, 18);
    connectButton = button("Guardar y conectar", true);
    connectButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) { saveAndConnect(); }
    });
    addSpaced(form, connectButton, 24);
    // A return button is only offered when a page has been committed, since otherwise there is
    // nothing to go back to.
    if (committed) {
      Button close = button("Volver a ORDINO", false);
      close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { hideSettings(); } });
      addSpaced(form, close, 8);
    }
    addSpaced(form, text("Use el mismo Wi-Fi que el TPV. El PIN de empleado se solicita dentro de ORDINO.", 14f, muted, false), 22);
    scroll.addView(form, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    settings = scroll;
    content.addView(settings, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    hostInput.clearFocus();
  }

  private EditText input(String hint, boolean numberOnly) {
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setTextSize(18f);
    input.setTextColor(foreground);
    input.setHintTextColor(muted);
    input.setHint(hint);
    input.setMinHeight(dp(56));
    input.setPadding(dp(16), dp(12), dp(16), dp(12));
    GradientDrawable field = new GradientDrawable();
    field.setColor(surface);
    field.setStroke(dp(1), outline);
    field.setCornerRadius(dp(8));
    input.setBackground(field);
    input.setInputType(numberOnly ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
    return input;
  }

  /**
   * Detects the night theme by comparing surface with the night value from updateColors, then
   * picks text and tint colors for filled or plain buttons.
   */
  private Button button(String value, boolean filled) {
    Button button = new Button(this);
    button.setText(value);
    button.setAllCaps(false);
    button.setTextSize(16f);
    button.setMinHeight(dp(56));
    boolean darkSurface = surface == Color.parseColor("#111B2D");
    button.setTextColor(filled
        ? (darkSurface ? Color.parseColor("#102B67") : Color.WHITE) : foreground);
    button.setBackgroundTintList(ColorStateList.valueOf(
        filled ? primary : Color.parseColor(darkSurface ? "#293952" : "#DDE5F2")));
    return button;
  }

  private TextView text(String value, float size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setLineSpacing(dp(2), 1f);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  private void addSpaced(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    params.topMargin = dp(topDp);
    parent.addView(child, params);
  }

  /**
   * Converts dp to pixels with rounding: at density 2.75, dp(12) is 33 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Parses the form fields, shows any parse error's message in red, then disables the button,
   * hides the keyboard and probes the candidate off the main thread.
   */
  private void saveAndConnect() {
    if (busy || destroyed) return;
    final ServerAddress candidate;
    try {
      candidate = ServerAddress.parse(hostInput.getText().toString(), portInput.getText().toString());
    } catch (IllegalArgumentException error) {
      message.setText(error.getMessage());
      message.setTextColor(errorColor);
      return;
    }
    busy = true;
    final int token = connection.beginAttempt();
    connectButton.setEnabled(false);
    connectButton.setText("Conectando…");
    message.setText("Comprobando el servidor…");
    message.setTextColor(muted);
    InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    input.hideSoftInputFromWindow(hostInput.getWindowToken(), 0);
    network.execute(new Runnable() {
      @Override public void run() {
        final boolean healthy = check(candidate);
        main.post(new Runnable() { @Override public void run() {
          // The result is dropped if the activity is gone or a later attempt took over, for
          // example hideSettings, which also cleared busy.
          if (destroyed || !connection.isCurrent(token)) return;
          busy = false;
          connectButton.setEnabled(true);
          connectButton.setText("Guardar y conectar");
          if (!healthy) {
            message.setText("No responde. Revise la IP, el puerto y el Wi-Fi. El TPV debe estar encendido.");
            message.setTextColor(errorColor);
            return;
          }
          // Preserve the place of the user when an identical address is
          // entered again while its page is still loaded; otherwise reload.
          boolean sameEndpoint = server != null && server.equals(candidate);
          // Example: the same host and port re-entered over a loaded page that did not fail keeps
          // the page; a new address or a failed page reloads the home page.
          boolean preservePage = sameEndpoint && committed && !mainFrameFailed;
          server = candidate;
          // The origin string is stored and parsed back with an empty port at the next start.
          preferences.edit().putString("origin", server.origin()).apply();
          // Dropping history on a new address keeps back from returning to pages of the old
          // server; it happens in pageReady, after the new page replaces the old one.
          if (!sameEndpoint) clearHistoryOnCommit = true;
          hideSettings();
          if (preservePage) {
            // Instead of reloading, the kept page gets a DOM event it can listen for to resume.
            web.evaluateJavascript("window.dispatchEvent(new Event('ordino-client-reconnected'));", null);
          } else openSavedServer();
        } });
      }
    });
  }

  /**
   * The server is accepted only if the body is JSON with ok true and a non-empty version:
   * {"ok":true,"version":"x"} passes, while {"ok":true} or a non-JSON body fails.
   */
  private boolean check(ServerAddress address) {
    return ServerProbe.check(address, new ServerProbe.Identity() {
      @Override public boolean isOrdino(String body) {
        try {
          JSONObject payload = new JSONObject(body);
          return payload.optBoolean("ok", false) && !payload.optString("version", "").isEmpty();
        } catch (Exception ignored) { return false; }
      }
    });
  }

  private void hideSettings() {
    // A new attempt token makes any form probe still in flight stale.
    connection.beginAttempt();
    busy = false;
    if (settings != null) { content.removeView(settings); settings = null; }
    settingsVisible = false;
    connection.setSettingsVisible(false);
    toolbar.setVisibility(View.GONE);
    toolbarState.setText("Camarero");
    connection.reset();
    // Removing first means only one heartbeat chain is pending; it restarts 2 s after the form
    // closes.
    main.removeCallbacks(heartbeat);
    main.postDelayed(heartbeat, 2000);
  }

  /**
   * Requires a non-null server. It clears page state, shows the loading view, loads the home page
   * and arms a 20 s deadline that opens the form if nothing commits by then.
   */
  private void openSavedServer() {
    committed = false;
    mainFrameFailed = false;
    connection.reset();
    toolbar.setVisibility(View.GONE);
    reconnectNotice.setVisibility(View.GONE);
    loading.setVisibility(View.VISIBLE);
    toolbarState.setText("Abriendo…");
    // The old deadline is removed first, so repeated opens never leave two timers.
    removePageDeadline();
    web.loadUrl(server.home());
    pageDeadline = new Runnable() {
      @Override public void run() {
        if (!committed && !settingsVisible) showSettings(
            "ORDINO tarda en abrir. Reintente o revise la IP y el Wi-Fi.", true);
      }
    };
    main.postDelayed(pageDeadline, 20000);
  }

  private void pageReady(String url) {
    // Ignored for other origins, while the form is open, or after a main-frame failure, so a
    // failed load never counts as committed.
    if (!isAllowedNavigation(url) || settingsVisible || mainFrameFailed) return;
    committed = true;
    if (clearHistoryOnCommit) { web.clearHistory(); clearHistoryOnCommit = false; }
    loading.setVisibility(View.GONE);
    removePageDeadline();
    toolbarState.setText("Camarero");
  }

  private void removePageDeadline() {
    if (pageDeadline != null) main.removeCallbacks(pageDeadline);
    pageDeadline = null;
  }

  @Override protected void onResume() {
    super.onResume();
    // The heartbeat is reset to run 1 s after resuming; removing it first avoids a second chain.
    connection.setForeground(true);
    if (web != null) web.onResume();
    main.removeCallbacks(heartbeat);
    main.postDelayed(heartbeat, 1000);
  }

  @Override protected void onPause() {
    connection.setForeground(false);
    main.removeCallbacks(heartbeat);
    // Flushing on pause writes the session cookies to storage before the app may be stopped.
    CookieManager.getInstance().flush();
    if (web != null) web.onPause();
    super.onPause();
  }

  private void handleBack() {
    // A form over a loaded page closes, and a page with history goes back; anything else,
    // including the form before any page has loaded, finishes the activity.
    if (settingsVisible && committed) hideSettings();
    else if (!settingsVisible && web.canGoBack()) web.goBack();
    else finish();
  }

  @Override public void onBackPressed() { handleBack(); }

  @Override public void onConfigurationChanged(Configuration next) {
    super.onConfigurationChanged(next);
    // Insets change with rotation and cutouts, so the root padding is recomputed.
    root.requestApplyInsets();
  }

  @Override protected void onDestroy() {
    // Setting destroyed first makes any posted result that still runs return early. Removing all
    // handler messages cancels the heartbeat and the deadline, and shutdownNow interrupts a
    // running probe.
    destroyed = true;
    main.removeCallbacksAndMessages(null);
    network.shutdownNow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null) {
      getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
    }
    if (web != null) { content.removeView(web); web.destroy(); }
    super.onDestroy();
  }
}

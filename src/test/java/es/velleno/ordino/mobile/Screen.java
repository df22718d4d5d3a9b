/*
 * What a person would see of MainActivity under Robolectric: the texts on screen and the WebView.
 * Shared by the tests and by AppHost.
 */
package es.velleno.ordino.mobile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

final class Screen {
  private Screen() {}

  /** Every view of the given type in the activity, shown or not, in layout order. */
  static <T extends View> List<T> views(Activity activity, Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), type, found);
      }
    }
  }

  /** The texts on screen: labels, buttons and fields that are shown. */
  static List<String> texts(Activity activity) {
    List<String> shown = new ArrayList<>();
    for (TextView view : views(activity, TextView.class)) {
      if (view.isShown()) shown.add(view.getText().toString());
    }
    return shown;
  }

  /**
   * The view whose text is exactly this one, or null; shown or not, since the toolbar label stays
   * hidden over a page.
   */
  static TextView text(Activity activity, String value) {
    for (TextView view : views(activity, TextView.class)) {
      if (view.getText().toString().equals(value)) return view;
    }
    return null;
  }

  static WebView web(Activity activity) {
    return views(activity, WebView.class).get(0);
  }
}

package br.com.soldalor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens the app's screens as the app joins them, and reads and clicks what they show. */
final class Screens {
  private Screens() { }

  /** Starts MainActivity, with its notification permission request taken off the started list. */
  static MainActivity startMain(Intent intent) {
    MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    shadowOf(main).clearNextStartedActivities();
    return main;
  }

  /** MainActivity with client 42 logged in, as the carts of the cart screen tests belong to it. */
  static MainActivity startMainForClient() {
    MainActivity main = startMain(new Intent());
    bridge(main).setCurrentClient("42");
    return main;
  }

  static WebView webView(MainActivity main) {
    return main.findViewById(R.id.webView);
  }

  static MainActivity.Bridge bridge(MainActivity main) {
    return (MainActivity.Bridge) shadowOf(webView(main)).getJavascriptInterface("SoldaLorNative");
  }

  /** The page's openCart, then the cart screen that MainActivity started. */
  static CartActivity openCart(MainActivity main, String optionsJson) {
    bridge(main).openCart(optionsJson);
    Intent started = shadowOf(main).getNextStartedActivity();
    return Robolectric.buildActivity(CartActivity.class, started).setup().get();
  }

  static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    for (TextView view : textViews(activity)) texts.add(view.getText().toString());
    return texts;
  }

  /** The nth (from 0) view that shows exactly this text. */
  static TextView viewWithText(Activity activity, String text, int nth) {
    List<TextView> found = new ArrayList<>();
    for (TextView view : textViews(activity)) {
      if (text.equals(view.getText().toString())) found.add(view);
    }
    return found.get(nth);
  }

  /** Every TextView on the screen, in layout order. */
  private static List<TextView> textViews(Activity activity) {
    List<TextView> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), found);
    return found;
  }

  private static void collect(View view, List<TextView> found) {
    if (view instanceof TextView) found.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), found);
    }
  }

  static void click(Activity activity, String text, int nth) {
    viewWithText(activity, text, nth).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Answers the open confirm dialog with AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
  static void answerDialog(int button) {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}

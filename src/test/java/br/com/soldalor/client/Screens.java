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
    collect(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), texts);
    }
  }

  /** The nth (from 0) view that shows exactly this text. */
  static TextView viewWithText(Activity activity, String text, int nth) {
    List<TextView> found = new ArrayList<>();
    find(activity.getWindow().getDecorView(), text, found);
    return found.get(nth);
  }

  static void click(Activity activity, String text, int nth) {
    viewWithText(activity, text, nth).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void find(View view, String text, List<TextView> found) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) find(((ViewGroup) view).getChildAt(index), text, found);
    }
  }

  /** Answers the open confirm dialog with AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
  static void answerDialog(int button) {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }
}

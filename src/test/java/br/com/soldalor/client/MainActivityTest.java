package br.com.soldalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String HOME = "https://app.example/client/";

  private final Context context = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

  @Test
  public void startLoadsHomeCreatesChannelAndAsksForNotifications() {
    MainActivity main = Screens.startMain(new Intent());

    assertEquals(HOME, shadowOf(Screens.webView(main)).getLastLoadedUrl());
    assertTrue(Screens.webView(main).getSettings().getJavaScriptEnabled());
    assertNotNull(notifications.getNotificationChannel(SoldaLorMessagingService.CHANNEL_ORDERS));
    ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
    assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
  }

  @Test
  public void orderPushNotifiesReachesThePageAndItsTapOpensTheLink() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
    String link = "https://app.example/client/pedidos/12";

    service().onMessageReceived(new RemoteMessage.Builder("soldalor@fcm").addData("title", "Pedido pronto").addData("body", "Pode retirar.")
      .addData("url", " " + link + " ").addData("pedido_id", "12").addData("type", "pedido_status").build());
    shadowOf(Looper.getMainLooper()).idle();

    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    Notification notification = posted.get(0);
    assertEquals(SoldaLorMessagingService.CHANNEL_ORDERS, notification.getChannelId());
    assertEquals("Pedido pronto", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Pode retirar.", notification.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(shadowOf(notifications).getNotification("pedido-12", "12".hashCode()));
    JSONObject event = pageEvent(controller.get());
    assertEquals("push_message", event.getString("type"));
    assertEquals("12", event.getJSONObject("data").getString("pedido_id"));

    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    assertEquals(link, tap.getStringExtra("soldalor_url"));
    controller.newIntent(tap);
    assertEquals(link, shadowOf(Screens.webView(controller.get())).getLastLoadedUrl());
    MainActivity started = Screens.startMain(tap);
    assertEquals(link, shadowOf(Screens.webView(started)).getLastLoadedUrl());
  }

  @Test
  public void pushFallsBackToDefaultsAndPostsNothingWithoutPermission() throws Exception {
    SoldaLorMessagingService service = service();
    service.onMessageReceived(new RemoteMessage.Builder("soldalor@fcm").addData("url", "http://app.example/client/").build());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    service.onMessageReceived(new RemoteMessage.Builder("soldalor@fcm").addData("url", "https://evil.example/client/").addData("title", " ").build());
    Notification notification = shadowOf(notifications).getNotification("soldalor-cliente", "soldalor-cliente".hashCode());
    assertEquals("SoldaLor", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Seu pedido foi atualizado.", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(HOME, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("soldalor_url"));
  }

  @Test
  public void refusedLinksOpenTheClientHome() {
    assertNull(MainActivity.sanitizeSoldaLorUrl(null));
    assertNull(MainActivity.sanitizeSoldaLorUrl("  "));
    assertNull(MainActivity.sanitizeSoldaLorUrl("https://app.example.evil.com/client/"));
    assertNull(MainActivity.sanitizeSoldaLorUrl("javascript:alert(1)"));
    MainActivity main = Screens.startMain(new Intent().putExtra("soldalor_url", "http://app.example/client/pedidos/3"));
    assertEquals(HOME, shadowOf(Screens.webView(main)).getLastLoadedUrl());
  }

  @Test
  public void pushTokenIsStoredTrimmedAndReachesThePage() throws Exception {
    MainActivity main = Screens.startMain(new Intent());
    service().onNewToken("  token-1  ");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("token-1", context.getSharedPreferences("soldalor_cliente_native", Context.MODE_PRIVATE).getString("push_token", null));
    assertEquals("token-1", pageEvent(main).getString("token"));

    service().onNewToken("   ");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("token-1", context.getSharedPreferences("soldalor_cliente_native", Context.MODE_PRIVATE).getString("push_token", null));

    // A page that loads later gets the stored token.
    MainActivity later = Screens.startMain(new Intent());
    shadowOf(Screens.webView(later)).getWebViewClient().onPageFinished(Screens.webView(later), HOME);
    JSONObject event = pageEvent(later);
    assertEquals("push_token", event.getString("type"));
    assertEquals("token-1", event.getString("token"));
  }

  @Test
  public void openCartWithoutItemsRestoresTheSavedCartAndItsContext() throws Exception {
    MainActivity main = Screens.startMain(new Intent());
    Screens.bridge(main).setCurrentClient("9");
    PendingCartStore.saveCart(context, 3, Collections.singletonList(new JSONObject("{\"nome_exibicao\":\"Pastel\",\"subtotal_estimado\":8}")),
      9, "qr_tv", "QR-TV-1", 0, "", "Pastelaria", 0xFF112233);

    Screens.bridge(main).openCart("{\"loja_id\":3,\"access_token\":\"tok\"}");
    Intent intent = shadowOf(main).getNextStartedActivity();

    assertEquals(CartActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("Pastel", new JSONArray(intent.getStringExtra(CartActivity.EXTRA_CART_JSON)).getJSONObject(0).getString("nome_exibicao"));
    assertEquals("qr_tv", intent.getStringExtra(CartActivity.EXTRA_ORDER_CONTEXT));
    assertEquals("QR-TV-1", intent.getStringExtra(CartActivity.EXTRA_QR_RAW));
    assertEquals("Pastelaria", intent.getStringExtra(CartActivity.EXTRA_LOJA_NOME));
    assertEquals(0xFF112233, intent.getIntExtra(CartActivity.EXTRA_PRIMARY_COLOR, 0));
    assertEquals("tok", intent.getStringExtra(CartActivity.EXTRA_ACCESS_TOKEN));
  }

  @Test
  public void bridgeListsAndClearsOnlyTheCurrentClientsCarts() throws Exception {
    MainActivity main = Screens.startMain(new Intent());
    MainActivity.Bridge bridge = Screens.bridge(main);
    bridge.setCurrentClient("1");
    PendingCartStore.saveCart(context, 5, Collections.singletonList(new JSONObject("{\"subtotal_estimado\":10}")), 1, "online", "", 0, "", "Loja 5", 0);

    bridge.setCurrentClient("2");
    assertEquals("[]", bridge.pendingCarts());
    assertFalse(bridge.clearCart(5));

    bridge.setCurrentClient("1");
    assertEquals(5, new JSONArray(bridge.pendingCarts()).getJSONObject(0).getInt("loja_id"));
    assertTrue(bridge.clearCart(5));
    assertEquals("[]", bridge.pendingCarts());

    bridge.setCurrentClient("0");
    assertEquals(0L, PendingCartStore.currentOwner(main));
  }

  private static SoldaLorMessagingService service() {
    return Robolectric.setupService(SoldaLorMessagingService.class);
  }

  /** The detail of the last event the page got through window.dispatchEvent. */
  static JSONObject pageEvent(MainActivity main) throws Exception {
    String script = shadowOf(Screens.webView(main)).getLastEvaluatedJavascript();
    String prefix = "window.dispatchEvent(new CustomEvent(\"soldalor-native\", {detail: ";
    assertTrue(script, script.startsWith(prefix) && script.endsWith("}));"));
    return new JSONObject(script.substring(prefix.length(), script.length() - 3));
  }
}

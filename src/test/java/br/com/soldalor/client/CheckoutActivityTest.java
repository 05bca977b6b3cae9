package br.com.soldalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import api.SoldaLorApiStub;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private SoldaLorApiStub api;
  private MainActivity main;

  @Before
  public void startApi() throws Exception {
    api = SoldaLorApiStub.start(0);
    context.getSharedPreferences("soldalor_cliente_native", Context.MODE_PRIVATE).edit()
      .putString("api_url", "http://127.0.0.1:" + api.port() + "/api/").commit();
    main = Screens.startMainForClient();
  }

  @After
  public void stopApi() {
    api.stop();
  }

  @Test
  public void confirmedOrderIsCreatedAndTheCartComesBackEmpty() throws Exception {
    CartActivity cart = Screens.openCart(main, CartActivityTest.options(CartActivityTest.TWO_ITEMS, ",\"order_context\":\"mesa\",\"qr_raw\":\"QR\",\"mesa_id\":7"));
    CheckoutActivity checkout = checkout(cart);
    String shown = CartActivityTest.shown(checkout);
    assertTrue(shown, shown.contains("2 itens|Mesa 7|Total|R$ 40,50"));
    confirm(checkout);

    assertEquals("Pedido #1 criado.", ShadowToast.getTextOfLatestToast());
    assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
    List<Map<String, Object>> orders = api.orders();
    assertEquals(1, orders.size());
    assertEquals("mesa", orders.get(0).get("order_context"));
    assertEquals("QR", orders.get(0).get("qr_raw"));
    assertEquals(2, ((List<?>) orders.get(0).get("itens")).size());

    giveBack(cart, checkout);
    assertTrue(cart.isFinishing());
    assertEquals("[]", shadowOf(cart).getResultIntent().getStringExtra(CartActivity.RESULT_CART_JSON));
    assertEquals("", PendingCartStore.cartJson(context, 7, 42, false));
  }

  @Test
  public void refusedOrderLeavesTheCartAsItWas() throws Exception {
    CartActivity cart = Screens.openCart(main, CartActivityTest.options(CartActivityTest.TWO_ITEMS, ",\"access_token\":\"\""));
    CheckoutActivity checkout = checkout(cart);
    confirm(checkout);

    assertEquals("Faça login para enviar o pedido.", ShadowToast.getTextOfLatestToast());
    assertFalse(checkout.isFinishing());
    assertTrue(Screens.viewWithText(checkout, "Confirmar pedido", 0).isEnabled());
    assertTrue(api.orders().isEmpty());
    giveBack(cart, checkout);
    assertFalse(cart.isFinishing());
    assertEquals(2, new JSONArray(PendingCartStore.cartJson(context, 7, 42, false)).length());
  }

  @Test
  public void emptyCartOpensNoCheckout() {
    CartActivity cart = Screens.openCart(main, CartActivityTest.options("[]", ""));
    Screens.click(cart, "Continuar pedido", 0);
    assertNull(shadowOf(cart).getNextStartedActivity());
  }

  private static CheckoutActivity checkout(CartActivity cart) {
    Screens.click(cart, "Continuar pedido", 0);
    Intent started = shadowOf(cart).getNextStartedActivity();
    return Robolectric.buildActivity(CheckoutActivity.class, started).setup().get();
  }

  /** Confirms, then waits for the API's answer to reach the screen. */
  private static void confirm(CheckoutActivity checkout) throws InterruptedException {
    ShadowToast.reset();
    Screens.click(checkout, "Confirmar pedido", 0);
    for (int wait = 0; wait < 500 && ShadowToast.getLatestToast() == null; wait++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void giveBack(CartActivity cart, CheckoutActivity checkout) {
    shadowOf(cart).receiveResult(new Intent(cart, CheckoutActivity.class), shadowOf(checkout).getResultCode(), shadowOf(checkout).getResultIntent());
  }
}

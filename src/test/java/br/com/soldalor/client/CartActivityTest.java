package br.com.soldalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {
  static final String TWO_ITEMS = "[{\"loja_id\":7,\"_cart_id\":\"a\",\"produto_nome\":\"X-Salada\",\"nome_exibicao\":\"X-Salada da casa\","
    + "\"quantidade_texto\":\"2 un\",\"subtotal_estimado\":40.5,\"observacao\":\"sem cebola\","
    + "\"adicionais\":[{\"opcao_nome\":\"Bacon\"},{\"opcao_nome\":\" \"},{\"opcao_nome\":\"Cheddar\"}]},"
    + "{\"loja_id\":7,\"_cart_id\":\"b\",\"produto_nome\":\"Refrigerante\",\"quantidade_texto\":\"1 un\",\"subtotal_estimado\":-3}]";

  private final Context context = RuntimeEnvironment.getApplication();
  private final MainActivity main = Screens.startMainForClient();

  static String options(String cartJson, String extra) {
    return "{\"loja_id\":7,\"loja_nome\":\"Lanchonete\",\"access_token\":\"tok\",\"cart_json\":" + JSONObject.quote(cartJson) + extra + "}";
  }

  static String shown(Activity activity) {
    return String.join("|", Screens.texts(activity)).replace('\u00a0', ' ');
  }

  @Test
  public void showsItemsCountContextAndTotal() {
    CartActivity cart = Screens.openCart(main, options(TWO_ITEMS, ",\"order_context\":\"mesa\",\"qr_raw\":\"QR\",\"mesa_id\":7"));
    String shown = shown(cart);
    assertTrue(shown, shown.contains("Lanchonete · 2 itens · Mesa 7"));
    assertTrue(shown, shown.contains("X-Salada da casa|2 un|R$ 40,50|Bacon · Cheddar|Obs.: sem cebola"));
    assertTrue(shown, shown.contains("Refrigerante|1 un|-R$ 3,00"));
    // The negative subtotal counts as 0.
    assertTrue(shown, shown.contains("Total|R$ 40,50"));

    String named = shown(Screens.openCart(main, options(TWO_ITEMS, ",\"order_context\":\"mesa\",\"qr_raw\":\"QR\",\"mesa_id\":7,\"mesa_name\":\"Varanda 2\"")));
    assertTrue(named, named.contains("Lanchonete · 2 itens · Varanda 2"));
    String presencial = shown(Screens.openCart(main, options(TWO_ITEMS, ",\"order_context\":\"QR_TV\",\"qr_raw\":\"QR\"")));
    assertTrue(presencial, presencial.contains("Lanchonete · 2 itens · pedido presencial"));
  }

  @Test
  public void oneWeightItemMakesTheTotalAnEstimate() {
    String items = "[{\"produto_nome\":\"Picanha\",\"tipo_venda\":\"PESO\",\"quantidade_texto\":\"0,5 kg\",\"subtotal_estimado\":45},"
      + "{\"produto_nome\":\"Farofa\",\"subtotal_estimado\":5}]";
    String shown = shown(Screens.openCart(main, options(items, "")));
    assertTrue(shown, shown.contains("Picanha|0,5 kg|≈ R$ 45,00"));
    assertTrue(shown, shown.contains("Farofa||R$ 5,00"));
    assertTrue(shown, shown.contains("Total estimado|≈ R$ 50,00|Valor aproximado."));
  }

  @Test
  public void removeAsksFirstThenDropsTheItemAndSaves() throws Exception {
    CartActivity cart = Screens.openCart(main, options(TWO_ITEMS, ""));
    Screens.click(cart, "Remover", 0);
    Screens.answerDialog(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(2, saved().length());

    Screens.click(cart, "Remover", 0);
    Screens.answerDialog(AlertDialog.BUTTON_POSITIVE);
    assertFalse(shown(cart).contains("X-Salada"));
    assertEquals("b", saved().getJSONObject(0).getString("_cart_id"));
    assertEquals(1, saved().length());
  }

  @Test
  public void recreatedScreenKeepsTheChangedCart() throws Exception {
    Screens.bridge(main).openCart(options(TWO_ITEMS, ""));
    ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    Screens.click(controller.get(), "Remover", 0);
    Screens.answerDialog(AlertDialog.BUTTON_POSITIVE);

    String shown = shown(controller.recreate().get());
    assertTrue(shown, shown.contains("Lanchonete · 1 item"));
    assertFalse(shown, shown.contains("X-Salada"));
    assertEquals(1, saved().length());
  }

  @Test
  public void clearEmptiesTheCartAndForgetsItsSavedCopy() {
    CartActivity cart = Screens.openCart(main, options(TWO_ITEMS, ""));
    Screens.click(cart, "Limpar", 0);
    Screens.answerDialog(AlertDialog.BUTTON_POSITIVE);

    String shown = shown(cart);
    assertTrue(shown, shown.contains("Lanchonete · Nenhum item"));
    assertTrue(shown, shown.contains("Seu carrinho está vazio."));
    assertFalse(Screens.viewWithText(cart, "Continuar pedido", 0).isEnabled());
    assertEquals("", PendingCartStore.cartJson(context, 7, 42, false));
  }

  @Test
  public void backHandsTheCartToThePageAndTheStore() throws Exception {
    CartActivity cart = Screens.openCart(main, options(TWO_ITEMS, ""));
    cart.onBackPressed();

    assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
    String returned = shadowOf(cart).getResultIntent().getStringExtra(CartActivity.RESULT_CART_JSON);
    assertEquals(new JSONArray(TWO_ITEMS).toString(), returned);
    assertEquals(returned, saved().toString());

    shadowOf(main).receiveResult(new Intent(main, CartActivity.class), Activity.RESULT_OK, shadowOf(cart).getResultIntent());
    JSONObject event = MainActivityTest.pageEvent(main);
    assertEquals("cart", event.getString("type"));
    assertEquals(7, event.getInt("loja_id"));
    assertEquals(2, event.getJSONArray("items").length());
  }

  @Test
  public void openingRulesFallBackAndSaveUnderTheCurrentClient() throws Exception {
    // A table order without a table, or a presencial one without its QR, is an online order.
    String noTable = shown(Screens.openCart(main, options(TWO_ITEMS, ",\"order_context\":\"mesa\",\"qr_raw\":\"QR\"")));
    assertTrue(noTable, noTable.contains("Lanchonete · 2 itens|"));
    String noQr = shown(Screens.openCart(main, options(TWO_ITEMS, ",\"order_context\":\"qr_tv\"")));
    assertTrue(noQr, noQr.contains("Lanchonete · 2 itens|"));
    assertEquals("online", PendingCartStore.metadata(context, 7, 42, false).getString("order_context"));

    String malformed = shown(Screens.openCart(main, options("[{\"produto_nome\":", "")));
    assertTrue(malformed, malformed.contains("Lanchonete · Nenhum item"));
  }

  private JSONArray saved() throws Exception {
    return new JSONArray(PendingCartStore.cartJson(context, 7, 42, false));
  }

}

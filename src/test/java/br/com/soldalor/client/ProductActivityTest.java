/*
 * Drives item editing from the cart screen in Robolectric. A cart is opened from MainActivity with
 * client 42 logged in, and a card's Editar button starts ProductActivity, whose buttons the test
 * then presses. The activity's result is passed back to CartActivity by hand through giveBack. The
 * checks read the cart screen's texts and the cart that PendingCartStore saved for store 7 and
 * client 42. The tests cover a unit item whose quantity and note change, a weight item stepped in
 * tenths of a kilo, an item that can't be edited, and an edit abandoned with back.
 */
package br.com.soldalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {
  /**
   * A one-unit item whose subtotal of 24 is the price of 20 plus 4 for Bacon. _produto_json holds
   * the product as a quoted JSON string rather than a nested object; the Suco item below, which
   * lacks it, can't be edited.
   */
  private static final String BURGER = "{\"_cart_id\":\"c1\",\"produto_nome\":\"X-Burger\",\"quantidade\":1,\"quantidade_texto\":\"1 un\","
    + "\"subtotal_estimado\":24,\"adicionais\":[{\"opcao_nome\":\"Bacon\",\"preco\":4}],"
    + "\"_produto_json\":" + JSONObject.quote("{\"nome\":\"X-Burger\",\"preco\":20}") + "}";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Logging in client 42 here is what lets the tests read the saved cart as that client.
   */
  private final MainActivity main = Screens.startMainForClient();

  @Test
  public void savingNewQuantityAndNoteUpdatesTheCardTotalAndSavedCart() throws Exception {
    CartActivity cart = Screens.openCart(main, CartActivityTest.options("[" + BURGER + "]", ""));
    ProductActivity product = edit(cart, 0);
    assertTrue(CartActivityTest.shown(product).contains("X-Burger|R$ 20,00|−|1 un|+"));
    // One + takes the quantity from 1 to 2 un, so the subtotal becomes 2 × (20 + 4) = 48.
    Screens.click(product, "+", 0);
    // The note is padded with spaces; the cart card shows it trimmed.
    setNote(product, " sem cebola ");
    Screens.click(product, "Salvar alterações", 0);
    // Until the result is handed back, the cart screen still shows the unedited item.
    giveBack(cart, product);

    String shown = CartActivityTest.shown(cart);
    assertTrue(shown, shown.contains("X-Burger|2 un|R$ 48,00|Bacon|Obs.: sem cebola"));
    assertTrue(shown, shown.contains("Total|R$ 48,00"));
    JSONObject saved = new JSONArray(PendingCartStore.cartJson(context, 7, 42, false)).getJSONObject(0);
    assertEquals(48d, saved.getDouble("subtotal_estimado"), 0d);
    // The edit keeps the item's _cart_id and product JSON while its subtotal changes.
    assertEquals("c1", saved.getString("_cart_id"));
    assertEquals("{\"nome\":\"X-Burger\",\"preco\":20}", saved.getString("_produto_json"));
  }

  @Test
  public void weightItemStepsByTenthsOfAKiloAndStaysAnEstimate() throws Exception {
    String picanha = "{\"produto_nome\":\"Picanha\",\"quantidade\":0.3,\"quantidade_texto\":\"0,3 kg\",\"subtotal_estimado\":27,"
      + "\"_produto_json\":" + JSONObject.quote("{\"nome\":\"Picanha\",\"preco\":90,\"tipo_venda\":\"peso\"}") + "}";
    CartActivity cart = Screens.openCart(main, CartActivityTest.options("[" + picanha + "]", ""));
    ProductActivity product = edit(cart, 0);
    // Weight items step by 0,1 kg, so 0,3 becomes 0,4.
    Screens.click(product, "+", 0);
    assertTrue(CartActivityTest.shown(product).contains("0,4 kg"));
    // Three presses reach 0,1 kg; the other two leave it there, so the quantity never goes below
    // 0,1 kg.
    for (int press = 0; press < 5; press++) Screens.click(product, "−", 0);
    assertTrue(CartActivityTest.shown(product).contains("0,1 kg"));
    // 0,2 kg at 90 a kilo gives 18, shown with ≈ and under Total estimado, since a weighed item
    // stays an estimate.
    Screens.click(product, "+", 0);
    Screens.click(product, "Salvar alterações", 0);
    giveBack(cart, product);

    String shown = CartActivityTest.shown(cart);
    assertTrue(shown, shown.contains("Picanha|0,2 kg|≈ R$ 18,00"));
    assertTrue(shown, shown.contains("Total estimado|≈ R$ 18,00"));
  }

  @Test
  public void itemWithoutProductOrCancelledEditKeepsTheItem() throws Exception {
    String old = "{\"produto_nome\":\"Suco\",\"quantidade_texto\":\"1 un\",\"subtotal_estimado\":7}";
    CartActivity cart = Screens.openCart(main, CartActivityTest.options("[" + old + "," + BURGER + "]", ""));
    // Card 0 is the Suco item, which has no _produto_json: nothing is started, and a toast asks to
    // remove it and add it again.
    Screens.click(cart, "Editar", 0);
    assertNull(shadowOf(cart).getNextStartedActivity());
    assertEquals("Este item precisa ser removido e adicionado novamente para ser editado.", ShadowToast.getTextOfLatestToast());

    ProductActivity product = edit(cart, 1);
    Screens.click(product, "+", 0);
    // Back after + cancels the edit; the result is still handed back, to show that a cancel
    // changes nothing.
    product.onBackPressed();
    giveBack(cart, product);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(product).getResultCode());
    // The burger, second in the saved cart, keeps its subtotal of 24.
    assertEquals(24d, new JSONArray(PendingCartStore.cartJson(context, 7, 42, false)).getJSONObject(1).getDouble("subtotal_estimado"), 0d);
  }

  /**
   * Clicks the card's Editar and builds ProductActivity from the intent that the cart started,
   * taking that intent off the cart's started list.
   */
  private static ProductActivity edit(CartActivity cart, int card) {
    Screens.click(cart, "Editar", card);
    Intent started = shadowOf(cart).getNextStartedActivity();
    return Robolectric.buildActivity(ProductActivity.class, started).setup().get();
  }

  /**
   * Finds the note field as the first view with empty text, so this relies on no other empty
   * TextView coming before it on the screen.
   */
  private static void setNote(ProductActivity product, String note) {
    ((EditText) Screens.viewWithText(product, "", 0)).setText(note);
  }

  /**
   * Hands ProductActivity's result code and data to CartActivity's result handling. The request
   * intent names ProductActivity so that Robolectric can match it to the cart's pending request.
   */
  private static void giveBack(CartActivity cart, ProductActivity product) {
    shadowOf(cart).receiveResult(new Intent(cart, ProductActivity.class), shadowOf(product).getResultCode(), shadowOf(product).getResultIntent());
  }
}

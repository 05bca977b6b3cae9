/*
 * Checks, under Robolectric, how PendingCartStore keeps one pending cart per store id. The tests
 * cover which client may read, claim or clear a cart, which items a cart keeps, how summaries are
 * ordered and totalled, and how a table context without a QR is saved. Each test builds items from
 * JSON text with items() and saves them with saveCart. It then reads them back through cartJson,
 * metadata, clearCart or summaries. The tests use distinct store ids: 1 and 2, 3, 5 and 6, and 8.
 */
package br.com.soldalor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingCartStoreTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Turns JSON array text into the list that saveCart takes. getJSONObject throws if any element
   * is not an object, so every fixture must be an array of objects.
   */
  private static List<JSONObject> items(String json) throws Exception {
    JSONArray array = new JSONArray(json);
    JSONObject[] items = new JSONObject[array.length()];
    for (int index = 0; index < items.length; index++) items[index] = array.getJSONObject(index);
    return Arrays.asList(items);
  }

  @Test
  public void anotherClientsCartIsHiddenAndAnUnownedOneIsClaimed() throws Exception {
    List<JSONObject> cart = items("[{\"subtotal_estimado\":10}]");
    // Store 1's cart is saved as owned by client 11, the fourth argument.
    PendingCartStore.saveCart(context, 1, cart, 11, "online", "", 0, "", "Loja 1", 0);
    // Even with the last argument true, client 12 gets an empty string, null metadata and false
    // from clearCart, so a cart owned by another client can't be read, claimed or cleared.
    assertEquals("", PendingCartStore.cartJson(context, 1, 12, true));
    assertNull(PendingCartStore.metadata(context, 1, 12, true));
    assertFalse(PendingCartStore.clearCart(context, 1, 12, true));
    // The refused clearCart left the cart intact, so the owner, client 11, still reads its one
    // item.
    assertEquals(1, new JSONArray(PendingCartStore.cartJson(context, 1, 11, false)).length());

    // Owner 0 leaves store 2's cart unowned.
    PendingCartStore.saveCart(context, 2, cart, 0, "online", "", 0, "", "Loja 2", 0);
    // Without the last argument set, even an unowned cart reads as empty. With it set, client 13
    // gets the cart and is recorded as cliente_id, so client 14 is then refused.
    assertEquals("", PendingCartStore.cartJson(context, 2, 13, false));
    assertEquals(1, new JSONArray(PendingCartStore.cartJson(context, 2, 13, true)).length());
    assertEquals(13L, PendingCartStore.metadata(context, 2, 13, false).getLong("cliente_id"));
    assertNull(PendingCartStore.metadata(context, 2, 14, true));
  }

  @Test
  public void itemsOfAnotherStoreAreDropped() throws Exception {
    // Items tagged with store 3, or with no loja_id, are kept; the loja_id 4 item is dropped. Two
    // of the three remain, in their original order.
    PendingCartStore.saveCart(context, 3, items("[{\"loja_id\":3,\"n\":1},{\"loja_id\":4,\"n\":2},{\"n\":3}]"), 11, "online", "", 0, "", "", 0);
    JSONArray cart = new JSONArray(PendingCartStore.cartJson(context, 3, 11, false));
    assertEquals(2, cart.length());
    assertEquals(1, cart.getJSONObject(0).getInt("n"));
    assertEquals(3, cart.getJSONObject(1).getInt("n"));
  }

  @Test
  public void summariesAreNewestFirstWithTotals() throws Exception {
    PendingCartStore.saveCart(context, 5, items("[{\"subtotal_estimado\":10.5},{\"subtotal_estimado\":-3},{\"subtotal_estimado\":4}]"), 11, "online", "", 0, "", "Antiga", 0);
    // The pause keeps the two saves apart in time, so store 6 is clearly the newer one.
    Thread.sleep(5);
    PendingCartStore.saveCart(context, 6, items("[{\"subtotal_estimado\":20,\"unidade_medida\":\"KG\"}]"), 11, "mesa", "QR", 2, "Varanda", "Nova", 0);

    JSONArray summaries = PendingCartStore.summaries(context, 11);
    assertEquals(2, summaries.length());
    JSONObject newest = summaries.getJSONObject(0);
    assertEquals(6, newest.getInt("loja_id"));
    // The KG item makes store 6's total an approximation.
    assertTrue(newest.getBoolean("valor_aproximado"));
    assertEquals("mesa", newest.getString("contexto"));
    assertEquals("Varanda", newest.getString("mesa_nome"));
    JSONObject oldest = summaries.getJSONObject(1);
    assertEquals("Antiga", oldest.getString("loja_nome"));
    // All three items are counted, but the total is 10.5 + 4 = 14.5: the -3 subtotal adds nothing
    // rather than lowering the sum.
    assertEquals(3, oldest.getInt("itens"));
    assertEquals(14.5, oldest.getDouble("total_estimado"), 0d);
    assertFalse(oldest.getBoolean("valor_aproximado"));
  }

  @Test
  public void aContextWithoutItsQrIsSavedAsOnline() throws Exception {
    // Context mesa is given with a blank QR, table 7 and a table name.
    PendingCartStore.saveCart(context, 8, items("[{}]"), 11, "mesa", " ", 7, "Mesa VIP", "", 0);
    JSONObject meta = PendingCartStore.metadata(context, 8, 11, false);
    // A blank QR drops the whole table context: the context becomes online, and the QR, table id
    // and table name are reset.
    assertEquals("online", meta.getString("order_context"));
    assertEquals("", meta.getString("qr_raw"));
    assertEquals(0, meta.getInt("mesa_id"));
    assertEquals("", meta.getString("mesa_name"));
  }
}

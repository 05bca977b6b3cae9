/*
 * Shows one store's cart as a list of item cards, lets the user remove, clear or edit items, and
 * passes the cart on to checkout. The items list is the only cart state. onCreate fills it from
 * saved state or the intent. renderCart redraws every card and the totals from it and then
 * persists it, and each change (remove, clear, edit result, finished order) changes the list and
 * then calls renderCart. Editing opens ProductActivity and keeps the item's position in
 * editingIndex until the result returns, while checkout opens CheckoutActivity, and a created
 * order empties the cart and closes the screen. Static helpers build views, drawables, currency
 * text and context labels that other screens also use.
 */
package br.com.soldalor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartActivity extends Activity {
  /**
   * Keys the caller uses to pass the store, token, cart JSON, color, order context, QR text, table
   * and client; the intents this screen starts spell the same keys as literal strings.
   */
  public static final String EXTRA_LOJA_ID = "loja_id";
  public static final String EXTRA_LOJA_NOME = "loja_nome";
  public static final String EXTRA_ACCESS_TOKEN = "access_token";
  public static final String EXTRA_CART_JSON = "cart_json";
  public static final String EXTRA_PRIMARY_COLOR = "primary_color";
  public static final String EXTRA_ORDER_CONTEXT = "order_context";
  public static final String EXTRA_QR_RAW = "qr_raw";
  public static final String EXTRA_MESA_ID = "mesa_id";
  public static final String EXTRA_MESA_NAME = "mesa_name";
  public static final String EXTRA_CLIENTE_ID = "cliente_id";
  /**
   * The returned cart uses the key "cart_items", not the "cart_json" key of the incoming extra, so
   * the caller must read the result with this constant.
   */
  public static final String RESULT_CART_JSON = "cart_items";

  /**
   * Distinct request codes let onActivityResult tell a checkout result from an edit result.
   */
  private static final int RC_CHECKOUT = 9403;
  private static final int RC_EDIT_ITEM = 9402;

  /**
   * Each entry is one item object; its position is both the display order and the index that the
   * card buttons and editingIndex refer to.
   */
  private final List<JSONObject> items = new ArrayList<>();
  private int lojaId;
  private String lojaNome = "";
  private String accessToken = "";
  /**
   * After onCreate this holds only "online", "qr_tv" or "mesa".
   */
  private String orderContext = "online";
  private String qrRaw = "";
  private int mesaId = 0;
  private String mesaName = "";
  private long clienteId = 0L;
  private int primaryColor = Color.rgb(230, 53, 43);
  /**
   * Position of the item sent to ProductActivity for editing, or -1 when no edit is pending; it is
   * saved and restored across recreation.
   */
  private int editingIndex = -1;

  private TextView countView;
  private TextView emptyView;
  private TextView totalView;
  private TextView totalLabelView;
  private TextView totalNoteView;
  private LinearLayout itemsContainer;
  private Button continueButton;

  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    Intent intent = getIntent();
    // Each extra falls back to 0 or "" when there is no intent, and safe turns null, blanks and
    // the text "null" into "".
    lojaId = intent != null ? intent.getIntExtra(EXTRA_LOJA_ID, 0) : 0;
    lojaNome = intent != null ? safe(intent.getStringExtra(EXTRA_LOJA_NOME)) : "";
    accessToken = intent != null ? safe(intent.getStringExtra(EXTRA_ACCESS_TOKEN)) : "";
    orderContext = normalizeOrderContext(intent != null ? intent.getStringExtra(EXTRA_ORDER_CONTEXT) : null);
    qrRaw = intent != null ? safe(intent.getStringExtra(EXTRA_QR_RAW)) : "";
    mesaId = intent != null ? intent.getIntExtra(EXTRA_MESA_ID, 0) : 0;
    mesaName = intent != null ? safe(intent.getStringExtra(EXTRA_MESA_NAME)) : "";
    clienteId = intent != null ? intent.getLongExtra(EXTRA_CLIENTE_ID, 0L) : 0L;
    // A missing or non-positive client id is replaced by whatever PendingCartStore.currentOwner
    // returns for this context.
    if (clienteId <= 0L) clienteId = PendingCartStore.currentOwner(this);
    // An in-person context without QR text becomes online, and a table context without a positive
    // table id also becomes online; for example, "mesa" with QR text present but mesaId 0 ends as
    // "online".
    if (!"online".equals(orderContext) && qrRaw.isEmpty()) orderContext = "online";
    if ("mesa".equals(orderContext) && mesaId <= 0) orderContext = "online";
    primaryColor = intent != null ? intent.getIntExtra(EXTRA_PRIMARY_COLOR, primaryColor) : primaryColor;
    // A recreated screen takes the cart and the edit in progress from its saved state, not the intent.
    String cartJson = savedState != null ? safe(savedState.getString(EXTRA_CART_JSON)) : intent != null ? safe(intent.getStringExtra(EXTRA_CART_JSON)) : "";
    // Restoring the index lets an edit result that arrives after the screen was recreated still
    // replace the right item.
    if (savedState != null) editingIndex = savedState.getInt("editing_index", -1);
    // Entries that are not objects are skipped, and text that does not parse as a JSON array is
    // swallowed, so the cart then starts empty.
    try {
      JSONArray array = cartJson.isEmpty() ? new JSONArray() : new JSONArray(cartJson);
      for (int index = 0; index < array.length(); index++) {
        JSONObject item = array.optJSONObject(index);
        if (item != null) items.add(item);
      }
    } catch (Exception ignored) {
    }

    // The status bar takes the brand color, and the navigation bar matches the grey background
    // that screen sets.
    getWindow().setStatusBarColor(primaryColor);
    getWindow().setNavigationBarColor(Color.rgb(243, 245, 247));
    // buildUi must come first because renderCart writes into the views it creates.
    buildUi();
    renderCart();
  }

  private void buildUi() {
    LinearLayout root = screen(this);
    // The header arrow goes through finishWithResult, like the system back key, so the cart is
    // saved and returned either way.
    LinearLayout header = header(this, root, "Voltar ao catálogo", view -> finishWithResult());

    LinearLayout titleBox = new LinearLayout(this);
    titleBox.setOrientation(LinearLayout.VERTICAL);
    titleBox.setGravity(Gravity.CENTER_VERTICAL);
    // Width 0 with weight 1 lets the title column fill the space between the back arrow and the
    // Limpar button.
    header.addView(titleBox, new LinearLayout.LayoutParams(0, -1, 1f));

    titleBox.addView(text("Seu carrinho", 20, Color.rgb(13, 32, 50), true));
    countView = text("", 12, Color.rgb(102, 112, 124), false);
    titleBox.addView(countView);

    TextView clearButton = text("Limpar", 13, primaryColor, true);
    clearButton.setGravity(Gravity.CENTER);
    clearButton.setPadding(dp(10), dp(8), dp(10), dp(8));
    clearButton.setOnClickListener(view -> confirmClear());
    header.addView(clearButton, new LinearLayout.LayoutParams(-2, -2));

    ScrollView scrollView = new ScrollView(this);
    scrollView.setFillViewport(true);
    // Weight 1 with height 0 makes the list take the remaining height, which keeps the footer
    // pinned below it.
    root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));

    itemsContainer = new LinearLayout(this);
    itemsContainer.setOrientation(LinearLayout.VERTICAL);
    itemsContainer.setPadding(dp(16), dp(16), dp(16), dp(28));
    scrollView.addView(itemsContainer, new FrameLayout.LayoutParams(-1, -2));

    // Created once and added back by renderCart each time the list is empty.
    emptyView = text("Seu carrinho está vazio.\nVolte ao catálogo para adicionar produtos.", 15, Color.rgb(112, 121, 132), false);
    emptyView.setGravity(Gravity.CENTER);
    emptyView.setPadding(dp(26), dp(72), dp(26), dp(72));

    LinearLayout footer = new LinearLayout(this);
    footer.setOrientation(LinearLayout.VERTICAL);
    footer.setPadding(dp(16), dp(12), dp(16), dp(14));
    footer.setBackgroundColor(Color.WHITE);
    root.addView(footer, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout totalRow = new LinearLayout(this);
    totalRow.setOrientation(LinearLayout.HORIZONTAL);
    totalRow.setGravity(Gravity.CENTER_VERTICAL);
    footer.addView(totalRow, new LinearLayout.LayoutParams(-1, -2));

    totalLabelView = text("Total", 15, Color.rgb(90, 99, 109), true);
    totalRow.addView(totalLabelView, new LinearLayout.LayoutParams(0, -2, 1f));
    // Starts at zero and is overwritten by the first renderCart.
    totalView = text(money(0d), 21, Color.rgb(13, 32, 50), true);
    totalRow.addView(totalView);

    totalNoteView = text("Valores dos itens foram validados pelo SoldaLor no momento em que entraram no carrinho.", 11, Color.rgb(116, 124, 133), false);
    LinearLayout.LayoutParams totalNoteParams = new LinearLayout.LayoutParams(-1, -2);
    totalNoteParams.topMargin = dp(4);
    footer.addView(totalNoteView, totalNoteParams);

    // renderCart disables and fades this button while the cart is empty.
    continueButton = primaryButton(this, footer, "Continuar pedido", primaryColor);
    continueButton.setOnClickListener(view -> openCheckout());
  }

  /**
   * The screen's grey column, set as the content view. The cart, product and checkout screens
   * share it.
   */
  static LinearLayout screen(Activity activity) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(243, 245, 247));
    root.setFitsSystemWindows(true);
    // Setting the content view here replaces anything the activity showed before.
    activity.setContentView(root);
    return root;
  }

  /**
   * The white header row with the back arrow, added to root. Callers add their title after it.
   */
  static LinearLayout header(Activity activity, LinearLayout root, String backDescription, View.OnClickListener back) {
    LinearLayout header = new LinearLayout(activity);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 16), dp(activity, 10));
    header.setBackgroundColor(Color.WHITE);
    // The header has a fixed height of 68dp, and the back arrow fills it vertically in a 54dp-wide
    // slot.
    root.addView(header, new LinearLayout.LayoutParams(-1, dp(activity, 68)));

    TextView backButton = text(activity, "‹", 38, Color.rgb(13, 45, 70), true);
    backButton.setGravity(Gravity.CENTER);
    backButton.setContentDescription(backDescription);
    backButton.setOnClickListener(back);
    header.addView(backButton, new LinearLayout.LayoutParams(dp(activity, 54), -1));
    return header;
  }

  /**
   * A screen opened from the cart: the header with the back arrow, which finishes it, and its
   * title, then the padded column that is returned for the content.
   */
  static LinearLayout subScreen(Activity activity, String title, int primaryColor) {
    // The status bar color is set before the content is built, matching what the cart screen does
    // in onCreate.
    activity.getWindow().setStatusBarColor(primaryColor);
    LinearLayout root = screen(activity);
    LinearLayout header = header(activity, root, "Voltar ao carrinho", view -> activity.finish());
    header.addView(text(activity, title, 20, Color.rgb(13, 32, 50), true));
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(activity, 16), dp(activity, 16), dp(activity, 16), dp(activity, 16));
    root.addView(body, new LinearLayout.LayoutParams(-1, -2));
    return body;
  }

  /**
   * The full-width rounded button in the brand color, added at the end of parent.
   */
  static Button primaryButton(Context context, LinearLayout parent, String label, int color) {
    Button button = new Button(context);
    button.setAllCaps(false);
    button.setText(label);
    button.setTextColor(Color.WHITE);
    button.setTextSize(16);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    // A stroke width of 0 gives the button no border, only 14dp rounded corners.
    button.setBackground(rounded(context, color, 0, 0, 14));
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, dp(context, 54));
    buttonParams.topMargin = dp(context, 12);
    parent.addView(button, buttonParams);
    return button;
  }

  private void renderCart() {
    // Every card is rebuilt from scratch on each change, so the index captured by each card's
    // buttons always matches the item's current position.
    itemsContainer.removeAllViews();
    if (items.isEmpty()) {
      itemsContainer.addView(emptyView);
    } else {
      for (int index = 0; index < items.size(); index++) {
        itemsContainer.addView(itemCard(items.get(index), index));
      }
    }

    double total = 0d;
    // The total adds each item's subtotal_estimado, treating a missing value as 0 and raising
    // negatives to 0; subtotals 12.5 and -3 give a total of 12,50 in reais.
    for (JSONObject item : items) total += Math.max(0d, item.optDouble("subtotal_estimado", 0d));
    int itemCount = items.size();
    // For two items at table "Mesa 3" in store "Loja" the line reads "Loja · 2 itens · Mesa 3";
    // with no store name it starts at the count.
    String summary = itemCount == 0 ? "Nenhum item" : itemCount + (itemCount == 1 ? " item" : " itens");
    String contextLabel = contextLabel(orderContext, mesaName, mesaId);
    if (!contextLabel.isEmpty()) summary += " · " + contextLabel;
    countView.setText(lojaNome.isEmpty() ? summary : lojaNome + " · " + summary);
    // A single weight item makes the whole total approximate: the label becomes "Total estimado",
    // the value gets "≈ " and the note warns about weighing.
    boolean weightCart = hasWeightItems();
    if (totalLabelView != null) totalLabelView.setText(weightCart ? "Total estimado" : "Total");
    totalView.setText((weightCart ? "≈ " : "") + money(total));
    if (totalNoteView != null) {
      totalNoteView.setText(
        weightCart
          ? "Valor aproximado. O peso e o valor final podem variar conforme o corte e a pesagem no momento da separação."
          : "Valores dos itens foram validados pelo SoldaLor no momento em que entraram no carrinho."
      );
    }
    // Disabled buttons are also shown at 45% opacity so the empty state is visible.
    continueButton.setEnabled(!items.isEmpty());
    continueButton.setAlpha(items.isEmpty() ? 0.45f : 1f);
    // Persisting on every render means each change is saved without its own save call.
    persistCart();
  }

  private void persistCart() {
    // Without a positive store id nothing is stored.
    if (lojaId <= 0) return;
    PendingCartStore.saveCart(this, lojaId, items, clienteId, orderContext, qrRaw, mesaId, mesaName, lojaNome, primaryColor);
  }

  private View itemCard(JSONObject item, int index) {
    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(14), dp(14), dp(14), dp(12));
    // A white card with a 1dp grey border and 16dp corners, spaced 12dp from the next one.
    card.setBackground(rounded(Color.WHITE, Color.rgb(222, 227, 232), 1, 16));
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
    cardParams.bottomMargin = dp(12);
    card.setLayoutParams(cardParams);

    LinearLayout topRow = new LinearLayout(this);
    topRow.setOrientation(LinearLayout.HORIZONTAL);
    topRow.setGravity(Gravity.TOP);
    card.addView(topRow, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout textBox = new LinearLayout(this);
    textBox.setOrientation(LinearLayout.VERTICAL);
    topRow.addView(textBox, new LinearLayout.LayoutParams(0, -2, 1f));

    // The title prefers nome_exibicao, then produto_nome, then "Produto".
    textBox.addView(text(item.optString("nome_exibicao", item.optString("produto_nome", "Produto")), 17, Color.rgb(13, 32, 50), true));
    TextView qty = text(item.optString("quantidade_texto", ""), 13, Color.rgb(100, 109, 119), false);
    LinearLayout.LayoutParams qtyParams = new LinearLayout.LayoutParams(-1, -2);
    qtyParams.topMargin = dp(3);
    textBox.addView(qty, qtyParams);

    // Weight items get "≈ "; this line shows the stored subtotal as it is, whereas the total
    // raises negatives to zero.
    TextView price = text((isWeightItem(item) ? "≈ " : "") + money(item.optDouble("subtotal_estimado", 0d)), 17, primaryColor, true);
    price.setGravity(Gravity.END);
    topRow.addView(price, new LinearLayout.LayoutParams(-2, -2));

    // Shown only when at least one add-on has a non-blank option name.
    String additionals = additionalSummary(item.optJSONArray("adicionais"));
    if (!additionals.isEmpty()) {
      TextView additionalText = text(additionals, 12, Color.rgb(94, 103, 113), false);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = dp(8);
      card.addView(additionalText, params);
    }

    // A note that is empty after trimming produces no line.
    String note = item.optString("observacao", "").trim();
    if (!note.isEmpty()) {
      TextView noteText = text("Obs.: " + note, 12, Color.rgb(94, 103, 113), false);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
      params.topMargin = dp(5);
      card.addView(noteText, params);
    }

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(-1, -2);
    actionsParams.topMargin = dp(12);
    card.addView(actions, actionsParams);

    TextView removeButton = actionText("Remover", Color.rgb(168, 48, 42));
    // The captured index is the item's position at render time, which stays valid because every
    // change re-renders.
    removeButton.setOnClickListener(view -> removeItem(index));
    actions.addView(removeButton);

    TextView editButton = actionText("Editar", primaryColor);
    LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(-2, -2);
    editParams.leftMargin = dp(10);
    actions.addView(editButton, editParams);
    editButton.setOnClickListener(view -> editItem(index));

    return card;
  }

  private TextView actionText(String label, int color) {
    TextView view = text(label, 13, color, true);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(13), dp(8), dp(13), dp(8));
    view.setBackground(rounded(Color.rgb(249, 250, 251), Color.rgb(224, 228, 232), 1, 12));
    return view;
  }

  /**
   * An item counts as sold by weight when valor_aproximado is true, tipo_venda is "peso" or
   * unidade_medida is "kg", ignoring case; a null item is not.
   */
  static boolean isWeightItem(JSONObject item) {
    if (item == null) return false;
    if (item.optBoolean("valor_aproximado", false)) return true;
    if ("peso".equalsIgnoreCase(safe(item.optString("tipo_venda", "")))) return true;
    return "kg".equalsIgnoreCase(safe(item.optString("unidade_medida", "")));
  }

  private boolean hasWeightItems() {
    for (JSONObject item : items) {
      if (isWeightItem(item)) return true;
    }
    return false;
  }

  /**
   * Objects without an option name and non-object entries are skipped; for example, "Bacon", a
   * blank name and "Queijo" give "Bacon · Queijo".
   */
  private String additionalSummary(JSONArray additionals) {
    if (additionals == null || additionals.length() == 0) return "";
    StringBuilder builder = new StringBuilder();
    for (int index = 0; index < additionals.length(); index++) {
      JSONObject additional = additionals.optJSONObject(index);
      if (additional == null) continue;
      String optionName = additional.optString("opcao_nome", "").trim();
      if (optionName.isEmpty()) continue;
      if (builder.length() > 0) builder.append(" · ");
      builder.append(optionName);
    }
    return builder.toString();
  }

  private void editItem(int index) {
    if (index < 0 || index >= items.size()) return;
    JSONObject item = items.get(index);
    // Editing needs the product JSON stored in the item; without it the product screen cannot be
    // reopened, so the user is told to remove the item and add it again.
    String productJson = item.optString("_produto_json", "");
    if (productJson.isEmpty()) {
      Toast.makeText(this, "Este item precisa ser removido e adicionado novamente para ser editado.", Toast.LENGTH_LONG).show();
      return;
    }
    // Set before launching, so that onActivityResult knows which position to replace.
    editingIndex = index;
    Intent intent = new Intent(this, ProductActivity.class);
    intent.putExtra("loja_id", lojaId);
    intent.putExtra("access_token", accessToken);
    intent.putExtra("product_json", productJson);
    intent.putExtra("edit_item_json", item.toString());
    intent.putExtra("primary_color", primaryColor);
    startActivityForResult(intent, RC_EDIT_ITEM);
  }

  private void removeItem(int index) {
    if (index < 0 || index >= items.size()) return;
    // The dialog shows produto_nome, or "este item" when the item has none.
    String name = items.get(index).optString("produto_nome", "este item");
    new AlertDialog.Builder(this)
      .setTitle("Remover do carrinho?")
      .setMessage(name)
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Remover", (dialog, which) -> {
        // The index is checked again when the button is clicked because the list may have changed
        // while the dialog was open.
        if (index >= 0 && index < items.size()) items.remove(index);
        renderCart();
      })
      .show();
  }

  private void confirmClear() {
    // With nothing to remove, no dialog is shown.
    if (items.isEmpty()) return;
    new AlertDialog.Builder(this)
      .setTitle("Limpar carrinho?")
      .setMessage("Todos os itens desta loja serão removidos.")
      .setNegativeButton("Cancelar", null)
      .setPositiveButton("Limpar", (dialog, which) -> {
        // Clearing and re-rendering also stores the now-empty cart.
        items.clear();
        renderCart();
      })
      .show();
  }

  private void openCheckout() {
    // Matches the disabled button, so an empty cart never reaches checkout.
    if (items.isEmpty()) return;
    // A new array is built on each call and sent as JSON text, together with the store, token,
    // color and order context.
    JSONArray array = new JSONArray();
    for (JSONObject item : items) array.put(item);
    Intent intent = new Intent(this, CheckoutActivity.class);
    intent.putExtra("loja_id", lojaId);
    intent.putExtra("access_token", accessToken);
    intent.putExtra("primary_color", primaryColor);
    intent.putExtra("cart_json", array.toString());
    intent.putExtra("order_context", orderContext);
    intent.putExtra("qr_raw", qrRaw);
    intent.putExtra("mesa_id", mesaId);
    intent.putExtra("mesa_name", mesaName);
    startActivityForResult(intent, RC_CHECKOUT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any checkout result other than RESULT_OK with order_created true leaves the cart unchanged.
    if (requestCode == RC_CHECKOUT) {
      if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("order_created", false)) {
        items.clear();
        renderCart();
        Toast.makeText(this, "Pedido confirmado. Carrinho limpo.", Toast.LENGTH_SHORT).show();
        // After an order, the empty cart is persisted and returned to the caller, and the screen
        // closes.
        finishWithResult();
      }
      return;
    }

    // An edit is applied only when the result is OK, carries data, editingIndex is still in range
    // and prepared_item is not blank.
    if (requestCode != RC_EDIT_ITEM || resultCode != RESULT_OK || data == null) return;
    if (editingIndex < 0 || editingIndex >= items.size()) return;
    String json = safe(data.getStringExtra("prepared_item"));
    if (json.isEmpty()) return;
    try {
      JSONObject updated = new JSONObject(json);
      JSONObject old = items.get(editingIndex);
      // The new item replaces the old one but keeps the old _cart_id and _produto_json when they
      // are present, so it can still be identified and edited again.
      String cartId = old.optString("_cart_id", "");
      String productJson = old.optString("_produto_json", "");
      if (!cartId.isEmpty()) updated.put("_cart_id", cartId);
      if (!productJson.isEmpty()) updated.put("_produto_json", productJson);
      items.set(editingIndex, updated);
      // The index is reset only after a successful replacement.
      editingIndex = -1;
      renderCart();
      Toast.makeText(this, "Item atualizado.", Toast.LENGTH_SHORT).show();
    } catch (Exception ignored) {
      Toast.makeText(this, "Não foi possível atualizar o item.", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The cart is saved under the same key as the incoming extra, and onCreate checks saved state
    // for that key before the intent.
    outState.putString(EXTRA_CART_JSON, new JSONArray(items).toString());
    outState.putInt("editing_index", editingIndex);
  }

  @Override
  public void onBackPressed() {
    // Back always finishes with RESULT_OK and the current cart, even when nothing changed.
    finishWithResult();
  }

  private void finishWithResult() {
    // Persisting before finishing keeps the stored copy equal to the returned one.
    persistCart();
    JSONArray array = new JSONArray();
    for (JSONObject item : items) array.put(item);
    Intent resultIntent = new Intent();
    resultIntent.putExtra(RESULT_CART_JSON, array.toString());
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  /**
   * The instance overloads here and below just pass this activity as the context.
   */
  private TextView text(String value, int sp, int color, boolean bold) {
    return text(this, value, sp, color, bold);
  }

  static TextView text(Context context, String value, int sp, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    // Only bold is applied; otherwise the TextView keeps its default typeface.
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    return view;
  }

  private GradientDrawable rounded(int color, int strokeColor, int strokeDp, int radiusDp) {
    return rounded(this, color, strokeColor, strokeDp, radiusDp);
  }

  static GradientDrawable rounded(Context context, int color, int strokeColor, int strokeDp, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radiusDp));
    // The stroke is drawn only when strokeDp is above 0; otherwise strokeColor is ignored.
    if (strokeDp > 0) drawable.setStroke(dp(context, strokeDp), strokeColor);
    return drawable;
  }

  private int dp(int value) {
    return dp(this, value);
  }

  static int dp(Context context, int value) {
    // Multiplies by the screen density and rounds, so 16dp at density 2.75 gives 44 pixels.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  /**
   * The label prefers the table name, then "Mesa 7" for id 7, then plain "Mesa"; "qr_tv" gives
   * "pedido presencial" and online gives "".
   */
  static String contextLabel(String orderContext, String mesaName, int mesaId) {
    if ("mesa".equals(orderContext)) return mesaName.isEmpty() ? (mesaId > 0 ? "Mesa " + mesaId : "Mesa") : mesaName;
    return "qr_tv".equals(orderContext) ? "pedido presencial" : "";
  }

  private static String normalizeOrderContext(String raw) {
    // Input is trimmed and lower-cased with Locale.ROOT, and only "qr_tv" or "mesa" is kept; "
    // MESA " gives "mesa", while null or "delivery" gives "online".
    String value = safe(raw).toLowerCase(Locale.ROOT);
    if ("qr_tv".equals(value) || "mesa".equals(value)) return value;
    return "online";
  }

  static String safe(String value) {
    if (value == null) return "";
    String trimmed = value.trim();
    // Both " null " and " NULL " become "", and other text is returned trimmed.
    return "null".equalsIgnoreCase(trimmed) ? "" : trimmed;
  }

  static String money(double value) {
    // A new Brazilian Portuguese currency formatter is made on each call, so amounts appear in
    // reais with a comma as the decimal separator.
    return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(value);
  }

  @Override
  protected void onDestroy() {
    // The token field is emptied when the activity is destroyed.
    accessToken = "";
    super.onDestroy();
  }
}

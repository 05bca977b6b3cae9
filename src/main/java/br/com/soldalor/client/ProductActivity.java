package br.com.soldalor.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Edits a cart item's quantity and note, and hands the prepared item back to CartActivity.
 */
public class ProductActivity extends Activity {
  private JSONObject product = new JSONObject();
  private JSONObject item = new JSONObject();
  private boolean weight;
  private double step;
  private double quantity;
  private int primaryColor = Color.rgb(230, 53, 43);

  private TextView quantityView;
  private EditText noteView;

  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    Intent intent = getIntent();
    try {
      product = new JSONObject(CartActivity.safe(intent.getStringExtra("product_json")));
    } catch (Exception ignored) {
    }
    try {
      item = new JSONObject(CartActivity.safe(intent.getStringExtra("edit_item_json")));
    } catch (Exception ignored) {
    }
    primaryColor = intent.getIntExtra("primary_color", primaryColor);
    // A product sold by weight steps by 0.1 kg, any other by one unit.
    weight = CartActivity.isWeightItem(product) || CartActivity.isWeightItem(item);
    step = weight ? 0.1d : 1d;
    quantity = Math.max(step, item.optDouble("quantidade", step));

    LinearLayout body = CartActivity.subScreen(this, "Editar item", primaryColor);
    String name = product.optString("nome", item.optString("produto_nome", "Produto"));
    body.addView(CartActivity.text(this, name, 19, Color.rgb(13, 32, 50), true));
    String unit = CartActivity.money(product.optDouble("preco", 0d)) + (weight ? " / kg" : "");
    body.addView(CartActivity.text(this, unit, 15, primaryColor, true));

    LinearLayout quantityRow = new LinearLayout(this);
    quantityRow.setGravity(Gravity.CENTER_VERTICAL);
    quantityRow.setPadding(0, dp(16), 0, dp(16));
    body.addView(quantityRow, new LinearLayout.LayoutParams(-1, -2));
    quantityRow.addView(stepButton("−", -1));
    quantityView = CartActivity.text(this, "", 18, Color.rgb(13, 32, 50), true);
    quantityView.setGravity(Gravity.CENTER);
    quantityRow.addView(quantityView, new LinearLayout.LayoutParams(0, -2, 1f));
    quantityRow.addView(stepButton("+", 1));

    noteView = new EditText(this);
    noteView.setHint("Observação");
    noteView.setText(item.optString("observacao", ""));
    body.addView(noteView, new LinearLayout.LayoutParams(-1, -2));

    CartActivity.primaryButton(this, body, "Salvar alterações", primaryColor).setOnClickListener(view -> save());
    renderQuantity();
  }

  private TextView stepButton(String label, int direction) {
    TextView button = CartActivity.text(this, label, 22, primaryColor, true);
    button.setGravity(Gravity.CENTER);
    button.setBackground(CartActivity.rounded(this, Color.WHITE, Color.rgb(222, 227, 232), 1, 12));
    button.setLayoutParams(new LinearLayout.LayoutParams(dp(54), dp(48)));
    // Rounded to grams, so repeated 0.1 kg steps don't drift. The quantity never goes below one step.
    button.setOnClickListener(view -> {
      quantity = Math.max(step, Math.round((quantity + direction * step) * 1000d) / 1000d);
      renderQuantity();
    });
    return button;
  }

  private void renderQuantity() {
    quantityView.setText(quantityText());
  }

  /**
   * "2 un" for units, "0,5 kg" for weight.
   */
  private String quantityText() {
    if (!weight) return Math.round(quantity) + " un";
    NumberFormat format = NumberFormat.getNumberInstance(new Locale("pt", "BR"));
    format.setMaximumFractionDigits(3);
    return format.format(quantity) + " kg";
  }

  private void save() {
    try {
      JSONObject prepared = new JSONObject(item.toString());
      // The unit price is the product's plus each additional's.
      double unitPrice = product.optDouble("preco", 0d);
      JSONArray additionals = item.optJSONArray("adicionais");
      for (int index = 0; additionals != null && index < additionals.length(); index++) {
        JSONObject additional = additionals.optJSONObject(index);
        if (additional != null) unitPrice += additional.optDouble("preco", 0d);
      }
      prepared.put("quantidade", weight ? quantity : Math.round(quantity));
      prepared.put("quantidade_texto", quantityText());
      prepared.put("observacao", noteView.getText().toString().trim());
      prepared.put("subtotal_estimado", Math.round(quantity * unitPrice * 100d) / 100d);
      if (weight) prepared.put("valor_aproximado", true);
      setResult(RESULT_OK, new Intent().putExtra("prepared_item", prepared.toString()));
    } catch (Exception ignored) {
      setResult(RESULT_CANCELED);
    }
    finish();
  }

  private int dp(int value) {
    return CartActivity.dp(this, value);
  }
}

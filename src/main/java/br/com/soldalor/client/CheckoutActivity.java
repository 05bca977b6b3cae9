package br.com.soldalor.client;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the order and sends it to the SoldaLor API. CartActivity clears the cart once the order
 * is created.
 */
public class CheckoutActivity extends Activity {
  static final String DEFAULT_API_URL = "https://app.example/api/";

  private JSONArray items = new JSONArray();
  private int lojaId;
  private String accessToken = "";
  private String orderContext = "online";
  private String qrRaw = "";
  private int mesaId;
  private String mesaName = "";
  private Button confirmButton;

  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    Intent intent = getIntent();
    lojaId = intent.getIntExtra("loja_id", 0);
    accessToken = CartActivity.safe(intent.getStringExtra("access_token"));
    orderContext = CartActivity.safe(intent.getStringExtra("order_context"));
    qrRaw = CartActivity.safe(intent.getStringExtra("qr_raw"));
    mesaId = intent.getIntExtra("mesa_id", 0);
    mesaName = CartActivity.safe(intent.getStringExtra("mesa_name"));
    int primaryColor = intent.getIntExtra("primary_color", Color.rgb(230, 53, 43));
    try {
      items = new JSONArray(CartActivity.safe(intent.getStringExtra("cart_json")));
    } catch (Exception ignored) {
    }

    double total = 0d;
    boolean weightCart = false;
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) continue;
      total += Math.max(0d, item.optDouble("subtotal_estimado", 0d));
      if (CartActivity.isWeightItem(item)) weightCart = true;
    }
    String context = CartActivity.contextLabel(orderContext, mesaName, mesaId);

    LinearLayout body = CartActivity.subScreen(this, "Finalizar pedido", primaryColor);
    body.addView(CartActivity.text(this, items.length() + (items.length() == 1 ? " item" : " itens"), 15, Color.rgb(90, 99, 109), false));
    body.addView(CartActivity.text(this, context.isEmpty() ? "Entrega · pedido online" : context, 15, Color.rgb(90, 99, 109), false));
    body.addView(CartActivity.text(this, weightCart ? "Total estimado" : "Total", 15, Color.rgb(90, 99, 109), true));
    body.addView(CartActivity.text(this, (weightCart ? "≈ " : "") + CartActivity.money(total), 21, Color.rgb(13, 32, 50), true));

    confirmButton = CartActivity.primaryButton(this, body, "Confirmar pedido", primaryColor);
    confirmButton.setOnClickListener(view -> confirm());
  }

  private void confirm() {
    confirmButton.setEnabled(false);
    String apiUrl = getSharedPreferences("soldalor_cliente_native", MODE_PRIVATE).getString("api_url", DEFAULT_API_URL);
    new Thread(() -> {
      int status = 0;
      JSONObject answer = new JSONObject();
      try {
        JSONObject order = new JSONObject()
          .put("loja_id", lojaId)
          .put("order_context", orderContext)
          .put("qr_raw", qrRaw)
          .put("mesa_id", mesaId)
          .put("mesa_name", mesaName)
          .put("itens", items);
        HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + "pedidos").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(order.toString().getBytes(StandardCharsets.UTF_8));
        }
        status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in != null) {
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          try (InputStream stream = in) {
            for (int read; (read = stream.read(buffer)) != -1; ) body.write(buffer, 0, read);
          }
          answer = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        }
      } catch (Exception ignored) {
        // An I/O error or an unreadable answer leaves the plain message below.
      }
      int finalStatus = status;
      JSONObject finalAnswer = answer;
      runOnUiThread(() -> onOrderAnswer(finalStatus, finalAnswer));
    }).start();
  }

  private void onOrderAnswer(int status, JSONObject answer) {
    if (status >= 200 && status < 300) {
      long pedidoId = answer.optLong("id", 0L);
      Toast.makeText(this, "Pedido #" + pedidoId + " criado.", Toast.LENGTH_LONG).show();
      setResult(RESULT_OK, new Intent().putExtra("order_created", true).putExtra("pedido_id", pedidoId));
      finish();
      return;
    }
    String message = CartActivity.safe(answer.optString("erro", ""));
    Toast.makeText(this, message.isEmpty() ? "Não foi possível enviar o pedido. Tente novamente." : message, Toast.LENGTH_LONG).show();
    confirmButton.setEnabled(true);
  }
}

package br.com.soldalor.client;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.SoldaLorApiStub;

/**
 * The app's start here, where Robolectric is the host: the README's start command runs it. It
 * starts the SoldaLor API stand-in, launches MainActivity, plays the web client's part by opening
 * a cart through the SoldaLorNative bridge, and prints what the cart screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SoldaLorLauncher {
  @Test
  public void start() throws Exception {
    SoldaLorApiStub api = SoldaLorApiStub.start(0);
    try {
      MainActivity main = Screens.startMain(new Intent());
      main.getSharedPreferences("soldalor_cliente_native", Context.MODE_PRIVATE).edit()
        .putString("api_url", "http://127.0.0.1:" + api.port() + "/api/").commit();
      System.out.println("SoldaLor API stand-in on port " + api.port() + "; MainActivity loaded " + Screens.webView(main).getUrl());
      CartActivity cart = Screens.openCart(main, "{\"loja_id\":7,\"loja_nome\":\"Lanchonete do Porto\",\"access_token\":\"demo\",\"cart_json\":"
        + "\"[{\\\"produto_nome\\\":\\\"X-Salada\\\",\\\"quantidade_texto\\\":\\\"2 un\\\",\\\"subtotal_estimado\\\":38},"
        + "{\\\"produto_nome\\\":\\\"Suco de laranja\\\",\\\"quantidade_texto\\\":\\\"1 un\\\",\\\"subtotal_estimado\\\":9.5}]\"}");
      System.out.println("Cart screen:");
      for (String text : Screens.texts(cart)) if (!text.isEmpty()) System.out.println("  " + text.replace('\n', ' '));
    } finally {
      api.stop();
    }
  }
}

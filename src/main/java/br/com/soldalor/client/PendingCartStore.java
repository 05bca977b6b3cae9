/*
 * Persists one pending shopping cart per store in private SharedPreferences, keyed by store id,
 * with a companion JSON metadata entry holding the owning client, order context, table and display
 * details. The readers (cartJson, metadata and summaries) parse the stored array and drop items
 * that belong to another store. They then check or claim ownership through ownerAllowed, which may
 * write the metadata back; cartJson and summaries also erase a cart that has nothing left.
 * saveCart replaces the cart wholesale and merges into existing metadata, while clearCart and
 * removeRaw delete the cart and metadata keys together. The current client id lives in a separate
 * preferences file read by currentOwner.
 */
package br.com.soldalor.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PendingCartStore {
    /**
     * Preferences file holding both the cart_store_ and cart_meta_ entries; summaries scans every
     * key in it, so only keys made of CART_PREFIX followed by a positive integer are treated as
     * carts.
     */
    static final String PREFS = "soldalor_native_cart";
    private static final String CART_PREFIX = "cart_store_";
    private static final String META_PREFIX = "cart_meta_";

    private PendingCartStore() { }

    /**
     * Returns 0 when no client is recorded or the context is null, and 0 acts as no owner because
     * every ownership check requires a positive id.
     */
    static long currentOwner(Context context) {
        if (context == null) return 0L;
        return context
            .getSharedPreferences("soldalor_cliente_native", Context.MODE_PRIVATE)
            .getLong("current_cliente_id", 0L);
    }

    static void setCurrentOwner(Context context, long clienteId) {
        if (context == null) return;
        SharedPreferences.Editor editor = context
            .getSharedPreferences("soldalor_cliente_native", Context.MODE_PRIVATE)
            .edit();
        // Zero or negative ids remove the key instead of storing them, so currentOwner falls back
        // to 0.
        if (clienteId > 0) {
            editor.putLong("current_cliente_id", clienteId);
        } else {
            editor.remove("current_cliente_id");
        }
        editor.apply();
    }

    /**
     * Returns the filtered cart as a JSON array string, or an empty string when the arguments are
     * not positive, nothing is stored, the text cannot be parsed or the cart belongs to another
     * client. For example, a cart for store 7 holding items with loja_id 7 and 9 comes back with
     * only the first item.
     */
    static String cartJson(Context context, int lojaId, long expectedClienteId, boolean claimUnowned) {
        if (context == null || lojaId <= 0 || expectedClienteId <= 0) return "";
        SharedPreferences prefs = prefs(context);
        String cartJson = safe(prefs.getString(cartKey(lojaId), ""));
        if (cartJson.isEmpty()) return "";

        JSONArray filtered = parseCart(cartJson, lojaId);
        // An unparseable cart, or one with no items left for this store, is erased together with
        // its metadata, so later reads and summaries no longer see it.
        if (filtered == null || filtered.length() == 0) {
            removeRaw(prefs, lojaId);
            return "";
        }

        JSONObject meta = readMeta(prefs, lojaId);
        // When claimUnowned is true and the metadata has no positive cliente_id, this check writes
        // expectedClienteId into the stored metadata as a side effect before the cart is returned.
        if (!ownerAllowed(prefs, lojaId, meta, expectedClienteId, claimUnowned)) return "";
        return filtered.toString();
    }

    /**
     * Unlike cartJson, an empty or unparseable cart returns null here without deleting anything;
     * the returned object is the one ownerAllowed may have just updated with a claimed cliente_id.
     */
    static JSONObject metadata(Context context, int lojaId, long expectedClienteId, boolean claimUnowned) {
        if (context == null || lojaId <= 0 || expectedClienteId <= 0) return null;
        SharedPreferences prefs = prefs(context);
        JSONArray filtered = parseCart(safe(prefs.getString(cartKey(lojaId), "")), lojaId);
        if (filtered == null || filtered.length() == 0) return null;
        JSONObject meta = readMeta(prefs, lojaId);
        return ownerAllowed(prefs, lojaId, meta, expectedClienteId, claimUnowned) ? meta : null;
    }

    /**
     * Builds one summary per stored cart the client owns or can claim; every unowned cart visited
     * is claimed for expectedClienteId because claimUnowned is passed as true.
     */
    static JSONArray summaries(Context context, long expectedClienteId) {
        JSONArray result = new JSONArray();
        if (context == null || expectedClienteId <= 0) return result;
        SharedPreferences prefs = prefs(context);
        Map<String, ?> all = prefs.getAll();
        ArrayList<JSONObject> values = new ArrayList<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            if (key == null || !key.startsWith(CART_PREFIX)) continue;
            // Keys whose suffix is not a positive integer, such as cart_store_abc or
            // cart_store_-2, give 0 and are skipped.
            int lojaId = parsePositiveInt(key.substring(CART_PREFIX.length()));
            if (lojaId <= 0) continue;
            JSONArray cart = parseCart(entry.getValue() instanceof String ? safe((String) entry.getValue()) : "", lojaId);
            if (cart == null || cart.length() == 0) {
                removeRaw(prefs, lojaId);
                continue;
            }
            JSONObject meta = readMeta(prefs, lojaId);
            if (!ownerAllowed(prefs, lojaId, meta, expectedClienteId, true)) continue;
            double total = 0.0;
            boolean weight = false;
            for (int i = 0; i < cart.length(); i++) {
                JSONObject item = cart.optJSONObject(i);
                if (item == null) continue;
                // Negative or missing subtotals count as zero, so items with subtotals 10.5 and -3
                // give a total of 10.5.
                total += Math.max(0.0, item.optDouble("subtotal_estimado", 0.0));
                // A single weight-priced item marks the whole cart total as approximate.
                if (isWeightItem(item)) weight = true;
            }
            try {
                JSONObject summary = new JSONObject();
                summary.put("loja_id", lojaId);
                summary.put("itens", cart.length());
                summary.put("total_estimado", total);
                summary.put("valor_aproximado", weight);
                summary.put("loja_nome", safe(meta.optString("loja_nome", "")));
                summary.put("contexto", normalizeContext(meta.optString("order_context", "online")));
                summary.put("mesa_nome", safe(meta.optString("mesa_name", "")));
                summary.put("atualizado_em", meta.optLong("updated_at", 0L));
                values.add(summary);
            } catch (Exception ignored) {
                // Um resumo que falha é apenas ignorado.
            }
        }
        // Sorts descending by updated_at, so the most recently saved cart comes first and carts
        // without a timestamp, read as 0, go last.
        Collections.sort(values, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject first, JSONObject second) {
                return Long.compare(second.optLong("atualizado_em", 0L), first.optLong("atualizado_em", 0L));
            }
        });
        for (JSONObject item : values) result.put(item);
        return result;
    }

    /**
     * Replaces the stored cart with the given items and merges order details into existing
     * metadata; a null or empty list, or one holding only nulls, deletes the cart and its metadata
     * instead.
     */
    static void saveCart(
        Context context,
        int lojaId,
        List<JSONObject> items,
        long clienteId,
        String orderContext,
        String qrRaw,
        int mesaId,
        String mesaName,
        String lojaNome,
        int brandColor
    ) {
        if (context == null || lojaId <= 0) return;
        SharedPreferences prefs = prefs(context);
        if (items == null || items.isEmpty()) {
            removeRaw(prefs, lojaId);
            return;
        }

        JSONArray cart = new JSONArray();
        for (JSONObject item : items) {
            if (item != null) cart.put(item);
        }
        if (cart.length() == 0) {
            removeRaw(prefs, lojaId);
            return;
        }

        // A non-online context without QR text falls back to online, and mesa also needs a
        // positive table id, so mesa with QR text and table 0 becomes online. Online carts then
        // drop QR, table id and table name so no table data is kept for them.
        String safeContext = normalizeContext(orderContext);
        String safeQr = safe(qrRaw);
        int safeMesa = Math.max(0, mesaId);
        if (!"online".equals(safeContext) && safeQr.isEmpty()) safeContext = "online";
        if ("mesa".equals(safeContext) && safeMesa <= 0) safeContext = "online";
        if ("online".equals(safeContext)) {
            safeQr = "";
            mesaName = "";
            safeMesa = 0;
        }

        try {
            // Starting from the stored metadata keeps fields not passed here, such as an earlier
            // cliente_id, store name or color; a non-positive clienteId leaves the stored owner
            // untouched.
            JSONObject meta = readMeta(prefs, lojaId);
            meta.put("loja_id", lojaId);
            if (clienteId > 0) meta.put("cliente_id", clienteId);
            meta.put("order_context", safeContext);
            meta.put("qr_raw", safeQr);
            meta.put("mesa_id", safeMesa);
            meta.put("mesa_name", safe(mesaName));
            String storeName = safe(lojaNome);
            if (!storeName.isEmpty()) meta.put("loja_nome", storeName);
            // A zero color keeps any stored color and writes the default constant only when none
            // was saved before.
            if (brandColor != 0) meta.put("primary_color", brandColor);
            else if (!meta.has("primary_color")) meta.put("primary_color", 0xFFE6352B);
            meta.put("updated_at", System.currentTimeMillis());
            // Both entries go through one editor and commit writes synchronously, so cart and
            // metadata are updated together before the method returns.
            prefs.edit()
                .putString(cartKey(lojaId), cart.toString())
                .putString(metaKey(lojaId), meta.toString())
                .commit();
        } catch (Exception ignored) {
            // Sem metadados, salva ao menos o carrinho.
            prefs.edit().putString(cartKey(lojaId), cart.toString()).commit();
        }
    }

    /**
     * Ownership is checked only when claimUnowned is true: then a non-positive expected id, or a
     * different positive owner, returns false and leaves the cart in place. Otherwise both entries
     * are removed and the commit result is returned.
     */
    static boolean clearCart(Context context, int lojaId, long expectedClienteId, boolean claimUnowned) {
        if (context == null || lojaId <= 0) return false;
        SharedPreferences prefs = prefs(context);
        if (claimUnowned) {
            JSONObject meta = readMeta(prefs, lojaId);
            long owner = meta.optLong("cliente_id", 0L);
            if (expectedClienteId <= 0) return false;
            if (owner > 0 && owner != expectedClienteId) return false;
            if (owner == 0) {
                String existingCart = safe(prefs.getString(cartKey(lojaId), ""));
                if (!existingCart.isEmpty()) {
                    try {
                        meta.put("cliente_id", expectedClienteId);
                        prefs.edit().putString(metaKey(lojaId), meta.toString()).apply();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return prefs.edit().remove(cartKey(lojaId)).remove(metaKey(lojaId)).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String cartKey(int lojaId) {
        return CART_PREFIX + lojaId;
    }

    private static String metaKey(int lojaId) {
        return META_PREFIX + lojaId;
    }

    private static void removeRaw(SharedPreferences prefs, int lojaId) {
        prefs.edit().remove(cartKey(lojaId)).remove(metaKey(lojaId)).commit();
    }

    /**
     * Missing or unparseable metadata yields a fresh empty object, so callers can read and put
     * fields on the result without null checks.
     */
    private static JSONObject readMeta(SharedPreferences prefs, int lojaId) {
        String saved = safe(prefs.getString(metaKey(lojaId), ""));
        if (saved.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(saved);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * A positive owner in the metadata must equal expectedClienteId; an unowned entry is accepted
     * only when claimUnowned is true, and then the id is stored and updated_at set if absent, so
     * the claim persists for later reads.
     */
    private static boolean ownerAllowed(SharedPreferences prefs, int lojaId, JSONObject meta, long expectedClienteId, boolean claimUnowned) {
        if (expectedClienteId <= 0) return false;
        long owner = meta.optLong("cliente_id", 0L);
        if (owner > 0) return owner == expectedClienteId;
        if (!claimUnowned) return false;
        try {
            meta.put("cliente_id", expectedClienteId);
            if (!meta.has("updated_at")) meta.put("updated_at", System.currentTimeMillis());
            prefs.edit().putString(metaKey(lojaId), meta.toString()).commit();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null for empty or malformed text; otherwise keeps only object entries whose loja_id
     * matches, and items with no loja_id are kept because the default given to optInt is lojaId
     * itself.
     */
    private static JSONArray parseCart(String cartJson, int lojaId) {
        if (safe(cartJson).isEmpty()) return null;
        try {
            JSONArray source = new JSONArray(cartJson);
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item != null && item.optInt("loja_id", lojaId) == lojaId) filtered.put(item);
            }
            return filtered;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An item counts as sold by weight if flagged valor_aproximado, sold as peso, or measured in
     * kg, compared case-insensitively.
     */
    private static boolean isWeightItem(JSONObject item) {
        if (item == null) return false;
        if (item.optBoolean("valor_aproximado", false)) return true;
        if ("peso".equalsIgnoreCase(safe(item.optString("tipo_venda", "")))) return true;
        return "kg".equalsIgnoreCase(safe(item.optString("unidade_medida", "")));
    }

    /**
     * Turns negatives and non-numbers into 0, so 12 stays 12 while -3 and abc both give 0.
     */
    private static int parsePositiveInt(String value) {
        try { return Math.max(0, Integer.parseInt(safe(value))); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Lower-cases the input and keeps only mesa and qr_tv, so QR_TV becomes qr_tv while null,
     * empty or unknown values become online.
     */
    private static String normalizeContext(String value) {
        String context = safe(value).toLowerCase(Locale.ROOT);
        return "mesa".equals(context) || "qr_tv".equals(context) ? context : "online";
    }

    /**
     * Trims the value and maps null and the literal text null, in any case, to an empty string, so
     * values written from a JSON null read as absent.
     */
    private static String safe(String value) {
        if (value == null) return "";
        value = value.trim();
        return "null".equalsIgnoreCase(value) ? "" : value;
    }
}

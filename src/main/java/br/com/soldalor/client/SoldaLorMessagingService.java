/*
 * Handles Firebase Cloud Messaging callbacks for the client app. A new token is stored in the app
 * preferences and passed to MainActivity. Each incoming data message becomes a high-importance
 * order notification and is then handed to MainActivity as its raw data map. Missing or blank
 * fields fall back to a default title, body, type and link, and the link goes through
 * MainActivity.sanitizeSoldaLorUrl before it is put on the launch intent. showNotification creates
 * the channel on first use and, being public and static, can be used by other code to post the
 * same kind of notification.
 */
package br.com.soldalor.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class SoldaLorMessagingService extends FirebaseMessagingService {
    public static final String CHANNEL_ORDERS = "soldalor_cliente_pedidos_v1";
    @Override public void onNewToken(String token) {
        super.onNewToken(token);
        if (token != null && !token.trim().isEmpty()) {
            getSharedPreferences("soldalor_cliente_native", MODE_PRIVATE).edit().putString("push_token", token.trim()).apply();
            MainActivity.deliverNewToken(token.trim());
        }
    }
    /**
     * Only the message's data map is read, so title and body come from data keys rather than from
     * a notification payload.
     */
    @Override public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String,String> data = new HashMap<>();
        if (message != null && message.getData() != null) data.putAll(message.getData());
        String title = value(data, "title", "SoldaLor");
        String body = value(data, "body", "Seu pedido foi atualizado.");
        String type = value(data, "type", "pedido_status");
        // A null result from the sanitizer is replaced by the default link in the next call.
        String url = MainActivity.sanitizeSoldaLorUrl(value(data, "url", "https://app.example/client/"));
        showNotification(this, title, body, type, url != null ? url : "https://app.example/client/", value(data, "tag", ""), value(data, "pedido_id", ""));
        MainActivity.deliverNativeMessage(data);
    }
    private String value(Map<String,String> data, String key, String fallback) {
        String item = data != null ? data.get(key) : null;
        // Blank values count as missing, and present values are trimmed before use.
        return item == null || item.trim().isEmpty() ? fallback : item.trim();
    }
    public static void ensureNotificationChannels(Context c) {
        if (c == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early when the channel already exists, because Android fixes a channel's sound,
        // vibration and importance once created, so changes here only reach devices where the
        // channel has not been created yet.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ORDERS) != null) return;
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ORDERS, "Atualizações de pedidos", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Avisos quando seu pedido entra em preparo, fica pronto, sai para entrega ou é concluído.");
        ch.enableVibration(true);
        // Pattern in milliseconds: no initial delay, vibrate 220, pause 100, vibrate 220.
        ch.setVibrationPattern(new long[]{0, 220, 100, 220});
        ch.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }
    public static void showNotification(Context c, String title, String body, String type, String url, String tag, String pedidoId) {
        if (c == null) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureNotificationChannels(c);
        Intent launch = new Intent(c, MainActivity.class);
        launch.putExtra("soldalor_url", url);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code hashes order id, link and type, so different orders get separate
        // pending intents, while a repeat with the same three values reuses one and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(c, (pedidoId + "|" + url + "|" + type).hashCode(), launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, CHANNEL_ORDERS) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(pi).setAutoCancel(true).setCategory(Notification.CATEGORY_STATUS).setVisibility(Notification.VISIBILITY_PUBLIC).setWhen(System.currentTimeMillis()).setShowWhen(true);
        // Before Android 8 there are no channels, so priority, sound and vibration are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setVibrate(new long[]{0,220,100,220});
        }
        // On Android 13 and later, without the notification permission the method returns silently
        // and nothing is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // The tag is chosen in this order: an explicit tag, then "pedido-" plus the untrimmed
        // pedidoId, then "soldalor-cliente".
        String finalTag = tag != null && !tag.trim().isEmpty() ? tag.trim() : (pedidoId != null && !pedidoId.trim().isEmpty() ? "pedido-" + pedidoId : "soldalor-cliente");
        // The id is the hash of the order id when present, otherwise of the tag, so a later
        // message with the same tag and id replaces the earlier notification instead of stacking.
        nm.notify(finalTag, pedidoId != null && !pedidoId.trim().isEmpty() ? pedidoId.hashCode() : finalTag.hashCode(), b.build());
    }
}

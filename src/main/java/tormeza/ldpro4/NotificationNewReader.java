package tormeza.ldpro4;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the reply action of each chat app's notification under the chat's name (its title), so
 * that a reply can be sent into that chat later.
 */
public class NotificationNewReader extends NotificationListenerService {
    private static final HashMap<String, Notification.Action> replyActions = new HashMap<>();
    /**
     * The running service's Context; a reader made with new has none of its own.
     */
    private static Context serviceContext;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        Notification.Action reply = findReplyAction(notification.actions);
        if (reply == null) reply = findReplyAction(new Notification.WearableExtender(notification).getActions().toArray(new Notification.Action[0]));
        if (title == null || reply == null) return;
        String chat = title.toString();
        serviceContext = this;
        replyActions.put(chat, reply);
        try {
            // Time counts the seconds since the chat's last notification; waiting texts stay.
            JSONObject jo_tinnhan = new JSONObject(MainActivity.json_Tinnhan.optString(chat, "{}"));
            jo_tinnhan.put("Time", 0);
            MainActivity.json_Tinnhan.put(chat, jo_tinnhan);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static Notification.Action findReplyAction(Notification.Action[] actions) {
        if (actions == null) return null;
        for (Notification.Action action : actions) {
            if (action.getRemoteInputs() != null && action.getRemoteInputs().length > 0) return action;
        }
        return null;
    }

    /**
     * Sends the text into the chat through its kept reply action; without one nothing is sent.
     */
    public void NotificationWearReader(String chat, String text) {
        Notification.Action action = replyActions.get(chat);
        if (action == null) return;
        Intent intent = new Intent();
        Bundle results = new Bundle();
        for (RemoteInput input : action.getRemoteInputs()) {
            results.putCharSequence(input.getResultKey(), text);
        }
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
        try {
            action.actionIntent.send(serviceContext, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}

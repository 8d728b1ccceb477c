/*
 * Forwards three kinds of list-refresh broadcasts to an AudioRouteCallback, choosing the callback
 * method by the intent's action string; any other action is ignored.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.audio.AudioRouteCallback;

public class ListUpdateReceiver extends BroadcastReceiver {

    /**
     * Receives every forwarded request; it is set once in the constructor and must be non-null for
     * any matching broadcast to be handled.
     */
    private AudioRouteCallback listener;

    public ListUpdateReceiver(final AudioRouteCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE".equals(intent.getAction())) {
            listener.requestListViewUpdate();
        } else if ("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.UPDATE_MESSAGE_TEXT_CHANGE"
                .equals(intent.getAction())) {
            // -1 is the default given to getLongExtra, so a broadcast without a key_id extra drops
            // the message-text update instead of passing -1 on.
            if (intent.getLongExtra("key_id", -1L) != -1L) {
                listener.requestListViewUpdateMessageText(
                        intent.getLongExtra("key_id", -1L));
            }
        } else if ("jp.norvemex.mb.amcn.receiver.ListViewUpdateReceiver.ACTION_INITIALIZE_SPEECH_TO_TEXT_FLA"
                .equals(intent.getAction())) {
            listener.requestListViewUpdateSpeechToTextFlag();
        }
    }
}

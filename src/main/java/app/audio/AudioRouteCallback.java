package app.audio;

/**
 * List-view update requests that ListUpdateReceiver passes on; only a message-text update carries
 * the message id.
 */
public interface AudioRouteCallback 
{
	void requestListViewUpdateMessageText( long messageId );
	void requestListViewUpdateSpeechToTextFlag();
	void requestListViewUpdate();
}

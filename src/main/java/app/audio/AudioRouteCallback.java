package app.audio;

/**
 * Route-change notifications; only a device change carries an id.
 */
public interface AudioRouteCallback 
{
	void onDeviceChanged( long deviceId );
	void onConnectionChanged();
	void onPlaybackChanged();
}

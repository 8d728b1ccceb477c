/*
 * Keeps the shared audio route settings in step with headset and Bluetooth A2DP broadcasts, then
 * tells the registered callback. Each matching action updates a flag in AudioRouteSettings first
 * and notifies the listener after. Whatever the action, it finally switches the speakerphone when
 * no phone call is active.
 */
package app.audio;

import app.log.Logger;
import app.log.LoggerFactory;
import app.settings.AudioRouteSettings;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Broadcast receiver to detect headset and bluetooth A2DP route changes
 */
public class SpeakerStateReceiver extends BroadcastReceiver 
{
	public static Logger log = LoggerFactory.getLogger(SpeakerStateReceiver.class,"SpeakerStateListener");
	/**
	 * Used only as a monitor. It belongs to this instance, so it orders calls to this receiver
	 * only.
	 */
	private final byte[] lock = new byte[] {};
	private AudioRouteSettings audioSettings = AudioRouteSettings.getInstance();
	/**
	 * Invoked without a null check, so it must be non-null before any matching broadcast arrives.
	 */
	private Callback listener;
	
	/**
	 * Interface to notify route update
	 */
	public interface Callback
	{
	    void onRouteUpdated();
	}
	
	/**
	 * Intent Receiver constructor
	 * @param ctx
	 * @param listener
	 */
	public SpeakerStateReceiver( Context ctx, Callback listener )
	{
		this.listener = listener;
	}
	
	@Override
	public void onReceive( Context context, Intent intent ) 
	{
		synchronized( lock )
		{
			// headset plugged / unplugged
			if( intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG) )
			{
				// The 999 default applies when the extra is missing. Since only 0 means unplugged,
				// a missing extra counts as plugged in.
				int state = intent.getIntExtra("state",999);
				
				/**
				 * 0 = unplugged
				 * otherwise plugged in
				 */
				if( state == 0 )
				{
					this.log.info("HEADSET_UNPLUGGED");
					audioSettings.setHeadsetConnected(false);
				}
				else
				{
					this.log.info("HEADSET_PLUGGED");
					audioSettings.setHeadsetConnected(true);
				}
				
				// notify the listener
				this.listener.onRouteUpdated();
			}
			
			// The listener is also notified for the connecting and disconnecting states, which
			// leave the stored flag unchanged.
			if( intent.getAction().equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED) )
		    {
				// A missing extra gives 9999, which matches neither branch. The flag stays as it
				// was, but the listener still fires.
				int state = intent.getIntExtra( BluetoothA2dp.EXTRA_STATE, 9999 );
				
				/**
				 * State values: 
					0 -> BluetoothA2dp.STATE_DISCONNECTED
					1 -> BluetoothA2dp.STATE_CONNECTING
					2 -> BluetoothA2dp.STATE_CONNECTED
					3 -> BluetoothA2dp.STATE_DISCONNECTING
				 */
				if( state == BluetoothA2dp.STATE_CONNECTED )
				{
					this.log.info( "BLUETOOTH_A2DP_CONNECTED" );
					audioSettings.setBluetoothA2dpConnected(true);
				}
				else if( state == BluetoothA2dp.STATE_DISCONNECTED )
				{
					this.log.info( "BLUETOOTH_A2DP_DISCONNECTED" );
					audioSettings.setBluetoothA2dpConnected(false);
				}
				
				// notify the listener
				this.listener.onRouteUpdated();
		    }
		
			// Only the playing state notifies; every other playing-state value is ignored.
			if( intent.getAction().equals( BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED ) )
		    {
				int state = intent.getIntExtra( BluetoothA2dp.EXTRA_STATE, 9999 );
				
				/**
				 * State values: 
					10 -> BluetoothA2dp.STATE_PLAYING
				 */
				if( state == BluetoothA2dp.STATE_PLAYING )
				{
					this.log.info( "BluetoothA2dp.STATE_PLAYING" );
					
					// notify the listener
					this.listener.onRouteUpdated();
				}
		    }
		
			// Runs for every intent this receiver gets, including ones that match none of the
			// actions above.
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			
			// if no call is in progress
			if( tm.getCallState() == TelephonyManager.CALL_STATE_IDLE )
			{
				AudioManager aman = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				
				/**
				 * Speaker phone
				 */
				if( !audioSettings.isBluetoothAudioActive() && 
					!audioSettings.isHeadsetConnected() )
				{
					// Speaker output applies only when no Bluetooth audio is active and no headset
					// is connected, and even then only if the speaker is not disabled in the
					// settings.
					if( audioSettings.isSpeakerDisabled() )
						aman.setSpeakerphoneOn(false);
					else
						aman.setSpeakerphoneOn(true);
				}
				else
				{
					aman.setSpeakerphoneOn(false);
				}
			}
		}
	}
}

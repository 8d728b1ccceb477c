package app.tracklist;

import app.config.ResourceConfig;
import app.contact.ContactInfo;
import app.contact.ContactInfoCache;
import app.model.ServerSettings;
import app.settings.AudioRouteSettings;
import app.task.ThumbnailLoadTask;
import app.telephony.ui.AppUtils;
import app.telephony.ui.NetworkSettings;
import app.util.DownloadModeUtil;
import app.util.TimeFormat;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import jp.norvemex.mb.amcn.R;

/**
 * Array adapter for track rows whose items are ServerSettings. Per-row state (selection,
 * expansion, seek progress, playback position, duration, cached title, height) is kept in
 * collections keyed by item id rather than list position, so it follows the item when rows are
 * recycled or reordered.
 */
public class TrackAdapter extends ArrayAdapter 
{
	private LayoutInflater inflater;
	private Context context;
	private SeekListener listener;
	/**
	 * Keys are boxed Long ids. The long arguments below autobox to Long, so a key stored as an
	 * Integer would never match.
	 */
	private HashSet checkedIds = new HashSet();
	private HashSet expandedIds = new HashSet();
	private HashMap progressById = new HashMap();
	private HashMap positionById = new HashMap();
	private HashMap durationById = new HashMap();
	private HashMap textById = new HashMap();
	private HashMap heightById = new HashMap();
	
	/**
	 * Seek change listener
	 */
	public interface SeekListener
	{
		void onSeekStarted( SeekBar seekBar, int position );
		void onSeekStopped( SeekBar seekBar, int position );
		void onSeekProgress( SeekBar seekBar, int progress, int position );
	}
	
	/**
	 * Adapter constructor
	 * @param context
	 * @param values
	 * @param listener
	 */
	public TrackAdapter( Context context, List values, SeekListener listener )
	{
		// Resource id 0 is passed because getView inflates its own layout and never uses the
		// adapter's default one.
		super( context, 0, values );
		
		// create inflator
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// save members
		this.context = context;
		// The listener must be non-null before a user touches a seek bar, because the seek
		// callbacks call it without a check.
		this.listener = listener;
	}
	
	/**
	 * @param id
	 * @return True if the id is selected
	 */
	private boolean isSelected( long id )
	{
		return this.checkedIds.contains(id); 
	}
	
	/**
	 * Release the current item caches
	 */
	public void releaseCaches()
	{
		// After this call the expanded set and all maps are null, so getView and the get, put,
		// remove and isExpanded helpers must not be called again. The selected set is neither
		// cleared nor released.
		this.expandedIds.clear();
		this.expandedIds = null;

		this.progressById.clear();
		this.progressById = null;

		this.positionById.clear();
		this.positionById = null;

		this.durationById.clear();
		this.durationById = null;

		this.textById.clear();
		this.textById = null;
		
		this.heightById.clear();
		this.heightById = null;
	}
	
	/**
	 * Get the item height (if any) by id
	 * @param id
	 * @return item height (if any)
	 */
	public int getHeight( long id )
	{
		// An unknown id yields 0, which getView reads as no saved height.
		if( this.heightById.get(id) != null )
			return (Integer)this.heightById.get(id);
		else
			return 0;
	}
	
	/**
	 * Get the item title by id
	 * @param id
	 * @return the item title by id
	 */
	public String getTitle( long id )
	{
		// Returns null when no title is cached; callers test it with TextUtils.isEmpty.
		return (String)this.textById.get(id);
	}
	
	/**
	 * Get the playback position by id
	 * @param id
	 * @return the playback position by id
	 */
	public int getPlaybackPosition( long id )
	{
		if( this.positionById.containsKey(id) )
			return (Integer)this.positionById.get(id);
		else
			return 0;
	}
	
	/**
	 * Get the duration by id
	 * @param id
	 * @return the duration by id (if any)
	 */
	public int getDuration( long id )
	{
		// An unknown id yields 0, which getView then uses as the seek bar maximum.
		if( this.durationById.get(id) != null )
			return (Integer)this.durationById.get(id);
		else
			return 0;
	}
	
	@Override
	public View getView( final int position, View convertView, final ViewGroup parent )
	{
		final AppUtils utils = AppUtils.getInstance();
		final NetworkSettings net = NetworkSettings.getInstance();
		ResourceConfig.getInstance();
		final TrackViewHolder holder;
		
		// if no view set
		if( convertView == null )
		{
			// inflate a new row
			convertView = this.inflater.inflate(R.layout.track_row, parent, false);
			
			// create holder
			holder = new TrackViewHolder();
			
			// bind the views
			holder.cover = (ImageView)convertView.findViewById( R.id.id_thumbnail );
			holder.badge = (ImageView)convertView.findViewById( R.id.id_listen_icon );
			holder.elapsedLabel = (TextView)convertView.findViewById( R.id.elapsedTextView );
			holder.titleLabel = (TextView)convertView.findViewById( R.id.id_sender );
			holder.remainingLabel = (TextView)convertView.findViewById( R.id.remainingTextView );
			holder.menuButton = (ImageButton)convertView.findViewById( R.id.id_info );
			holder.lyricsContainer = (LinearLayout)convertView.findViewById( R.id.id_detail_space );
			holder.rowContainer = (LinearLayout)convertView.findViewById( R.id.id_background );
			holder.lyricsText = (TextView)convertView.findViewById( R.id.id_text );
			holder.lyricsSecondary = (TextView)convertView.findViewById( R.id.trackText2 );
			holder.lyricsTertiary = (TextView)convertView.findViewById( R.id.trackText3 );
			holder.lyricsLine4 = (TextView)convertView.findViewById( R.id.id_dialog_number );
			holder.lyricsLine5 = (TextView)convertView.findViewById( R.id.id_time_stamp );
			holder.lyricsLine6 = (TextView)convertView.findViewById( R.id.id_applicable_location );
			holder.actionButton = (Button)convertView.findViewById( R.id.id_move );
			holder.playButton = (ImageButton)convertView.findViewById( R.id.id_play );
			holder.pauseButton = (ImageButton)convertView.findViewById( R.id.id_pause );
			holder.progressBar = (SeekBar)convertView.findViewById( R.id.id_progress );
			holder.positionText = (TextView)convertView.findViewById( R.id.id_time );
			holder.durationText = (TextView)convertView.findViewById( R.id.id_end_time );
			holder.primaryButton = (Button)convertView.findViewById( R.id.id_tap_pause );
			holder.secondaryButton = (Button)convertView.findViewById( R.id.id_tap_start_stop );
			holder.downloadButton = (Button)convertView.findViewById( R.id.id_call );
			holder.overflowButton = (Button)convertView.findViewById( R.id.id_item_delete );
			
			// save tag
			convertView.setTag( holder );
		}
		else
		{
			// get saved holder
			holder = (TrackViewHolder)convertView.getTag();
		}
		
		// get message summary
		ServerSettings msg = (ServerSettings)getItem( position );
		// The item id is tagged onto the row's views so that anything reading a view's tag gets
		// this item's id, even after the row is recycled.
		final long msgId = msg.getId();
		
		// attach the item id
		holder.playButton.setTag( msgId );
		holder.pauseButton.setTag( msgId );
		holder.progressBar.setTag( msgId );
		holder.positionText.setTag( msgId );
		holder.lyricsContainer.setTag( msgId );
		holder.rowContainer.setTag( msgId );
		holder.badge.setTag( msgId );
		holder.actionButton.setTag( msgId );
		holder.lyricsText.setTag( msgId );
		holder.lyricsSecondary.setTag( msgId );
		holder.lyricsTertiary.setTag( msgId );
		holder.lyricsLine4.setTag( msgId );
		holder.lyricsLine5.setTag( msgId );
		holder.lyricsLine6.setTag( msgId );
		holder.cover.setTag( msgId );
		
		// if high contrast is enabled
		if( net.isHighContrastEnabled() )
			holder.actionButton.setBackground( this.context.getDrawable( R.drawable.button_action_hc ) );
		
		// get the remote address
		String address = msg.getPhoneNumberFrom();
		
		// get the cached contact
		ContactInfo contact = ContactInfoCache.getInstance().getContact( this.context, address );
		
		// set the display name
		holder.titleLabel.setText( utils.getDisplayName( this.context, contact, address ) );
		
		// clear the current image
		holder.cover.setImageBitmap( null );
		
		// start a new load task for the cover image
		new ThumbnailLoadTask( this.context, msgId, address, holder.cover ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		
		// if an attachment is available
		if( msg.getMessageExists() != 0 )
		{
			// set an appropriate "badge"
			holder.badge.setImageResource( utils.getTextColorForState( msg.getReadFlag() ) );
		}
		else
		{
			// clear the display (otherwise the cell may show the wrong icon)
			holder.badge.setImageBitmap( null );
		}
		
		holder.elapsedLabel.setText( TimeFormat.formatDate( msg.getRecordDate() ) );
		holder.remainingLabel.setText( TimeFormat.formatTime( msg.getRecordDate() ) );
		
		// if the item is expanded
		if( isExpanded(msgId) )
		{
			// if a height is saved
			if( getHeight(msgId) != 0 )
			{
				// apply the saved height
				holder.lyricsContainer.getLayoutParams().height = getHeight(msgId);
			}
			
			// expand the view
			holder.lyricsContainer.setVisibility( View.VISIBLE );
			
			// expanded row background (theme attribute)
			holder.rowContainer.setBackgroundColor( utils.getThemedColor( this.context, R.color.primeColor1 ) );
		}
		else
		{
			// collapse the view
			holder.lyricsContainer.setVisibility( View.GONE );
			
			// collapsed row background (theme attribute)
			holder.rowContainer.setBackgroundColor( utils.getThemedColor( this.context, R.color.primeColor2 ) );
		}
		
		// check the current checked status
		if( isSelected(msgId) )
		{
			// show (selected) button
			holder.playButton.setVisibility( View.GONE );
			// A selected row shows pause and an unselected one shows play. The other button is set
			// GONE so a recycled row never shows both. The shown button may still be hidden by
			// getPlayerVisibility.
			holder.pauseButton.setVisibility( View.VISIBLE );
			
			// apply the player visibility
			holder.pauseButton.setVisibility( utils.getPlayerVisibility( msg ) );
		}
		else
		{
			// show (unselected) button
			holder.playButton.setVisibility( View.VISIBLE );
			holder.pauseButton.setVisibility( View.GONE );
			
			// apply the player visibility
			holder.playButton.setVisibility( utils.getPlayerVisibility( msg ) );
		}
		
		// add a click handler to the play button
		holder.playButton.setOnClickListener( new View.OnClickListener()
		{
			// Handlers are rebuilt on every bind because they capture this call's position and
			// parent, and a recycled row must report its new position. Passing the button's view
			// id as the item id lets the list's click listener tell the controls apart.
			@Override
			public void onClick( View v )
			{
				// call up to the listview listener
				((ListView)parent).performItemClick( v, position, v.getId() );
			}
		});
		
		// add a click handler to the pause button
		holder.pauseButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				// call up to the listview listener
				((ListView)parent).performItemClick( v, position, v.getId() );
			}
		});
		
		// if this is a phone number
		if( utils.isValidPhoneNumber( msg.getPhoneNumberFrom() ) )
		{
			// The menu is offered only when the address is a valid phone number.
			holder.menuButton.setVisibility( View.VISIBLE );
			
			// add a click handler to the menu button
			holder.menuButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// call up to the listview listener
					((ListView)parent).performItemClick( v, position, v.getId() );
				}
			});
		}
		else
		{
			holder.menuButton.setVisibility( View.GONE );
			// The handler is cleared as well, so a recycled row keeps no listener bound to another
			// item's position.
			holder.menuButton.setOnClickListener( null );
		}
		
		// get the lyrics visibility
		int lyricsVisible = utils.getTextVisibility( context, msg );
		
		// get the prefered lyrics lines count
		int lineCount = utils.getEllipsizeLineCount( this.context );
		
		// set the visibility
		holder.lyricsText.setVisibility( lyricsVisible );
		// Only the first text line is capped by the preferred count; the second and third lines
		// follow lyricsVisible alone.
		holder.lyricsText.setMaxLines( lineCount );
		holder.lyricsSecondary.setVisibility( lyricsVisible );
		holder.lyricsTertiary.setVisibility( lyricsVisible );
		
		// show the extra lines according to the line count
		if( lineCount <= 2 )
		{
			holder.lyricsLine4.setVisibility( View.GONE );
			holder.lyricsLine5.setVisibility( View.GONE );
			holder.lyricsLine6.setVisibility( View.GONE );

		}
		else if( lineCount == 3 )
		{
			holder.lyricsLine4.setVisibility( lyricsVisible );
			holder.lyricsLine5.setVisibility( View.GONE );
			holder.lyricsLine6.setVisibility( View.GONE );
		}
		else if( lineCount == 4 )
		{
			holder.lyricsLine4.setVisibility( lyricsVisible );
			holder.lyricsLine5.setVisibility( lyricsVisible );
			holder.lyricsLine6.setVisibility( View.GONE );
		}
		else if( lineCount <= 5 )
		{
			holder.lyricsLine4.setVisibility( lyricsVisible );
			holder.lyricsLine5.setVisibility( lyricsVisible );
			holder.lyricsLine6.setVisibility( lyricsVisible );
		}
		
		// set the visibility of the action button
		int playVisible = utils.getActionVisibility( this.context, msg );
		holder.actionButton.setVisibility( playVisible );
		
		// forward clicks on the text to the list view
		holder.lyricsText.setOnClickListener( new View.OnClickListener() {
			
			/**
			 * Click listener
			 */
			@Override
			public void onClick( View v )
			{
				// call up to the listview listener
				((ListView)parent).performItemClick( v, position, v.getId() );
			}
		});
		
		// add a click handler to the action button
		holder.actionButton.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick( View v )
			{
				// call up to the listview listener
				((ListView)parent).performItemClick( v, position, v.getId() );
			}
		});
		
		// get audio text
		final String text = utils.getMessageText( this.context, msg );
		
		// if the message has audio text
		if( !TextUtils.isEmpty(text) )
		{
			// set text content
			holder.lyricsText.setText( text );
			
			// if no saved title exists in the cache
			if( TextUtils.isEmpty( getTitle( msgId ) ) )
			{
				// ellipsize the text on the next draw when expanded
				if( isExpanded( msgId ) )
				{
					// add a listener to the view tree
					holder.lyricsText.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener() 
					{
						// Runs once, after layout, when the TextView has a width to ellipsize
						// against. The result is cached with putTitle so later binds of this id
						// reuse it without waiting for a draw. An empty result is not cached, so
						// the measurement repeats on a later bind. The listener removes itself so
						// later frames skip it.
						@Override
						public boolean onPreDraw()
						{
							// get the ellipsized text
							String ellipsized = utils.getMultilineEllipsizedText( context, holder.lyricsText, TextUtils.TruncateAt.END );
							
							// if there is content
							if( !TextUtils.isEmpty( ellipsized ) )
							{
								// set the text
								utils.setMessageHtml( holder.lyricsText, ellipsized );
								
								// save text
								putTitle( msgId, ellipsized );
							}
							
							// remove the listener
							holder.lyricsText.getViewTreeObserver().removeOnPreDrawListener( this );
							
							// Returning true lets the pending frame draw instead of cancelling it.
							return true;
						}
					});
				}
			}
			else
			{
				// A cached title is applied directly, without waiting for a draw pass.
				utils.setMessageHtml( holder.lyricsText, getTitle(msgId) );
			}
		}
		else if( DownloadModeUtil.isSpeechToTextEnabled( this.context ) )
		{
			// set the (empty) text
			holder.lyricsText.setText( text );
		}
		else
		{
			// With no audio text and download mode off, only the action button's handler is
			// removed; its visibility was already set above.
			holder.actionButton.setOnClickListener( null );
		}
		
		// get the proper max value
		int max = getDuration( msgId );
		
		// set max
		holder.progressBar.setMax( max );
		
		// set progress bar visibility
		int progressVisible = utils.getPlayerVisibility( msg );
		
		holder.durationText.setVisibility( progressVisible );
		holder.positionText.setVisibility( progressVisible );
		holder.progressBar.setVisibility( progressVisible );
		
		// set the text view value
		holder.durationText.setText( TimeFormat.formatNegativeMillis( max ) );
		holder.positionText.setText( TimeFormat.formatMillis( getPlaybackPosition( msgId ) ) );
		// setMax runs first so this item's progress is clamped against its own duration rather
		// than the recycled row's. With a duration of 0 the maximum is 0, and any progress shows
		// as 0.
		holder.progressBar.setProgress( getProgress( msgId ) );
		
		// set listener
		holder.progressBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public void onStopTrackingTouch( SeekBar seekBar ) 
			{
				// update cache
				putProgress( msgId, seekBar.getProgress() );
				// After a seek both entries hold the raw seek bar value, so progress, position and
				// the duration used as the maximum must share units.
				putPosition( msgId, seekBar.getProgress() );
				
				// call listener
				listener.onSeekStopped( seekBar, position );
			}
			
			@Override
			public void onStartTrackingTouch( SeekBar seekBar ) 
			{
				listener.onSeekStarted( seekBar, position );
			}
			
			@Override
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) 
			{
				// Binding calls setProgress before this listener replaces the recycled row's
				// listener, which fires the old one with fromUser false. This check keeps such
				// calls, and any other programmatic change, from reaching the seek listener.
				if( fromUser )
					listener.onSeekProgress( seekBar, progress, position );
			}
		});
		
		// check button visibility state
		AudioRouteSettings audioSettings = AudioRouteSettings.getInstance();
				
		// get a flag to show if the transcription button is available
		boolean showTranscription = utils.isNonZero( msg.getMessageExists() );
		
		// show / hide the transcription buttons (if available)
		if( showTranscription )
		{
			// choose the button to show from the speaker setting
			if( audioSettings.isSpeakerDisabled() )
			{
				// set buttons visibility
				holder.primaryButton.setVisibility( View.VISIBLE );
				// In both branches the visible button depends only on the speaker setting.
				// Transcription availability decides only the click handlers and the enabled
				// state.
				holder.secondaryButton.setVisibility( View.GONE );
			}
			else
			{
				// set buttons visibility
				holder.primaryButton.setVisibility( View.GONE );
				holder.secondaryButton.setVisibility( View.VISIBLE );
			}
			
			// add click handler to primary button
			holder.primaryButton.setOnClickListener( new View.OnClickListener() 
			{
				@Override
				public void onClick( View v )
				{
					// call up to the listview
					((ListView)parent).performItemClick( v, position, v.getId() );
				}
			});
			
			// add click handler to secondary button
			holder.secondaryButton.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					// call up to the listview
					((ListView)parent).performItemClick( v, position, v.getId() );
				}
			});
		}
		else
		{
			// choose the button to show from the speaker setting
			if( audioSettings.isSpeakerDisabled() )
			{
				// set buttons visibility
				holder.primaryButton.setVisibility( View.VISIBLE );
				holder.secondaryButton.setVisibility( View.GONE );
			}
			else
			{
				// set buttons visibility
				holder.primaryButton.setVisibility( View.GONE );
				holder.secondaryButton.setVisibility( View.VISIBLE );
			}
			
			// remove any click handler
			holder.primaryButton.setOnClickListener( null );
			holder.secondaryButton.setOnClickListener( null );
		}
		
		// link the property to the button
		holder.primaryButton.setEnabled( showTranscription );
		// Without transcription the chosen button stays visible, but it is disabled and has no
		// handler.
		holder.secondaryButton.setEnabled( showTranscription );
		
		// get a flag to show if the download button is available
		boolean showDownload = utils.isValidPhoneNumber( msg.getPhoneNumberFrom() );
		
		// show / hide the download button (if available)
		holder.downloadButton.setEnabled( showDownload );
		
		// if a phone number is available
		if( showDownload )
		{
			// add click handler
			holder.downloadButton.setOnClickListener( new View.OnClickListener() 
			{
				// The download button is never hidden. Without a valid phone number it is disabled
				// and its handler is cleared.
				@Override
				public void onClick( View v )
				{
					// call up to the listview
					((ListView)parent).performItemClick( v, position, v.getId() );
				}
			});
		}
		else
		{
			// remove any click handler
			holder.downloadButton.setOnClickListener( null );
		}
		
		// handle click event
		holder.overflowButton.setOnClickListener( new View.OnClickListener() 
		{	
			@Override
			public void onClick( View v )
			{
				// call up to the listview
				((ListView)parent).performItemClick( v, position, v.getId() );
			}
		});
		
		return convertView;
	}
	
	/**
	 * Get the progress bar progress by id
	 * @param id
	 * @return the progress bar progress by id
	 */
	public int getProgress( long id )
	{
		if( this.progressById.containsKey(id) )
			return (Integer)this.progressById.get(id);
		else
			return 0;
	}
	
	/**
	 * Check if the item is expanded by id
	 * @param id
	 * @return True if the id is expanded
	 */
	public boolean isExpanded( long id )
	{
		return this.expandedIds.contains(id);
	}
	
	/**
	 * Remove saved height by id
	 * @param id
	 */
	public void removeHeight( long id )
	{
		// Removing an id that is not stored has no effect; the same holds for the other remove
		// helpers.
		this.heightById.remove(id);
	}
	
	/**
	 * Remove saved position by id
	 * @param id
	 */
	public void removePosition( long id )
	{
		this.positionById.remove(id);
	}
	
	/**
	 * Remove saved progress by id
	 * @param id
	 */
	public void removeProgress( long id )
	{
		this.progressById.remove(id);
	}
	
	/**
	 * Remove a saved expanded item by id
	 * @param id
	 */
	public void removeExpanded( long id )
	{
		this.expandedIds.remove(id);
	}
	
	/**
	 * Remove a saved selected item by id
	 * @param id
	 */
	public void removeSelected( long id )
	{
		this.checkedIds.remove(id);
	}
	
	/**
	 * Save the item height
	 * @param id
	 * @param height
	 */
	public void putHeight( long id, int height )
	{
		// getView treats a stored height of 0 as no height, so a 0 never overrides the layout's
		// own height.
		this.heightById.put( id, height );
	}
	
	/**
	 * Save the title by id
	 * @param id
	 * @param text
	 */
	public void putTitle( long id, String text )
	{
		// No remove helper exists for titles. An entry stays until releaseCaches and is shown in
		// place of the item's text.
		this.textById.put( id, text );
	}
	
	/**
	 * Save the position by id
	 * @param id
	 * @param position
	 */
	public void putPosition( long id, int position )
	{
		this.positionById.put( id, position );
	}
	
	/**
	 * Save the duration by id
	 * @param id
	 * @param duration
	 */
	public void putDuration( long id, int duration )
	{
		this.durationById.put( id, duration );
	}
	
	/**
	 * Save the progress by id
	 * @param id
	 * @param progress
	 */
	public void putProgress( long id, int progress )
	{
		this.progressById.put( id, progress );
	}
	
	/**
	 * Save an expanded item by id
	 * @param id
	 */
	public void addExpanded( long id )
	{
		this.expandedIds.add(id);
	}
	
	/**
	 * Save a selected item by id
	 * @param id
	 */
	public void addSelected( long id )
	{
		this.checkedIds.add(id);
	}
	
	/**
	 * Recycle able view declaration
	 */
	private class TrackViewHolder
	{
		/**
		 * Holds the row's child views, stored as the row's tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		ImageView cover;
		ImageView badge;
		TextView titleLabel;
		TextView elapsedLabel;
		TextView remainingLabel;
		ImageButton menuButton;
		TextView lyricsText;
		TextView lyricsSecondary;
		TextView lyricsTertiary;
		TextView lyricsLine4;
		TextView lyricsLine5;
		TextView lyricsLine6;
		Button actionButton;
		LinearLayout lyricsContainer;
		LinearLayout rowContainer;
		ImageButton playButton;
		ImageButton pauseButton;
		SeekBar progressBar;
		TextView positionText;
		TextView durationText;
		Button primaryButton;
		Button secondaryButton;
		Button downloadButton;
		Button overflowButton;
	}
}

package app.tracklist;

import app.telephony.ui.AppUtils;

import app.util.TimeFormat;

import app.contact.ContactInfo;
import app.contact.ContactInfoCache;
import app.model.ServerSettings;
import app.task.ThumbnailLoadTask;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import jp.norvemex.mb.amcn.R;

/**
 * Checkbox list with two modes. Normally selectedIds holds the checked ids. When inverted, every
 * id counts as checked except those in excludedIds, so items not yet shown are included.
 */
public class SelectionAdapter extends ArrayAdapter
{
	private LayoutInflater inflater;
	private Context context;
	private HashSet selectedIds = new HashSet();
	private HashSet excludedIds = new HashSet();
	/**
	 * Null until setInverted is first called; null reads as not inverted.
	 */
	private AtomicBoolean invertSelection = null;
		
	/**
	 * Adapter constructor
	 * @param context
	 * @param values
	 */
	public SelectionAdapter( Context context, List values )
	{
		super( context, 0, values );
		
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}
	
	/**
	 * @param id
	 * @return True if the id is selected
	 */
	private boolean isChecked( long id )
	{
		if( this.isInverted() )
		{
			return !this.excludedIds.contains(id);
		}
		else
		{
			return this.selectedIds.contains(id);
		}
	}
	
	/**
	 * Release any current item caches
	 */
	public void releaseCaches()
	{
		// Afterwards both sets are null, so binding, querying or checking items must not follow.
		// isInverted still works and returns false.
		this.selectedIds.clear();
		this.selectedIds = null;

		this.excludedIds.clear();
		this.excludedIds = null;
		
		this.invertSelection = null;
	}
	
	/**
	 * @return the selected ids
	 */
	public HashSet getSelectedIds()
	{
		// Returns the live set, not a copy, so callers see later changes and their own changes
		// affect this adapter.
		return this.selectedIds;
	}
	
	/**
	 * @return the excluded ids
	 */
	public HashSet getExcludedIds()
	{
		return this.excludedIds;
	}
	
	/**
	 * @return True if inverting selection
	 */
	public boolean isInverted()
	{
		return invertSelection != null && invertSelection.get();
	}
	
	/**
	 * Clear selection
	 */
	public void clearSelection()
	{
		// clear collections
		this.selectedIds.clear();
		// The inversion flag is kept, so in inverted mode every item reads as checked after
		// clearing.
		this.excludedIds.clear();
	}
	
	/**
	 * Set whether to invert selection or not
	 * @param selected
	 */
	public void setInverted( boolean selected )
	{
		if( this.invertSelection == null )
			this.invertSelection = new AtomicBoolean(selected);
		else 
			this.invertSelection.set(selected);
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		final AppUtils utils = AppUtils.getInstance();
		SelectionViewHolder holder;
		
		// if no view set
		if( convertView == null )
		{
			// inflate a new row
			convertView = this.inflater.inflate(R.layout.selectable_track_row, parent, false );
			
			// bind views
			holder = new SelectionViewHolder();
			
			// bind the views
			holder.checkBox = (CheckBox)convertView.findViewById( R.id.list_check );
			holder.cover = (ImageView)convertView.findViewById( R.id.list_icon );
			holder.badge = (ImageView)convertView.findViewById( R.id.list_decoded );
			holder.elapsedLabel = (TextView)convertView.findViewById( R.id.elapsedTextView );
			holder.titleLabel = (TextView)convertView.findViewById( R.id.label );
			holder.remainingLabel = (TextView)convertView.findViewById( R.id.remainingTextView );
			
			// save the holder
			convertView.setTag( holder );
		}
		else
		{
			// get the holder
			holder = (SelectionViewHolder)convertView.getTag();
		}
		
		ServerSettings msg = (ServerSettings)this.getItem(position);
		long msgId = msg.getId();
		
		// The tag must be set before setChecked below, because the listener reads the id from it
		// and setChecked fires the listener when the state changes.
		holder.checkBox.setTag(msgId);
		holder.badge.setTag(msgId);
		holder.cover.setTag(msgId);
		
		String address = msg.getPhoneNumberFrom();
		
		// get the contact
		ContactInfo contact = ContactInfoCache.getInstance().getContact( context, address );
		
		holder.titleLabel.setText( utils.getDisplayName( context, contact, address ) );
		
		// clear the current image
		holder.cover.setImageBitmap( null );
		
		// create load task
		new ThumbnailLoadTask( context, msgId, address, holder.cover )
		.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		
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
		
		holder.checkBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
			{
				// The id is read from the tag rather than captured, so the handler follows the
				// row's current item. When the binding's own setChecked fires it, it writes back
				// the state isChecked returned, leaving the sets unchanged.
				setChecked( (Long)buttonView.getTag(), isChecked );
			}
		});
		
		holder.checkBox.setChecked( isChecked(msgId) );
		
		return convertView;
	}

	/**
	 * Set a checkbox item as checked or un-checked
	 * @param id
	 * @param checked True for checked, False otherwise
	 */
	public void setChecked( long id, boolean checked )
	{
		// if inverting
		if( this.isInverted() )
		{
			// the flags are reversed
			if( checked == true )
			{
				// In inverted mode only unchecks are recorded; checking an item just drops its
				// exclusion.
				this.excludedIds.remove( id );
			}
			else
			{
				this.excludedIds.add( id );
			}
		}
		else
		{
			if( checked == true )
			{
				this.selectedIds.add( id );
			}
			else
			{
				this.selectedIds.remove( id );
			}
		}
	}
	
	/**
	 * Set the selected ids
	 * @param selectedVals
	 */
	public void setSelectedIds( HashSet selectedVals )
	{
		// Stores a copy, so later changes to the caller's set are not seen here. A null argument
		// throws.
		this.selectedIds = new HashSet( selectedVals );
	}
	
	/**
	 * Set the excluded ids
	 * @param excludedVals
	 */
	public void setExcludedIds( HashSet excludedVals )
	{
		this.excludedIds = new HashSet( excludedVals );
	}
	
	/**
	 * Recyclable adapter view
	 */
	private class SelectionViewHolder
	{
		CheckBox checkBox;
		TextView titleLabel;
		ImageView cover;
		ImageView badge;
		TextView elapsedLabel;
		TextView remainingLabel;
	}
}

/*
 * Looks up contacts by phone number through the contacts provider and caches each result per
 * number, including a placeholder for numbers with no match. The cache is a synchronized
 * access-ordered map capped at 1500 entries. It is cleared explicitly or whenever this observer is
 * notified of a change.
 */
package app.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import java.util.Collections;
import java.util.Map;

public class ContactInfoCache extends ContentObserver {

	private static final String[] PROJECTION = new String[] {
		ContactsContract.Contacts._ID,
		ContactsContract.PhoneLookup.NUMBER,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.PHOTO_ID,
		ContactsContract.Contacts.LOOKUP_KEY
	};

	private static final ContactInfoCache INSTANCE = new ContactInfoCache();

	private Map cache = null;

	private ContactInfoCache() {
		// The no-argument Handler binds to the Looper of the thread that first initializes this
		// class, and change notifications are delivered there.
		super(new Handler());
		cache = Collections.synchronizedMap(new LruMap(1500));
	}

	private ContactInfo queryContact(ContentResolver cr, String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = null;
		try {
			// Sorting by _ID ascending and reading only the first row picks the lowest contact id
			// when several contacts share the number.
			cursor = cr.query(uri, PROJECTION, null, null, ContactsContract.Contacts._ID + " ASC");
			if (cursor != null && cursor.moveToNext()) {
				return readContact(cursor, ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private ContactInfo readContact(Cursor cursor, String fieldId, String fieldDisplayName, String fieldPhotoId) {
		ContactInfo info = new ContactInfo();
		info.setId(cursor.getString(cursor.getColumnIndex(fieldId)));
		info.setDisplayName(cursor.getString(cursor.getColumnIndex(fieldDisplayName)));
		info.setPhotoId(cursor.getString(cursor.getColumnIndex(fieldPhotoId)));
		return info;
	}


	public static ContactInfoCache getInstance() {
		return INSTANCE;
	}

	/**
	 * clear the cached resource
	 */
	public void clear() {
		this.cache.clear();
	}

	/**
	 * get the contact
	 *
	 * @param   context the context
	 * @param   phoneNumber the phoneNumber of the contact
	 * @return  the contact info
	 */
	public ContactInfo getContact(Context context, String phoneNumber) {
		if (phoneNumber == null)
			return null;

		// Each get and put is synchronized on its own, so concurrent misses on one number may both
		// query, and the later put wins.
		ContactInfo info = (ContactInfo)this.cache.get(phoneNumber);

		if (info == null) {
			info = queryContact(context.getContentResolver(), phoneNumber);
			if (info == null) {
				info = new ContactInfo();
				info.setMissing(true);
			}

			// Storing the placeholder means a number with no contact is not queried again until it
			// is evicted or the cache is cleared.
			this.cache.put(phoneNumber, info);
		}

		if (info.isMissing())
			return null;

		return info;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		this.cache.clear();
	}

}

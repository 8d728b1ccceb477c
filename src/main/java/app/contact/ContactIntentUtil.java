/*
 * Builds intents for a phone number: one that views the matching contact when the cache finds it,
 * otherwise one that opens the insert-or-edit screen with the number filled in. Both methods log
 * START and END, with END in a finally block so it is logged on every exit.
 */
package app.contact;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import app.log.Logger;
import app.log.LoggerFactory;

public abstract class ContactIntentUtil {

	private static Logger logger = LoggerFactory.getLogger(ContactIntentUtil.class, "AddressIntentUtil");

	/**
	 * get contact intent of view contact
	 *
	 * @return  contact intent
	 */
	public static Intent getViewIntent(Context context, String phoneNumber) {
		try {
			logger.info("START");
			logger.info("phoneNumber is " + phoneNumber);
			ContactInfo ci = ContactInfoCache.getInstance().getContact(context, phoneNumber);
			if (ci == null)
				return getInsertIntent(phoneNumber);
			String lookUpKey = ci.getId();

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			// The data URI appends the cached contact id to the contacts content URI; for example,
			// an id of 42 gives the contacts URI followed by /42.
			Uri uri = Uri.parse(ContactsContract.Contacts.CONTENT_URI+"/"+lookUpKey);
			intent.setData(uri);
			return intent;

		} finally {
			logger.info("END");
		}
	}

	/**
	 * get contact intent of new contact
	 *
	 * @return  contact intent
	 */
	public static Intent getInsertIntent(String phoneNumber) {
		try {
			logger.info("START");
			logger.info("accept phoneNumber is " + phoneNumber);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_INSERT_OR_EDIT);

			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);

			return intent;
		} finally {
			logger.info("END");
		}
	}
}

/*
 * Loads a contact's photo as a Bitmap, returning null when the contact has no photo id or reading
 * fails.
 */
package app.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.log.Logger;
import app.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public abstract class ContactPhotoUtil {

	private static Logger logger = LoggerFactory.getLogger(ContactPhotoUtil.class, "AddressInfoUtil");

	/**
	 * load photo from the contact
	 */
	public static Bitmap loadPhoto(ContentResolver cr, ContactInfo ci) {
		Bitmap bitmap = null;

		if (!TextUtils.isEmpty(ci.getPhotoId())) {
			// The URI is built from the contact id, not the photo id, and Long.parseLong throws
			// NumberFormatException for a non-numeric id, which is not caught here.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(ci.getId()));
			try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri)) {
				bitmap = BitmapFactory.decodeStream(input);
			} catch (IOException e) {
				logger.error(e.toString());
			}
		}

		return bitmap;
	}
}

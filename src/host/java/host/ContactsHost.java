/*
 * Acts as the Contacts provider for tests from two static lists kept in step: contact rows and
 * their photo bytes, both indexed by id minus one. query handles two URI shapes: a three-segment
 * path ending in the photo directory returns the photo for the id in its second segment, and any
 * other URI is treated as a phone-number lookup on its last segment. Writes through the provider
 * throw, so the static add and clear are the only ways to change the data.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's Contacts app under Robolectric: answers phone-number lookups and contact photos
 * from the contacts a test or the start command adds.
 */
public class ContactsHost extends ContentProvider {

    private static final List<Object[]> contacts = new ArrayList<>();
    private static final List<byte[]> photos = new ArrayList<>();

    /** Adds a contact; photo is an encoded image or null. Returns its id. */
    public static long add(String name, String number, byte[] photo) {
        // Ids are the list size plus one, so the first contact gets 1 and photos.get(id - 1) finds
        // its photo; after clear, numbering restarts at 1.
        long id = contacts.size() + 1;
        // The row's order matches the lookup cursor's columns: PHOTO_ID holds the contact id only
        // when a photo was given and is null otherwise, and the lookup key is "lookup" plus the
        // id, for example "lookup3".
        contacts.add(new Object[] {id, number, name, photo == null ? null : id, "lookup" + id});
        photos.add(photo);
        return id;
    }

    public static void clear() {
        contacts.clear();
        photos.clear();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if (path.size() == 3 && path.get(2).equals(ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts.Photo.PHOTO});
            // For example, ".../contacts/2/photo" gives index 1, the second contact added.
            int index = Integer.parseInt(path.get(1)) - 1;
            // An id out of range, or a contact added without a photo, yields an empty cursor
            // rather than a row with a null photo.
            if (index >= 0 && index < photos.size() && photos.get(index) != null) {
                cursor.addRow(new Object[] {photos.get(index)});
            }
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                ContactsContract.PhoneLookup.NUMBER, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID, ContactsContract.Contacts.LOOKUP_KEY});
        String number = uri.getLastPathSegment();
        for (Object[] contact : contacts) {
            // The number must match exactly, and every contact with that number is returned, in
            // the order they were added.
            if (contact[1].equals(number)) {
                cursor.addRow(contact);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}

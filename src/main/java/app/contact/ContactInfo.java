/*
 * Holds the id, display name and photo id read from one contacts row; the missing flag marks a
 * cached placeholder for a number that matched no contact.
 */
package app.contact;

public class ContactInfo {

	private String id;
	private String displayName;
	private String photoId;

	private boolean missing = false;

	public ContactInfo() {
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhotoId() {
		return photoId;
	}

	public boolean isMissing() {
		return missing;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}

	public void setMissing(boolean missing) {
		this.missing = missing;
	}

}

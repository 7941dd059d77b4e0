package com.zaldaren.adhandler.obj;

/**
 * A contact of the phone for the social line; photoId is numeric, or null without a photo.
 */
public class Contact {
	private final String firstName;
	private final String photoId;

	public Contact(String firstName, String photoId) {
		this.firstName = firstName;
		this.photoId = photoId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getPhotoId() {
		return photoId;
	}
}

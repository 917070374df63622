/*
 * Serializable bean for one user row that also carries the device account slot and its 16-byte
 * password, the pair the tests match against the device's slot attrib and password.
 */
package com.valsavo.sdk.entity;

import java.io.Serializable;

/**
 * One row of the user table: userId, name, authority, img, tvID, AccountID, AccountPWD. It travels
 * between screens as the intent extra "user".
 */
public class User implements Serializable {
	private int userId;
	/** Stays null until set; UserManager's empty placeholder entries rely on that. */
	private String name;
	/** Position in the authority spinner, as text. */
	private String authority;
	/** A drawable number or a photo file name under Constants.IMG_PATH. */
	private String img;
	private String tvId;
	/**
	 * Slot index on the device; the setter takes any int and never checks it against MemMap.SLOTS.
	 */
	private int AccountIdx;
	/** Holds 16 bytes. */
	private byte[] AccountPassWD = new byte[16];

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthority() {
		return authority;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getTvId() {
		return tvId;
	}

	public void setTvId(String tvId) {
		this.tvId = tvId;
	}

	public int getAccountIdx() {
		return AccountIdx;
	}

	public void setAccountIdx(int accountIdx) {
		AccountIdx = accountIdx;
	}

	/**
	 * Returns the stored array itself, and the setter keeps the caller's array, so changing either
	 * array afterwards changes this user; a new User starts with 16 zero bytes.
	 */
	public byte[] getAccountPassWD() {
		return AccountPassWD;
	}

	public void setAccountPassWD(byte[] accountPassWD) {
		AccountPassWD = accountPassWD;
	}
}

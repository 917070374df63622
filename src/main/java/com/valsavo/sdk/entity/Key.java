/*
 * Mutable bean for one row of the key table; its accessors pass values straight through with no
 * checks, so the int flags hold any value a caller sets and the strings stay null until set.
 */
package com.valsavo.sdk.entity;

/**
 * One row of the key table. The fields follow DbHelper's column order: id, keyId, name, size,
 * isDelete, left, right, top, bottom, userId, tvId, isClickable, type.
 */
public class Key {
	private int id;
	private String keyId;
	private String name;
	/** Side of the square key in px. */
	private int size;
	/** 1 = hidden/deleted. */
	private int isDelete;
	/**
	 * The four edges are stored apart from size, and nothing here keeps right minus left or bottom
	 * minus top equal to it; whoever moves or resizes a key must update them together.
	 */
	private int left;
	private int right;
	private int top;
	private int bottom;
	private String userId;
	private String tvId;
	/** 1 = ON. */
	private int isClickable;
	/** 0 = built-in key of the layout, 1 = key added by the user. */
	private int type;

	/**
	 * A new Key reads 0 for every int and null for every string, so an unfilled object also
	 * reports id 0 and type 0, the built-in kind.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(int isDelete) {
		this.isDelete = isDelete;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getRight() {
		return right;
	}

	public void setRight(int right) {
		this.right = right;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getBottom() {
		return bottom;
	}

	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTvId() {
		return tvId;
	}

	public void setTvId(String tvId) {
		this.tvId = tvId;
	}

	public int getIsClickable() {
		return isClickable;
	}

	public void setIsClickable(int isClickable) {
		this.isClickable = isClickable;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}

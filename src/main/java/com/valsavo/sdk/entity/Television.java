/*
 * Holds one controlled device and derives its category, MAC address, PIN, share string and a short
 * name from the hex serial in type. Each derived getter recomputes from type on every call and
 * stores the result in its matching field, so those fields only mirror the latest call. setType
 * must run first, since a null type makes the derived getters fail.
 */
package com.valsavo.sdk.entity;

import java.io.Serializable;

public class Television implements Serializable {
	// type holds the serial number as hex text:
	// chars 0-4 category, chars 4-16 MAC address, chars 16-20 PIN
	private String type;
	private String img;
	private String id;
	private String name;
	private String mac_address;
	private String pin;
	private String category;
	private String ShareSN;
	private int AccountIdx;
	/**
	 * getShareSN reads indexes 0 to 15, so any array set later needs at least 16 bytes.
	 */
	private byte[] AccountPassWD = new byte[16];
	private int isBLE;
	private int pageSize = 1;
	public static final String PID_RollingShutter="0001";
	public static final String PID_RollingShutterV2="0002";
	public static final String PID_RollingShutterV3="0003";
	public static final String PID_RollingShutterV4="0004";
	public static final String PID_OneKeyDoor="0010";
	public static final String PID_OneKeyDoorV2="0011";
	public static final String PID_TwoKeyDoor="0020";
	public static final String PID_TwoKeyDoorV2="0021";
	public static final String PID_TwoKeyCCS = "0030";
	public static final String PID_ThreeKeyCCS = "0031";
	public static final String PID_Gerson = "0080";
	public static final String PID_GersonV2 = "0081";
	public String getType() {
		return type;
	}

	/**
	 * Joins the six character pairs of positions 4 to 16 with colons, e.g. "0001AABBCCDDEEFF1234"
	 * gives "AA:BB:CC:DD:EE:FF"; an empty type gives "".
	 */
	public String getMacAdr() {
	
		if (!"".equals(type)) {
			mac_address=type.substring(4, 6)+":"+type.substring(6, 8)+":"+type.substring(8, 10)+":"
				+type.substring(10, 12)+":"+type.substring(12, 14)+":"+type.substring(14, 16);
		} else {
			mac_address = "";
		}
		return mac_address;
	}

	/**
	 * With that same example type this returns "1234"; a non-empty type needs at least 20
	 * characters.
	 */
	public String getPin() {
		if (!"".equals(type)) {
			pin = type.substring(16, 20) ;
		} else {
			pin = "";
		}
		return pin;
	}

	public String getCategory() {
		if (!"".equals(type)) {
			category = type.substring(0, 4);
		} else {
			category = "";
		}
		return category;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAccountIdx() {
		return AccountIdx;
	}

	/**
	 * Appends AccountIdx as at least four hex digits and each password byte as two; Formatter
	 * prints a negative byte unsigned, so (byte) 0xFF becomes "ff". With AccountIdx 5 the tail
	 * starts "0005" and the result is 56 characters.
	 */
	public String getShareSN() {
		if (!"".equals(type)) {
			ShareSN = type.substring(0, 20)
					+ String.format(
							"%04x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x"
									+ "%02x", AccountIdx, AccountPassWD[0],
							AccountPassWD[1], AccountPassWD[2],
							AccountPassWD[3], AccountPassWD[4],
							AccountPassWD[5], AccountPassWD[6],
							AccountPassWD[7], AccountPassWD[8],
							AccountPassWD[9], AccountPassWD[10],
							AccountPassWD[11], AccountPassWD[12],
							AccountPassWD[13], AccountPassWD[14],
							AccountPassWD[15]);
		} else {
			ShareSN = "";
		}
		return ShareSN;
	}

	public void setAccountIdx(int accountIdx) {
		AccountIdx = accountIdx;
	}

	public byte[] getAccountPassWD() {
		return AccountPassWD;
	}

	public void setAccountPassWD(byte[] accountPassWD) {
		AccountPassWD = accountPassWD;
	}

	public int getIsBLE() {
		return isBLE;
	}

	public void setIsBLE(int isBLE) {
		this.isBLE = isBLE;
	}
	
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Has no empty check; takes positions 8 to 16, the last four MAC bytes, e.g. "ccddeeff"
	 * becomes "JYCCDDEEFF".
	 */
	public String getLeName() {
		return "JY"+type.substring(8, 16).toUpperCase();
	}
}

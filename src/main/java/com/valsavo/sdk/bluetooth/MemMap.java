/*
 * Preallocates all 30 account slots, each with an attribute byte and a zeroed 16-byte password, so
 * a reader of the table never meets a null slot.
 */
package com.valsavo.sdk.bluetooth;

/**
 * The device's account table as read by BtTransfer.GetMem. Slot 0 is the administrator.
 */
public class MemMap {
	public static final int SLOTS = 30;

	public final Account[] account = new Account[SLOTS];

	public MemMap() {
		for (int i = 0; i < SLOTS; i++) {
			account[i] = new Account();
		}
	}

	public static class Account {
		/** Bit 0 set: the slot is in use. */
		public byte attrib;
		public byte[] password = new byte[16];
	}
}

/*
 * Turns each device command into request bytes, sends them on its BtToyThread and decodes the
 * answer. Every call ends in request, which is synchronized, so only one request is outstanding
 * per link. request clears the answer queue, writes the frame and takes answers until one for the
 * same cmd arrives, the time runs out or END shows that the link ended. status, ok and tries add
 * result codes and retries on top of it, and cat, u16, cred and pwd16 build the request bodies.
 */
package com.valsavo.sdk.bluetooth;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The device commands of one link, each a blocking request/answer (one at a time).
 *
 * Frame format, the same over classic SPP and BLE (GATT: requests are written to LE_CHAR_UUID,
 * answers come as its notifications). Numbers big-endian.
 * <pre>
 * Request (app -> device): [0x55] [cmd] [len hi] [len lo] [body]
 * Answer  (device -> app): [0xAA] [cmd] [status] [len hi] [len lo] [body]
 *   status 0 OK, 1 REFUSED (wrong account/password, or link not authenticated as needed),
 *          2 BAD_ARG (slot not 0..29, bad length), 3 NOT_PRESSED (REGISTER while the button is up)
 * cred = idx(2) + password(16)
 * cmd  name          request body                answer body on OK
 * 0x01 AUTH          cred                        -             the link is authenticated as idx
 * 0x02 GET_MEM       cred                        30 x (attrib(1) + pwd(16))
 * 0x03 GET_OUTPUT    cred                        out(1)
 * 0x04 SET_OUTPUT    cred + out(1)               -
 * 0x05 SET_ATTRIB    slot(2) + attrib(1)         -             link authenticated as account 0
 * 0x06 SET_PASSWORD  slot(2) + pwd(16)           -             link authenticated as account 0
 * 0x07 PING          -                           -
 * 0x08 RSSI_BLE      -                           rssi(2, signed dBm)
 * 0x09 RSSI_EDR      -                           rssi(2, signed, classic relative scale)
 * 0x0A ITDCL         cat(4 ASCII) + a(2) + b(2)  -             link authenticated; (0,0) = off
 * 0x0B REGISTER      cred (idx 0)                -             OK only while the button is pressed
 * 0x0C ACTION        cred + action(1)            -             1 unlock, 2 lock, 3 trunk
 * 0x0D DISCONNECT    -                           (no answer)   the DCW step of cancel()
 * </pre>
 * All methods return 0 on success and non-zero on failure, except GetOutput and getRSS*.
 */
public class BtTransfer {
	static final int AUTH = 0x01, GET_MEM = 0x02, GET_OUTPUT = 0x03, SET_OUTPUT = 0x04, SET_ATTRIB = 0x05,
			SET_PASSWORD = 0x06, PING = 0x07, RSSI_BLE = 0x08, RSSI_EDR = 0x09, ITDCL = 0x0A, REGISTER = 0x0B,
			ACTION = 0x0C, DISCONNECT = 0x0D;
	static final int REFUSED = 1, BAD_ARG = 2, NOT_PRESSED = 3;
	/** Answer timeouts: plain calls, and the *500ms calls (per try). */
	static final int PLAIN_MS = 2000, SHORT_MS = 500;

	private final BtToyThread link;

	BtTransfer(BtToyThread link) {
		this.link = link;
	}

	static byte[] frame(int cmd, byte[] body) {
		// Example: frame(DISCONNECT, empty) gives 55 0D 00 00, and an 18-byte cred body gives the
		// length bytes 00 12.
		byte[] f = new byte[4 + body.length];
		f[0] = 0x55;
		f[1] = (byte) cmd;
		f[2] = (byte) (body.length >> 8);
		f[3] = (byte) body.length;
		System.arraycopy(body, 0, f, 4, body.length);
		return f;
	}

	/** Sends one request and returns its answer frame, or null (no answer in time, link down). */
	private synchronized byte[] request(int cmd, byte[] body, int timeoutMillis) {
		if (link.isEnded()) {
			return null;
		}
		link.answers.clear();
		if (!link.write(frame(cmd, body))) {
			return null;
		}
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			// left is recomputed after each skipped answer, so skipping answers to other commands
			// never stretches the total wait past timeoutMillis.
			for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
				byte[] a = link.answers.poll(left, TimeUnit.MILLISECONDS);
				// null means a timeout; an empty array is END from close().
				if (a == null || a.length == 0) {
					return null;
				}
				if ((a[1] & 0xff) == cmd) {
					return a;
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored and null is returned, just as for a timeout.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	/** The answer's status (0 OK, 1..3 as above), or -1 without an answer. */
	int status(int cmd, byte[] body, int timeoutMillis) {
		byte[] a = request(cmd, body, timeoutMillis);
		// -1 keeps "no answer" apart from the device statuses 0..3.
		return a == null ? -1 : a[2] & 0xff;
	}

	private int ok(int cmd, byte[] body) {
		return status(cmd, body, PLAIN_MS) == 0 ? 0 : -1;
	}

	/** Up to tries attempts, each waiting timeoutMillis for an OK. */
	private int tries(int cmd, byte[] body, int tries, int timeoutMillis) {
		// Worst case is tries × timeoutMillis, e.g. 5 × 500 = 2500 ms. Any non-zero status,
		// REFUSED included, is retried.
		for (int i = 0; i < tries; i++) {
			if (status(cmd, body, timeoutMillis) == 0) {
				return 0;
			}
		}
		return -1;
	}

	static byte[] cat(byte[]... parts) {
		// Example: cat({1}, {2, 3}) gives {1, 2, 3}; with no parts the result is an empty array.
		byte[] all = new byte[0];
		for (byte[] part : parts) {
			int at = all.length;
			all = Arrays.copyOf(all, at + part.length);
			System.arraycopy(part, 0, all, at, part.length);
		}
		return all;
	}

	static byte[] u16(int v) {
		// Keeps only the low 16 bits, big-endian: 300 becomes 01 2C.
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	static byte[] cred(int idx, byte[] pwd) {
		// Always 18 bytes: 2 index bytes, then exactly 16 password bytes.
		return cat(u16(idx), pwd16(pwd));
	}

	private static byte[] pwd16(byte[] pwd) {
		// Shorter passwords are zero-padded and longer ones cut to 16 bytes; null becomes 16 zero
		// bytes.
		return pwd == null ? new byte[16] : Arrays.copyOf(pwd, 16);
	}

	public int Authentication(int accIdx, byte[] pwd) {
		return ok(AUTH, cred(accIdx, pwd));
	}

	public int r5Authentication500ms(int accIdx, byte[] pwd) {
		return tries(AUTH, cred(accIdx, pwd), 5, SHORT_MS);
	}

	/** Reads the 30 account slots into the link's memMap. */
	public int GetMem(String category, int accIdx, byte[] pwd) {
		byte[] a = request(GET_MEM, cred(accIdx, pwd), PLAIN_MS);
		// The answer needs at least 5 header bytes plus 30 × 17 body bytes, 515 in all, and a
		// status byte of 0.
		if (a == null || a[2] != 0 || a.length < 5 + 17 * MemMap.SLOTS) {
			return -1;
		}
		for (int i = 0; i < MemMap.SLOTS; i++) {
			MemMap.Account account = link.memMap.account[i];
			// Slot i starts at 5 + 17i, so slot 1 has its attrib at 22 and its password at 23..38.
			account.attrib = a[5 + 17 * i];
			account.password = Arrays.copyOfRange(a, 6 + 17 * i, 22 + 17 * i);
		}
		return 0;
	}

	/** The output bitmask (0..255), or -1. */
	public int GetOutput(int accIdx, byte[] pwd) {
		byte[] a = request(GET_OUTPUT, cred(accIdx, pwd), PLAIN_MS);
		// The first body byte, read as unsigned.
		return a == null || a[2] != 0 || a.length < 6 ? -1 : a[5] & 0xff;
	}

	/** Sends the whole output byte. */
	public int SetOutput(int accIdx, byte[] pwd, byte outputState) {
		return ok(SET_OUTPUT, cat(cred(accIdx, pwd), new byte[] { outputState }));
	}

	public int SetKeyAttrib(int keyIdx, byte attrib) {
		return ok(SET_ATTRIB, cat(u16(keyIdx), new byte[] { attrib }));
	}

	public int SetKeyPassword(int keyIdx, byte[] pwd) {
		return ok(SET_PASSWORD, cat(u16(keyIdx), pwd16(pwd)));
	}

	public int Ping500() {
		return status(PING, new byte[0], SHORT_MS) == 0 ? 0 : -1;
	}

	/** The device's BLE signal in dBm, -30000 without a reading. */
	public int getRSSB() {
		return rssi(RSSI_BLE);
	}

	/** The classic link's signal (relative scale), -30000 without a reading. */
	public int getRSSE() {
		return rssi(RSSI_EDR);
	}

	private int rssi(int cmd) {
		byte[] a = request(cmd, new byte[0], PLAIN_MS);
		// The two body bytes form a signed 16-bit value: FF B5 gives -75.
		return a == null || a[2] != 0 || a.length < 7 ? BlUtils.NO_RSSI : (short) (((a[5] & 0xff) << 8) | (a[6] & 0xff));
	}

	/** Sets the device's timed feature (a, b) for this category; (0, 0) turns it off. */
	public int r5ITDCL500ms(String category, int a, int b) {
		// The category goes out as exactly 4 ASCII bytes, zero-padded or cut: "AB" becomes 41 42
		// 00 00, and characters outside ASCII become '?'.
		byte[] cat = Arrays.copyOf(category.getBytes(StandardCharsets.US_ASCII), 4);
		return tries(ITDCL, cat(cat, u16(a), u16(b)), 5, SHORT_MS);
	}

	/** One unlock (1), lock (2) or trunk (3) press with the given account. */
	int action(int accIdx, byte[] pwd, int action, int tries, int timeoutMillis) {
		return tries(ACTION, cat(cred(accIdx, pwd), new byte[] { (byte) action }), tries, timeoutMillis);
	}
}

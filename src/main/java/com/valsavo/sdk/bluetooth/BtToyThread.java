/*
 * Runs one device link. run() is the only reader of the link and turns raw socket bytes or GATT
 * notification chunks into whole answer frames in answers, while request threads call transfer,
 * which writes through write() and waits on answers. ended is the single end flag: the first of
 * cancelNoDCW and run's own exit sets it and closes the link, and close pushes END into the queues
 * so that nothing stays blocked. The account methods authenticate first and then read or write
 * device slots through memMap and the user table.
 */
package com.valsavo.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.valsavo.sdk.R;
import com.valsavo.sdk.entity.Television;
import com.valsavo.sdk.entity.User;
import com.valsavo.sdk.fragment.ContentFragment;
import com.valsavo.sdk.manager.TVManager;
import com.valsavo.sdk.manager.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One link to a device, over the classic socket or over the GATT link. run() reads answer
 * frames and hands them to the waiting {@link #transfer} request; it refreshes the last-receive
 * time per frame. Made by BlUtils.ThreadBindSock, started by the caller.
 */
public class BtToyThread extends Thread {
	/** Marks the end of a link in the queues. */
	static final byte[] END = new byte[0];

	public final BtTransfer transfer = new BtTransfer(this);
	public final MemMap memMap = new MemMap();
	/** Account taken by the last successful WaitAuthenticationFlow. */
	public int AccountID;
	/**
	 * Sixteen zero bytes until WaitAuthenticationFlow stores the caller's array itself, not a
	 * copy.
	 */
	public byte[] AccountPWD = new byte[16];

	/** Answer frames for the transfer. */
	final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
	private final AtomicBoolean ended = new AtomicBoolean();
	private final BluetoothSocket socket;
	private final BlUtils.LeLink le;
	private InputStream in;
	private OutputStream out;
	/**
	 * Bytes after the last complete frame, kept for the next read; starts empty.
	 */
	private byte[] pending = new byte[0];

	BtToyThread(String category, BluetoothSocket socket, BlUtils.LeLink le) {
		super("BtToyThread-" + category);
		// A daemon thread, so it does not keep the VM from exiting while it is blocked in take()
		// or read().
		setDaemon(true);
		this.socket = socket;
		this.le = le;
		if (socket != null) {
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
			} catch (IOException e) {
				// in and out stay null; for a socket link run() then ends at once and marks the
				// link ended.
				Log.e("BtToyThread", "no socket streams", e);
			}
		}
	}

	@Override
	public void run() {
		byte[] buf = new byte[512];
		try {
			while (!ended.get() && (le != null || in != null)) {
				if (le != null) {
					// Blocks until a chunk or END arrives; interrupt() from cancelNoDCW also ends
					// the wait, with an InterruptedException.
					byte[] chunk = le.rx.take();
					if (chunk.length == 0) {
						break;
					}
					feed(chunk, chunk.length);
				} else {
					// Blocks; returns -1 at end of stream, and closing the socket in close() makes
					// it throw, which is caught below.
					int n = in.read(buf);
					if (n < 0) {
						break;
					}
					feed(buf, n);
				}
			}
		} catch (IOException | InterruptedException e) {
			Log.i("BtToyThread", "receive ended: " + e);
		}
		// The set fails when cancelNoDCW already ended the link, in which case it has already
		// closed the link and cleared the flags.
		if (ended.compareAndSet(false, true)) {
			// The link went down by itself.
			close();
			// Only the current link may clear the shared flags, so an older thread that ends late
			// cannot mark a newer link as down.
			if (BlUtils.btToyThread == this) {
				BlUtils.isBTConnected = false;
				BlUtils.mLeConnected = false;
				BlUtils.post(() -> {
					if (ContentFragment.lineImg != null) {
						ContentFragment.lossLine(BlUtils.appContext);
					}
				});
			}
		}
	}

	/** Cuts complete answer frames ([0xAA][cmd][status][len hi][len lo][body]) out of the received bytes. */
	private void feed(byte[] data, int n) {
		// Example: an answer AA 03 00 00 01 05 arrives as 4 bytes, then 2. The first call finds
		// fewer than 5 bytes after 0xAA and keeps all 4 in pending. The second joins them into 6
		// bytes, reads len 1, sees that 5 + 1 = 6 bytes are there, queues the frame and leaves
		// pending empty.
		byte[] b = Arrays.copyOf(pending, pending.length + n);
		System.arraycopy(data, 0, b, pending.length, n);
		int p = 0;
		while (true) {
			// Bytes before a 0xAA are skipped and then dropped with the rest of the consumed
			// prefix, which resynchronises the reader after noise.
			while (p < b.length && b[p] != (byte) 0xAA) {
				p++;
			}
			if (b.length - p < 5) {
				break;
			}
			int len = ((b[p + 3] & 0xff) << 8) | (b[p + 4] & 0xff);
			if (b.length - p < 5 + len) {
				break;
			}
			// The timestamp moves only on complete frames, not on partial reads.
			BlUtils.SetLastReceiveTimesTamp(System.currentTimeMillis());
			answers.offer(Arrays.copyOfRange(b, p, p + 5 + len));
			p += 5 + len;
		}
		pending = Arrays.copyOfRange(b, p, b.length);
	}

	boolean isEnded() {
		return ended.get();
	}

	/** Writes one request frame; false when the link is down or the write failed. */
	boolean write(byte[] frame) {
		if (ended.get()) {
			return false;
		}
		try {
			// le.ch is non-null here, because leLink is set only after a connect in which ch was
			// found.
			if (le != null) {
				// Locking le keeps the setValue and writeCharacteristic calls of two writers from
				// interleaving, so the value written is the one just set. true means the stack
				// accepted the write, not that the device received it.
				synchronized (le) {
					le.ch.setValue(frame);
					return le.gatt.writeCharacteristic(le.ch);
				}
			}
			// The same lock idea for the socket: the bytes of one frame go out together.
			synchronized (out) {
				out.write(frame);
				out.flush();
			}
			return true;
		} catch (IOException | RuntimeException e) {
			Log.e("BtToyThread", "write failed: " + e);
			return false;
		}
	}

	/** Sends DISCONNECT (the DCW step, no wait), then ends the link as cancelNoDCW does. */
	public void cancel() {
		if (!ended.get()) {
			// Skipped on an ended link, where the write could not go out.
			write(BtTransfer.frame(BtTransfer.DISCONNECT, new byte[0]));
		}
		cancelNoDCW();
	}

	/** Ends the link; both connection flags are clear on return. Idempotent. */
	public void cancelNoDCW() {
		if (ended.compareAndSet(false, true)) {
			close();
			// Wakes run() from le.rx.take(); a socket read has already been broken by close().
			interrupt();
		}
		// Cleared on every call, even when the link had ended before.
		BlUtils.isBTConnected = false;
		BlUtils.mLeConnected = false;
	}

	private void close() {
		// END makes a waiting BtTransfer.request return null at once instead of after its timeout.
		answers.offer(END);
		if (le != null) {
			le.rx.offer(END);
			try {
				le.gatt.disconnect();
				le.gatt.close();
			} catch (RuntimeException e) {
				Log.e("BtToyThread", "GATT close: " + e);
			}
		} else {
			quietClose(out);
			quietClose(in);
			quietClose(socket);
		}
	}

	private static void quietClose(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Registration when a device is added. manualMode (serial without account): the device takes
	 * the password accPwd for account 0 while its button is pressed, so REGISTER is repeated
	 * about every 500 ms. Otherwise (share code) account accIdx must authenticate.
	 * Returns 0 (AccountID/AccountPWD set), -1 when the device refuses, -2 on timeout/link end.
	 */
	public int WaitAuthenticationFlow(int timeoutMillis, int accIdx, byte[] accPwd, boolean manualMode, String category) {
		// Example with 10000 ms in manual mode: each round sends REGISTER for account 0 and waits
		// min(2000, time left). NOT_PRESSED sleeps 500 ms and tries again, while a missing answer
		// (-1) retries at once. Once REGISTER is OK, an AUTH with the same password must also
		// pass, and a failed AUTH counts as REFUSED.
		long end = System.currentTimeMillis() + timeoutMillis;
		if (manualMode) {
			accIdx = 0;
		}
		while (!ended.get()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return -2;
			}
			int wait = (int) Math.min(BtTransfer.PLAIN_MS, left);
			int status = transfer.status(manualMode ? BtTransfer.REGISTER : BtTransfer.AUTH,
					BtTransfer.cred(accIdx, accPwd), wait);
			if (status == 0 && manualMode) {
				status = transfer.Authentication(accIdx, accPwd) == 0 ? 0 : BtTransfer.REFUSED;
			}
			if (status == 0) {
				AccountID = accIdx;
				AccountPWD = accPwd;
				return 0;
			}
			if (status == BtTransfer.REFUSED || status == BtTransfer.BAD_ARG) {
				return -1;
			}
			if (status == BtTransfer.NOT_PRESSED) {
				BlUtils.sleep(500);
			}
		}
		return -2;
	}

	/**
	 * Makes the current device's users in the user table match the device's used account slots
	 * (the device's own account, the phone's, is left out). Throws on any failure.
	 */
	public void SyncAccount(Context context) throws Exception {
		// adminLogin leaves the link authenticated; GetMem then fills memMap with all 30 slots.
		Television tv = adminLogin(context, "SyncAccount");
		if (transfer.GetMem(tv.getCategory(), tv.getAccountIdx(), tv.getAccountPassWD()) != 0) {
			throw new Exception("SyncAccount: reading the accounts failed");
		}
		UserManager manager = UserManager.newInstance(context);
		manager.selectAllUserByTvId(tv.getId());
		// Iterates over a copy because delete is called during the walk. Users without a name are
		// never deleted; a named user is deleted when its slot is outside 0..29 or has attrib bit
		// 0 clear.
		for (User user : new ArrayList<>(manager.getUserList())) {
			int idx = user.getAccountIdx();
			if (user.getName() != null
					&& (idx < 0 || idx >= MemMap.SLOTS || (memMap.account[idx].attrib & 0x01) == 0)) {
				manager.delete(user);
			}
		}
		for (int idx = 0; idx < MemMap.SLOTS; idx++) {
			// Bit 0 of attrib marks a used slot, and the current device's own slot is skipped.
			if (idx == tv.getAccountIdx() || (memMap.account[idx].attrib & 0x01) == 0) {
				continue;
			}
			User device = new User();
			device.setAccountIdx(idx);
			device.setAccountPassWD(memMap.account[idx].password.clone());
			// A result of -1 inserts the slot as a new user, so slot 7 is named with the
			// new_account text followed by " 7". A result of 1 updates the stored password of the
			// user found by that index, and any other result changes nothing.
			int compare = manager.CompareFormUserList(device);
			if (compare == -1) {
				device.setName(context.getString(R.string.new_account) + " " + idx);
				device.setAuthority("0");
				device.setImg(String.valueOf(BlUtils.newToOld(R.drawable.photo1)));
				device.setTvId(tv.getId());
				manager.insert(device);
			} else if (compare == 1) {
				User user = manager.FindUerByKeyIndex(idx);
				user.setAccountPassWD(device.getAccountPassWD());
				manager.update(user);
			}
		}
	}

	/** Frees account accIdx on the device (attrib 0, password zeros). Throws on any failure. */
	public void RemoveAccount(int accIdx, byte[] accPwd, Context context) throws Exception {
		adminLogin(context, "RemoveAccount");
		// Short-circuit: if clearing the attribute fails, the password is not sent.
		if (transfer.SetKeyAttrib(accIdx, (byte) 0x00) != 0 || transfer.SetKeyPassword(accIdx, new byte[16]) != 0) {
			throw new Exception("RemoveAccount: the device did not free account " + accIdx);
		}
	}

	/** Authenticates with the current device's own account and returns that device. */
	private Television adminLogin(Context context, String what) throws Exception {
		Television tv = TVManager.newInstance(context).getCurrentTv();
		if (tv == null) {
			throw new Exception(what + ": no current device");
		}
		// The commands that follow run on the link that this call authenticates.
		if (transfer.Authentication(tv.getAccountIdx(), tv.getAccountPassWD()) != 0) {
			throw new Exception(what + ": authentication failed");
		}
		return tv;
	}
}

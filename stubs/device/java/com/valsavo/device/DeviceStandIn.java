// Stands in for the physical Bluetooth device (the receiver module of a shutter, door or car lock),
// which lives outside this program. It answers the app's frames (the format in BtTransfer's
// Javadoc) from its own state, over Robolectric's shadow Bluetooth socket and GATT.
package com.valsavo.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valsavo.sdk.bluetooth.BlUtils;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One device made from its serial ("type": category 0-4, MAC hex 4-16, PIN 16-20). It serves classic
 * SPP always and BLE unless its category has none (0003, 0010, 0020). start() runs a daemon thread
 * that watches the app's socket (BlUtils.btSocket), serves GATT connections, advertises, answers
 * discovery and pairing; its broadcasts arrive when the main looper idles. Call stop() when done.
 */
public class DeviceStandIn {

	private static final int OK = 0, REFUSED = 1, BAD_ARG = 2, NOT_PRESSED = 3;
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Running stand-ins; the first one also plays the phone's "discovery finished" broadcast. */
	private static final List<DeviceStandIn> RUNNING = new CopyOnWriteArrayList<>();

	public final String serial, category;
	private final String mac, pin, leName;
	private final boolean ble;
	public final BluetoothDevice device;
	/** 30 account slots: attrib (bit0 = in use) and 16-byte password. */
	public final byte[] attrib = new byte[30];
	public final byte[][] password = new byte[30][16];
	public volatile byte output;
	/** Actions told by ACTION, in order: "unlock", "lock", "trunk". */
	public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
	public volatile int itdclA, itdclB;

	private final Context context;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private volatile boolean button, inReach = true, running;
	private volatile int rssi = -60;
	private final List<Link> links = new CopyOnWriteArrayList<>();
	private final Queue<Runnable> later = new ConcurrentLinkedQueue<>();
	private BluetoothSocket lastSocket;
	private Thread thread;

	/** One link of the app to this device: a classic socket or a GATT connection. */
	private static class Link {
		BluetoothSocket sock;
		BluetoothGatt gatt;
		BluetoothGattCallback app;
		BluetoothGattCharacteristic ch;
		long since = System.currentTimeMillis();
		boolean up;
		int auth = -1;
		byte[] buf = new byte[0], pending = new byte[0];
	}

	public DeviceStandIn(Context context, String serial) {
		this.context = context;
		this.serial = serial.toUpperCase();
		category = this.serial.substring(0, 4);
		pin = this.serial.substring(16, 20);
		leName = "JY" + this.serial.substring(8, 16);
		ble = !Arrays.asList("0003", "0010", "0020").contains(category);
		StringBuilder m = new StringBuilder();
		for (int i = 4; i < 16; i += 2) {
			m.append(i > 4 ? ":" : "").append(this.serial, i, i + 2);
		}
		mac = m.toString();
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(leName);
		attrib[0] = 1;
		password[0] = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16};
	}

	public void pressButton() { button = true; }

	/** Signal strength in dBm (BLE scans, discovery, RSSI_BLE); RSSI_EDR reports dBm + 55. */
	public void setRssi(int dBm) { rssi = dBm; }

	/** Out of reach: no advertising, no discovery answer, new links are dropped, open links go silent. */
	public void setInReach(boolean reach) { inReach = reach; }

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		RUNNING.add(this);
		shadowOf(device).setGattConnectionInterceptor(this::onGatt);
		thread = new Thread(this::watch, "device " + mac);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		running = false;
		RUNNING.remove(this);
		shadowOf(device).setGattConnectionInterceptor(null);
		if (thread != null) {
			thread.interrupt();
		}
	}

	private void watch() {
		long nextAdv = 0, nextFound = 0, pairDue = 0;
		int pairResult = BluetoothDevice.BOND_NONE;
		boolean wasDiscovering = false;
		ShadowBluetoothDevice sd = shadowOf(device);
		while (running) {
			long now = System.currentTimeMillis();
			try {
				for (Runnable r; (r = later.poll()) != null; ) {
					r.run();
				}
				serveClassic();
				for (Link l : links) {
					serve(l, now);
				}
				if (ble && inReach && now >= nextAdv) {
					nextAdv = now + 150;
					byte[] record = advertisement();
					for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
						cb.onLeScan(device, rssi, record);
					}
				}
				boolean discovering = adapter.isDiscovering();
				if (discovering && inReach && now >= nextFound) {
					nextFound = now + 1000;
					context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
							.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
							.putExtra(BluetoothDevice.EXTRA_NAME, leName)
							.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
				}
				if (!discovering) {
					nextFound = 0;
					// Robolectric's adapter does not announce the end of a discovery the app cancelled.
					if (wasDiscovering && RUNNING.indexOf(this) == 0) {
						context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
					}
				}
				wasDiscovering = discovering;
				// Pairing: the phone set a PIN (ClsUtils.setPin) and asked to bond; the answer takes a while.
				byte[] given = sd.getPin();
				if (given != null) {
					ReflectionHelpers.setField(sd, "pin", null);
					pairResult = inReach && new String(given).equalsIgnoreCase(pin)
							? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
					pairDue = now + 600;
					bond(BluetoothDevice.BOND_BONDING);
				}
				if (pairDue != 0 && now >= pairDue) {
					pairDue = 0;
					bond(pairResult);
				}
			} catch (RuntimeException e) { // e.g. thrown by an app callback, or the scan set changed meanwhile
				Log.w("DeviceStandIn", e);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Flags, then the complete local name. */
	private byte[] advertisement() {
		byte[] name = leName.getBytes();
		byte[] r = new byte[5 + name.length];
		r[0] = 2;
		r[1] = 0x01;
		r[2] = 0x06;
		r[3] = (byte) (name.length + 1);
		r[4] = 0x09;
		System.arraycopy(name, 0, r, 5, name.length);
		return r;
	}

	private void bond(int state) {
		int previous = device.getBondState();
		shadowOf(device).setBondState(state);
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
				.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
	}

	/** Takes up a new connected socket of the app to this device, then serves the current one. */
	private void serveClassic() {
		BluetoothSocket s = BlUtils.btSocket;
		if (s != null && s != lastSocket && s.isConnected()) {
			BluetoothDevice to = s.getRemoteDevice(); // null on the socket createRfcommSocketToServiceRecord gives
			if (to == null) {
				to = BlUtils.btDev;
			}
			if (to != null && mac.equals(to.getAddress())) {
				lastSocket = s;
				// Robolectric hands out one socket for every createRfcommSocketToServiceRecord: let the next be new.
				if (ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket") == s) {
					ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
				}
				for (Link l : links) {
					if (l.sock != null) {
						links.remove(l);
					}
				}
				if (inReach) {
					Link l = new Link();
					l.sock = s;
					links.add(l);
				} else {
					drop(s);
				}
			}
		}
	}

	private void drop(BluetoothSocket s) {
		try {
			shadowOf(s).getInputStreamFeeder().close();
			s.close();
		} catch (IOException ignored) {
		}
	}

	private void serve(Link l, long now) {
		byte[] in;
		if (l.sock != null) {
			if (!l.sock.isConnected()) {
				links.remove(l);
				return;
			}
			try {
				InputStream sink = shadowOf(l.sock).getOutputStreamSink();
				in = new byte[sink.available()];
				if (in.length > 0) {
					sink.read(in, 0, in.length);
				}
			} catch (IOException e) {
				links.remove(l);
				return;
			}
		} else {
			ShadowBluetoothGatt sg = shadowOf(l.gatt);
			if (sg.isClosed() || (l.up && !sg.isConnected())) {
				links.remove(l);
				return;
			}
			if (!l.up && now >= l.since + 30) {
				l.up = true;
				sg.notifyConnection(mac);
			}
			sg.setRssi(rssi);
			synchronized (l) {
				in = l.pending;
				l.pending = new byte[0];
			}
		}
		if (inReach && in.length > 0) {
			feed(l, in);
		}
	}

	/** Collects bytes into frames [0x55][cmd][len hi][len lo][body] and answers each. */
	private void feed(Link l, byte[] in) {
		byte[] b = Arrays.copyOf(l.buf, l.buf.length + in.length);
		System.arraycopy(in, 0, b, l.buf.length, in.length);
		int p = 0;
		while (true) {
			while (p < b.length && b[p] != 0x55) {
				p++;
			}
			if (b.length - p < 4 || b.length - p < 4 + u16(b, p + 2)) {
				break;
			}
			int len = u16(b, p + 2);
			byte[] answer = handle(l, b[p + 1] & 0xff, Arrays.copyOfRange(b, p + 4, p + 4 + len));
			p += 4 + len;
			if (answer != null) {
				send(l, answer);
			}
		}
		l.buf = Arrays.copyOfRange(b, p, b.length);
	}

	private void send(Link l, byte[] frame) {
		if (l.sock != null) {
			try {
				shadowOf(l.sock).getInputStreamFeeder().write(frame);
				shadowOf(l.sock).getInputStreamFeeder().flush();
			} catch (IOException e) { // the app's reader is gone
				links.remove(l);
			}
		} else {
			l.ch.setValue(frame);
			l.app.onCharacteristicChanged(l.gatt, l.ch, frame);
		}
	}

	/** Answers one request from the device state; null for DISCONNECT, which has no answer. */
	private synchronized byte[] handle(Link l, int cmd, byte[] b) {
		int st = OK, idx = b.length >= 2 ? u16(b, 0) : -1;
		byte[] out = new byte[0];
		switch (cmd) {
		case 0x01: // AUTH
			if (b.length != 18) {
				st = BAD_ARG;
			} else {
				l.auth = valid(b) ? idx : -1;
				st = l.auth < 0 ? REFUSED : OK;
			}
			break;
		case 0x02: // GET_MEM
			st = b.length != 18 ? BAD_ARG : valid(b) ? OK : REFUSED;
			if (st == OK) {
				out = new byte[30 * 17];
				for (int i = 0; i < 30; i++) {
					out[i * 17] = attrib[i];
					System.arraycopy(password[i], 0, out, i * 17 + 1, 16);
				}
			}
			break;
		case 0x03: // GET_OUTPUT
			st = b.length != 18 ? BAD_ARG : valid(b) ? OK : REFUSED;
			if (st == OK) {
				out = new byte[] {output};
			}
			break;
		case 0x04: // SET_OUTPUT
			st = b.length != 19 ? BAD_ARG : valid(b) ? OK : REFUSED;
			if (st == OK) {
				output = b[18];
			}
			break;
		case 0x05: // SET_ATTRIB
			st = b.length != 3 ? BAD_ARG : l.auth != 0 ? REFUSED : idx >= 30 ? BAD_ARG : OK;
			if (st == OK) {
				attrib[idx] = b[2];
			}
			break;
		case 0x06: // SET_PASSWORD
			st = b.length != 18 ? BAD_ARG : l.auth != 0 ? REFUSED : idx >= 30 ? BAD_ARG : OK;
			if (st == OK) {
				password[idx] = Arrays.copyOfRange(b, 2, 18);
			}
			break;
		case 0x07: // PING
			break;
		case 0x08: // RSSI_BLE
		case 0x09: // RSSI_EDR
			int r = cmd == 0x08 ? rssi : rssi + 55;
			out = new byte[] {(byte) (r >> 8), (byte) r};
			break;
		case 0x0A: // ITDCL
			st = b.length != 8 ? BAD_ARG : l.auth < 0 ? REFUSED : OK;
			if (st == OK) {
				itdclA = u16(b, 4);
				itdclB = u16(b, 6);
			}
			break;
		case 0x0B: // REGISTER
			st = b.length != 18 ? BAD_ARG : idx != 0 ? REFUSED : !button ? NOT_PRESSED : OK;
			if (st == OK) {
				attrib[0] = 1;
				password[0] = Arrays.copyOfRange(b, 2, 18);
			}
			break;
		case 0x0C: // ACTION
			st = b.length != 19 ? BAD_ARG : !valid(b) ? REFUSED : b[18] < 1 || b[18] > 3 ? BAD_ARG : OK;
			if (st == OK) {
				actions.add(new String[] {"unlock", "lock", "trunk"}[b[18] - 1]);
			}
			break;
		case 0x0D: // DISCONNECT
			l.auth = -1;
			return null;
		default:
			st = BAD_ARG;
		}
		byte[] f = new byte[5 + out.length];
		f[0] = (byte) 0xAA;
		f[1] = (byte) cmd;
		f[2] = (byte) st;
		f[3] = (byte) (out.length >> 8);
		f[4] = (byte) out.length;
		System.arraycopy(out, 0, f, 5, out.length);
		return f;
	}

	/** cred = idx(2) + password(16): the slot is in use and the password matches. */
	private boolean valid(byte[] b) {
		int idx = u16(b, 0);
		return idx < 30 && (attrib[idx] & 0x01) != 0 && Arrays.equals(password[idx], Arrays.copyOfRange(b, 2, 18));
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
	}

	/** Runs inside the app's connectGatt: offers the service and relays the app's writes to this device. */
	private void onGatt(BluetoothGatt gatt) {
		if (!running || !inReach || !ble) {
			return; // the connection never comes up
		}
		ShadowBluetoothGatt sg = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(BlUtils.LE_SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(BlUtils.LE_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ch);
		sg.addDiscoverableService(service);
		sg.allowCharacteristicNotification(ch);
		final Link l = new Link();
		l.gatt = gatt;
		l.ch = ch;
		l.app = sg.getGattCallback();
		// The radio answers GATT operations later, not inside the app's call: relay them through the watcher.
		sg.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				later.add(() -> l.app.onConnectionStateChange(g, status, state));
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				later.add(() -> l.app.onServicesDiscovered(g, status));
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				byte[] v = c.getValue();
				synchronized (l) {
					byte[] p = Arrays.copyOf(l.pending, l.pending.length + v.length);
					System.arraycopy(v, 0, p, l.pending.length, v.length);
					l.pending = p;
				}
				later.add(() -> l.app.onCharacteristicWrite(g, c, status));
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				later.add(() -> l.app.onDescriptorWrite(g, d, status));
			}

			@Override
			public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
				later.add(() -> l.app.onReadRemoteRssi(g, r, status));
			}

			@Override
			public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
				later.add(() -> l.app.onMtuChanged(g, mtu, status));
			}
		});
		links.add(l);
	}
}

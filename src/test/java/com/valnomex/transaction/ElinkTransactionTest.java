package com.valnomex.transaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.valnomex.serial.ElinkSerial;

import gnu.io.CommPortIdentifier;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The bridge as main() joins it, less the log redirect, between the device stand-in
 * (stubs/ElinkDevice.java over a socat pty) and a client socket on 127.0.0.1:10338. The steps
 * run in order: the port is fixed, so one run follows another.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ElinkTransactionTest
{
	private static String link;
	private static Process device;
	/**
	 * Shared with the reader thread of start_device. Every access holds its monitor, and each new
	 * line calls notifyAll for the waiting starter.
	 */
	private static final List<String> device_lines = new ArrayList<String>();
	private static Thread bridge;
	private static Socket client;

	@BeforeAll
	static void set_port() throws IOException {
		File dir = Files.createTempDirectory("elink").toFile();
		dir.deleteOnExit();
		link = dir + "/ttyUSB0";
		System.setProperty("gnu.io.rxtx.SerialPorts", link);
		CommPortIdentifier.getPortIdentifiers();   // loads the native library before the first run
		// The bridge ends the whole JVM when it cannot bind its port: end the device all the same.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (device != null)
				device.destroy();
		}));
	}

	@AfterAll
	static void stop_all() throws Exception {
		// Closing the client lets the bridge thread end, as step 14 shows, before the bounded
		// join.
		if (client != null)
			client.close();
		if (bridge != null)
			bridge.join(5000);
		stop_device();
	}

	private static void start_device(String probe) throws Exception {
		synchronized (device_lines) {
			// Cleared so that answer() and the start wait see only lines of this device run.
			device_lines.clear();
		}
		String java = System.getProperty("java.home") + "/bin/java";
		device = new ProcessBuilder(java, "stubs/ElinkDevice.java", link, probe).redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(device.getInputStream()));
		// Drains the merged output until the process ends. A read error just ends the thread.
		Thread t = new Thread(() -> {
			try {
				for (String line; (line = r.readLine()) != null; )
					synchronized (device_lines) {
						device_lines.add(line);
						device_lines.notifyAll();
					}
			}
			catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 20000;
		synchronized (device_lines) {
			// Both the pty link from socat and the device's first line must exist. wait(100)
			// rechecks the file and the 20 s deadline even though no notify comes from the file
			// appearing.
			while (!new File(link + ".dev").exists() || device_lines.isEmpty()) {
				if (System.currentTimeMillis() > end)
					fail("device stand-in did not start: " + device_lines);
				device_lines.wait(100);
			}
		}
	}

	private static void stop_device() throws InterruptedException {
		if (device != null) {
			device.destroy();
			// Waiting for the exit frees the pty link before the next start_device, and null lets
			// stop_all and the shutdown hook skip it.
			device.waitFor();
			device = null;
		}
	}

	/** The bytes of the device's last answer of this type. */
	private static byte[] answer(int type) {
		// For example type 11 gives "answer 45 4C 0B". The loop scans backwards to find the newest
		// such line.
		String head = String.format("answer 45 4C %02X", type);
		synchronized (device_lines) {
			for (int i = device_lines.size() - 1; i >= 0; i--) {
				String line = device_lines.get(i);
				if (line.startsWith(head)) {
					// Drops the 7 characters "answer ", so the array holds the whole ack, head
					// included: the type is at index 2 and the data starts at index 3.
					String[] h = line.substring(7).split(" ");
					byte[] d = new byte[h.length];
					for (int j = 0; j < h.length; j++)
						d[j] = (byte) Integer.parseInt(h[j], 16);
					return d;
				}
			}
		}
		fail("device sent no answer of type " + type);
		// Never reached, because fail throws.
		return null;
	}

	private static void start_bridge() throws Exception {
		bridge = new Thread(new ElinkTransaction());
		bridge.start();
		// connect after the port monitor's first report, which no client sees
		Thread.sleep(1000);
		connect();
	}

	private static void connect() throws Exception {
		// Does nothing if a client is already open. It makes up to 101 tries 50 ms apart, then
		// rethrows the last failure.
		for (int i = 0; client == null; i++) {
			try {
				client = new Socket("127.0.0.1", 10338);
			}
			catch (IOException e) {
				if (i == 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private static byte[] read(int n, int timeout) throws IOException {
		client.setSoTimeout(timeout);
		byte[] d = new byte[n];
		InputStream is = client.getInputStream();
		// A read may return fewer bytes than asked for, so it loops. A timeout throws
		// SocketTimeoutException, which assert_no_reply relies on.
		for (int got = 0; got < n; ) {
			int r = is.read(d, got, n - got);
			if (r == -1)
				fail("connection closed");
			got += r;
		}
		return d;
	}

	private static byte[] request(int reply_length, int... msg) throws IOException {
		byte[] d = new byte[msg.length];
		for (int i = 0; i < msg.length; i++)
			d[i] = (byte) msg[i];
		client.getOutputStream().write(d);
		return read(reply_length, 3000);
	}

	private static void assert_no_reply(int... msg) throws IOException {
		try {
			// Even one byte within 3 s fails the check. With no bytes given, it checks that
			// nothing arrives unprompted.
			byte[] d = request(1, msg);
			fail("unexpected reply " + Arrays.toString(d));
		}
		catch (SocketTimeoutException e) {
		}
	}

	private static void wait_linkage(int state, int count) throws IOException {
		// Reports are 2 bytes, 1 then a state. Reports with other states are skipped, and each
		// read may wait up to 10 s.
		for (int seen = 0; seen < count; ) {
			byte[] d = read(2, 10000);
			assertEquals(1, d[0]);
			if (d[1] == state)
				seen++;
		}
	}

	/** value = 16-bit mantissa x 2^(exponent-15), as the device encodes it. */
	private static double float24(byte[] d, int offset) {
		// The short cast keeps the sign: 0xC000 becomes -16384. The exponent byte is signed too.
		short mantissa = (short) ((d[offset] & 0xff) << 8 | (d[offset + 1] & 0xff));
		return mantissa * Math.pow(2, d[offset + 2] - 15);
	}

	private static void assert_reading(byte[] device_bytes, int offset, byte[] reply, int at) {
		double sent = float24(device_bytes, offset);
		float got = Float.intBitsToFloat(ElinkTransaction.byteArrayToInt(reply, at));
		// The tolerance is 0.1 % of the sent value, so a zero reading must match exactly.
		assertEquals(sent, got, Math.abs(sent) * 1e-3);
	}

	@Test
	@Order(1)
	public void no_device_reports_unlinked() throws Exception {
		// With no pty link present the bridge must report state 0, and it answers requests with
		// that same report.
		new File(link).delete();
		start_bridge();
		assertArrayEquals(new byte[] {1, 0}, read(2, 3000));
		assertArrayEquals(new byte[] {1, 0}, request(2, 0x00));
		assertArrayEquals(new byte[] {1, 0}, request(2, 0x02, 5));
		assert_no_reply();
	}

	@Test
	@Order(2)
	public void device_appearing_is_reported() throws Exception {
		// The probe byte a5 is the one that leads to state 5 here.
		start_device("a5");
		wait_linkage(5, 2);
	}

	@Test
	@Order(3)
	public void version() throws Exception {
		byte[] d = request(5, 0x00);
		assertEquals(0, d[0]);
		assertEquals(2.3f, Float.intBitsToFloat(ElinkTransaction.byteArrayToInt(d, 1)));
	}

	@Test
	@Order(4)
	public void max_power_of_a_month() throws Exception {
		// The ack holds the month at 3, the 24-bit peak at 4 to 6 and day, hour and minute at 7 to
		// 9. The reply holds the float at 1 to 4, then those three bytes, then the raw 24 bits.
		// Only bytes 0 to 10 of the 14 are checked.
		byte[] d = request(14, 0x02, 12);
		byte[] a = answer(2);
		assertEquals(12, a[3]);
		assertEquals(2, d[0]);
		assert_reading(a, 4, d, 1);
		assertArrayEquals(Arrays.copyOfRange(a, 7, 10), Arrays.copyOfRange(d, 5, 8));
		assertArrayEquals(Arrays.copyOfRange(a, 4, 7), Arrays.copyOfRange(d, 8, 11));
	}

	@Test
	@Order(5)
	public void hourly_of_a_day() throws Exception {
		// 169 = 1 type byte + 24 floats of 4 bytes + the 72 raw ack bytes, which start at offset
		// 97.
		byte[] d = request(169, 0x03, 9);
		byte[] a = answer(3);
		assertEquals(9, a[3]);
		assertEquals(3, d[0]);
		for (int i = 0; i < 24; i++)
			assert_reading(a, 4 + 3 * i, d, 1 + 4 * i);
		assertArrayEquals(Arrays.copyOfRange(a, 4, 76), Arrays.copyOfRange(d, 97, 169));
	}

	@Test
	@Order(6)
	public void cancel() throws Exception {
		assertArrayEquals(new byte[] {4, 0}, request(2, 0x04));
		assertArrayEquals(new byte[] {0x45, 0x4C, 4, 0}, answer(4));
	}

	@Test
	@Order(7)
	public void voltage() throws Exception {
		assertArrayEquals(new byte[] {9, 0, 0, 0, (byte) 230}, request(5, 0x09));
	}

	@Test
	@Order(8)
	public void battery() throws Exception {
		byte[] d = request(5, 0x0A);
		assertArrayEquals(new byte[] {10, 0, 0, 0, answer(10)[3]}, d);
	}

	@Test
	@Order(9)
	public void instant_power() throws Exception {
		byte[] d = request(6, 0x0B);
		byte[] a = answer(11);
		assertEquals(11, d[0]);
		assert_reading(a, 4, d, 1);
		// The interval byte of the ack follows the float in the reply.
		assertEquals(a[3], d[5]);
	}

	@Test
	@Order(10)
	public void set_date_time_then_read_it() throws Exception {
		assertArrayEquals(new byte[] {12, 24, 3, 15, 9, 30}, request(6, 0x0C, 24, 3, 15, 9, 30));
		assertArrayEquals(new byte[] {8, 24, 3, 15, 9, 30}, request(6, 0x08));
	}

	@Test
	@Order(11)
	public void set_voltage_then_read_it() throws Exception {
		// The device keeps 240 only until it is restarted; step 16 starts a fresh one and expects
		// 230 again.
		assertArrayEquals(new byte[] {13, 0, 0, 0, (byte) 240}, request(5, 0x0D, 0, 0, 0, 240));
		assertArrayEquals(new byte[] {9, 0, 0, 0, (byte) 240}, request(5, 0x09));
	}

	@Test
	@Order(12)
	public void wrong_length_or_unknown_type_gets_no_reply() throws Exception {
		// The first has an extra byte, the second lacks 3 of the 5 date bytes, and 0x07 is a type
		// the bridge does not answer.
		assert_no_reply(0x09, 0);
		assert_no_reply(0x0C, 24, 3);
		assert_no_reply(0x07);
	}

	@Test
	@Order(13)
	public void deadbeef_ends_the_run() throws Exception {
		// These four bytes end the bridge thread. The device is then stopped so that the next step
		// starts clean.
		client.getOutputStream().write(new byte[] {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF});
		bridge.join(5000);
		assertFalse(bridge.isAlive());
		client.close();
		client = null;
		stop_device();
	}

	@Test
	@Order(14)
	public void usb_dongle_and_client_leaving() throws Exception {
		// Probe a8 goes with state 3, and closing the client must end the bridge thread.
		start_device("a8");
		start_bridge();
		wait_linkage(3, 2);
		client.close();
		client = null;
		bridge.join(5000);
		assertFalse(bridge.isAlive());
		stop_device();
	}

	@Test
	@Order(15)
	public void unknown_probe_is_refused_and_the_port_freed() throws Exception {
		start_device("11");
		CommPortIdentifier cp = CommPortIdentifier.getPortIdentifier(link);
		assertNotNull(cp);
		// The second attempt fails the same way, so the first must have released the port when it
		// refused the probe.
		assertThrows(IOException.class, () -> new ElinkSerial(cp));
		assertThrows(IOException.class, () -> new ElinkSerial(cp));
		stop_device();
	}

	private static void reset() throws IOException {
		// A linger time of 0 makes close() reset the connection instead of closing it in order.
		client.setSoLinger(true, 0);
		client.close();
		client = null;
	}

	@Test
	@Order(16)
	public void a_reset_client_is_dropped_and_a_failed_reply_respawns() throws Exception {
		start_device("a5");
		start_bridge();
		wait_linkage(5, 2);
		reset();   // while the bridge reads: it takes the next client
		connect();
		// The new client first gets the state report of the linked device.
		assertArrayEquals(new byte[] {1, 5}, read(2, 3000));
		client.getOutputStream().write(0x09);
		reset();   // the voltage reply fails to go out, and the bridge respawns
		// Gives the bridge time to respawn before connecting again.
		Thread.sleep(1000);
		connect();
		wait_linkage(5, 2);
		assertArrayEquals(new byte[] {9, 0, 0, 0, (byte) 230}, request(5, 0x09));
		// The same thread keeps running after the respawn.
		assertTrue(bridge.isAlive());
		client.close();
		client = null;
		bridge.join(5000);
		stop_device();
	}
}

/*
 * Stand-in for the serial energy-monitor device, for trying the bridge without the hardware.
 * It is not part of the bridge: it starts socat for a pty pair, LINK for the bridge and LINK.dev
 * for itself, and answers the frames of com.valnomex.protocols on LINK.dev from its own state.
 *
 * java stubs/ElinkDevice.java [link] [probe]    (defaults /tmp/ttyUSB0 and a5)
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class ElinkDevice
{
	private static final byte VERSION = 0x23;   // 2.3

	private byte probe;
	private short voltage = 230;
	private long clock_offset = 0;   // ms between the device's clock and this machine's

	private DataInputStream input;
	private OutputStream output;

	private Calendar clock() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis() + clock_offset);
		return c;
	}

	/**
	 * 24-bit float: mantissa h:m (16-bit two's complement, 0x4000..0x7FFF in magnitude) and
	 * exponent byte e, value = mantissa x 2^(e-15).
	 */
	static byte[] float24(double v) {
		int e = 15;
		double a = Math.abs(v);
		if (a == 0)
			return new byte[3];
		while (a >= 0x8000) { a /= 2; e++; }
		while (a < 0x4000) { a *= 2; e--; }
		int m = (int) Math.round(a);
		if (m == 0x8000) { m = 0x4000; e++; }
		if (v < 0)
			m = -m;
		return new byte[] { (byte) (m >> 8), (byte) m, (byte) e };
	}

	private static String hex(byte[] d) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < d.length; i++)
			sb.append(String.format(i == 0 ? "%02X" : " %02X", d[i] & 0xff));
		return sb.toString();
	}

	// Monthly peak in W, from the month asked for.
	private double max_power(int month) {
		return 1500.0 + 3099.7 * month;
	}

	// kWh of one hour of a day, from the day and the hour.
	private double hourly_kwh(int day, int hour) {
		return 0.25 + 0.0371 * ((day * 7 + hour * 5) % 41);
	}

	// Power now in W: the kept voltage times a current that follows the device's clock.
	private double instant_power() {
		Calendar c = clock();
		return voltage * (1.5 + c.get(Calendar.HOUR_OF_DAY) * 0.5 + c.get(Calendar.MINUTE) / 60.0);
	}

	// The clock goes on from the start of the minute that was set.
	private void set_clock(byte[] p) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set((p[0] & 0xff) + 2000, (p[1] & 0xff) - 1, p[2] & 0xff, p[3] & 0xff, p[4] & 0xff);
		clock_offset = c.getTimeInMillis() - System.currentTimeMillis();
	}

	/**
	 * Builds the ack of one request: head 45 4C, the request's type, then its data.
	 * Returns null for a type that the device does not know.
	 */
	private byte[] answer(int type, byte[] p) {
		byte[] d = new byte[73];   // the longest data, the hourly ack's
		int n = 0;
		switch (type) {
		case 1:
			d[n++] = probe;
			break;
		case 0:
			d[n++] = VERSION;
			break;
		case 2: {
			int month = p[0] & 0xff;
			d[n++] = p[0];
			for (byte b : float24(max_power(month)))
				d[n++] = b;
			d[n++] = (byte) (month * 7 % 28 + 1);
			d[n++] = (byte) (month * 5 % 24);
			d[n++] = (byte) (month * 13 % 60);
			break;
		}
		case 3:
			d[n++] = p[0];
			for (int hour = 0; hour < 24; hour++)
				for (byte b : float24(hourly_kwh(p[0] & 0xff, hour)))
					d[n++] = b;
			break;
		case 4:
			d[n++] = p[0];
			break;
		case 8: {
			Calendar c = clock();
			d[n++] = 0;
			d[n++] = (byte) (c.get(Calendar.YEAR) - 2000);
			d[n++] = (byte) (c.get(Calendar.MONTH) + 1);
			d[n++] = (byte) c.get(Calendar.DAY_OF_MONTH);
			d[n++] = (byte) c.get(Calendar.HOUR_OF_DAY);
			d[n++] = (byte) c.get(Calendar.MINUTE);
			break;
		}
		case 9:
			d[n++] = (byte) (voltage >> 8);
			d[n++] = (byte) voltage;
			break;
		case 10:
			d[n++] = (byte) (100 - clock().get(Calendar.HOUR_OF_DAY) * 2);
			break;
		case 11:
			d[n++] = 10;   // interval
			for (byte b : float24(instant_power()))
				d[n++] = b;
			break;
		case 12:
			set_clock(p);
			System.arraycopy(p, 0, d, 0, 5);
			n = 5;
			break;
		case 13:
			voltage = (short) ((p[0] & 0xff) << 8 | (p[1] & 0xff));
			d[n++] = p[0];
			d[n++] = p[1];
			break;
		default:
			return null;
		}
		byte[] ack = new byte[3 + n];
		ack[0] = 0x45;
		ack[1] = 0x4C;
		ack[2] = (byte) type;
		System.arraycopy(d, 0, ack, 3, n);
		return ack;
	}

	private void serve() throws IOException {
		while (true) {
			// find the head 45 4C
			if (input.readUnsignedByte() != 0x45)
				continue;
			int b = input.readUnsignedByte();
			while (b == 0x45)
				b = input.readUnsignedByte();
			if (b != 0x4C)
				continue;
			int type = input.readUnsignedByte();
			byte[] p = new byte[type == 12 ? 5 : type == 13 ? 2 : 1];
			input.readFully(p);

			byte[] req = new byte[3 + p.length];
			req[0] = 0x45;
			req[1] = 0x4C;
			req[2] = (byte) type;
			System.arraycopy(p, 0, req, 3, p.length);
			System.out.println("request " + hex(req));

			byte[] ack = answer(type, p);
			if (ack == null) {
				System.out.println("unknown type, no answer");
				continue;
			}
			output.write(ack);
			output.flush();
			System.out.println("answer " + hex(ack));
		}
	}

	public static void main(String[] args) throws Exception {
		String link = args.length > 0 ? args[0] : "/tmp/ttyUSB0";
		ElinkDevice dev = new ElinkDevice();
		dev.probe = (byte) Integer.parseInt(args.length > 1 ? args[1] : "a5", 16);

		File dev_link = new File(link + ".dev");
		final Process socat = new ProcessBuilder("socat",
				"pty,raw,echo=0,link=" + link,
				"pty,raw,echo=0,link=" + dev_link.getPath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));

		for (int i = 0; i < 100 && !dev_link.exists(); i++)
			Thread.sleep(50);
		if (!dev_link.exists()) {
			System.out.println("socat made no " + dev_link + ", exiting...");
			System.exit(1);
		}

		dev.input = new DataInputStream(new FileInputStream(dev_link));
		dev.output = new FileOutputStream(dev_link);
		System.out.println("device " + String.format("%02X", dev.probe & 0xff) + " on " + link);
		try {
			dev.serve();
		}
		catch (IOException e) {
			System.out.println("link closed: " + e.getMessage());
		}
	}
}

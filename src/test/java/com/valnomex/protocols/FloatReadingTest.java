/*
 * Checks how the protocol ack classes decode 24-bit readings: each test builds an ack frame by
 * hand (head 45 4C, type, then data), passes it to read() and compares the decoded float with the
 * value the mantissa and exponent give. The cases cover a plain value, a low mantissa byte of 0x80
 * or more, values above the 16-bit range, and a negative mantissa.
 */
package com.valnomex.protocols;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * 24-bit float readings (mantissa h:m, exponent l, value = mantissa x 2^(l-15)) read from frames
 * made by hand, as ElinkSerial reads them.
 */
public class FloatReadingTest
{
	private static byte[] frame(int... b) {
		byte[] d = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			d[i] = (byte) b[i];
		return d;
	}

	/**
	 * Bytes 2 and 3 are the type 11 and an interval byte; the reading starts at byte 4. Example:
	 * h:m 0x4D28 is 19752, and exponent 0x0B gives 2^(11-15) = 1/16, so 19752 / 16 = 1234.5.
	 */
	private static float instant_power(int h, int m, int l) {
		ElinkAckInstantPower ack = new ElinkAckInstantPower();
		ack.read(frame(0x45, 0x4C, 11, 10, h, m, l));
		return ack.instant_power;
	}

	@Test
	public void plain_value() {
		assertEquals(1234.5f, instant_power(0x4D, 0x28, 0x0B));
	}

	@Test
	public void mantissa_byte_of_0x80_or_more() {
		ElinkAckMaxPower max = new ElinkAckMaxPower();
		// 0x4080 is 16512 only if 0x80 is taken unsigned; exponent 0x0E halves it to 8256, and
		// byte 7 holds the day.
		max.read(frame(0x45, 0x4C, 2, 5, 0x40, 0x80, 0x0E, 17, 9, 30));
		assertEquals(8256.0f, max.power);
		assertEquals(17, max.day);

		// The hourly ack reads its full length, so the frame is copied into a zeroed buffer of
		// bytes_of_this() bytes.
		byte[] d = new byte[new ElinkAckHourly().bytes_of_this()];
		System.arraycopy(frame(0x45, 0x4C, 3, 1, 0x40, 0xA3, 0x01), 0, d, 0, 7);
		ElinkAckHourly hourly = new ElinkAckHourly();
		hourly.read(d);
		assertEquals(1.0098f, hourly.kwh[0], 1e-4);
	}

	@Test
	public void values_of_32768_or_more() {
		// 0x5000 = 20480 times 2^(16-15) gives 40960; 0x61A8 = 25000 times 2^3 gives 200000.
		assertEquals(40960.0f, instant_power(0x50, 0x00, 0x10));
		assertEquals(200000.0f, instant_power(0x61, 0xA8, 0x12));
	}

	@Test
	public void negative_value() {
		// 0xC000 is -16384 as a 16-bit two's complement value, and times 2^(1-15) it gives -1.
		assertEquals(-1.0f, instant_power(0xC0, 0x00, 0x01));
	}
}

/*
 * Base for fixed-layout messages: a header of a two-byte big-endian magic plus a type byte, which
 * subclasses extend with their own fields. Subclass read and write call super first so the header
 * comes first, then they append fields through the cursor helpers. bytes_of_this sums the header
 * and field sizes so a caller can size the buffer. The read and write cursors start at 0 and are
 * never reset, so each instance handles one buffer that begins at index 0.
 */
package com.valnomex.protocols;

import com.valnomex.serial.float24;

public class ElinkMsgBase {
	/**
	 * This is the expected header value, and valid() compares head against it.
	 */
	final static short MAGIC = (short)0x454c;
	public short head = MAGIC;
	public byte type = 0x00;
	
	/**
	 * These are independent positions into the buffer, advanced by each read_* or write_* call.
	 */
	private int rpos = 0, wpos = 0;
	
	//read basic datatypes
	protected int read_int(byte[] d){
		// Reads four bytes big-endian and masks each with 0xff to stop sign extension, so 00 00 01
		// 02 gives 258.
		int r = 0;
		for(int i = 0; i < 4; i++){
			r <<= 8;
			r += (d[rpos++] & 0xff);
		}
		return r;
	}
	
	protected void write_int(byte[] d, int r){
		d[wpos++] = (byte)((r>>24)&0xff);
		d[wpos++] = (byte)((r>>16)&0xff);
		d[wpos++] = (byte)((r>>8)&0xff);
		d[wpos++] = (byte)(r&0xff);
	}
	
	protected float read_float(byte[] d){
		// Java evaluates arguments left to right, so the three bytes reach float24.Convert in
		// buffer order.
		return float24.Convert(d[rpos++], d[rpos++], d[rpos++]);
	}
	
	protected void write_float(byte[] d, float r){
	}
	
	/**
	 * Reads two bytes big-endian, so 0x01 0x2C gives 300. The compound assignment narrows to
	 * short, so 0xFF 0xFF gives -1.
	 */
	protected short read_short(byte[] d){
		short r = 0;
		for(int i = 0; i < 2; i++){
			r <<= 8;
			r += (d[rpos++] & 0xff);
		}
		return r;
	}
	
	/**
	 * Writes the high byte first, which matches read_short.
	 */
	protected void write_short(byte[] d, short r){
		d[wpos++] = (byte)((r>>8)&0xff);
		d[wpos++] = (byte)(r&0xff);
	}
	
	protected byte read_byte(byte[] d){
		return d[rpos++];
	}
	
	protected void write_byte(byte[] d, byte r){
		d[wpos++] = r;
	}
	
	public void read(byte[] d){
		head = read_short(d);
		type = read_byte(d);
	}
	
	public void write(byte[] d){
		write_short(d, head);
		write_byte(d, type);
	}
	
	/**
	 * The header size is two magic bytes plus one type byte.
	 */
	public int bytes_of_this(){
		return 3;
	}
	
	/**
	 * Only the magic is checked here, and subclasses add their own type check.
	 */
	public boolean valid(){
		if(head == MAGIC){
			return true;
		}else{
			return false;
		}
	}
}

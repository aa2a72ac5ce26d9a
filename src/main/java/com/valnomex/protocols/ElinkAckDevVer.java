/*
 * Parses a type-0 reply whose single payload byte holds a version, which ver() turns into a
 * decimal number.
 */
package com.valnomex.protocols;

public class ElinkAckDevVer extends ElinkMsgBase{
	public ElinkAckDevVer(){
		type = 0;
	}
	
	public byte version = 0;
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
	
	public boolean valid(){
		if(super.valid() && type == 0) return true;
		return false;
	}

	@Override
	public void read(byte[] d) {
		super.read(d);
		version = read_byte(d);
	}
	
	/**
	 * The high nibble gives the whole part and the low nibble the tenths, so a byte of 0x12 yields
	 * 1 + 0.2 = 1.2.
	 */
	public float ver(){
		int lower = version&0xf, upper = (version>>4)&0xf;
		return upper + 0.1f * lower;
	}
}

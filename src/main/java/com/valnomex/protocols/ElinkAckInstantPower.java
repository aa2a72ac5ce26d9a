/*
 * Parses a type-11 reply made of an interval byte and one float24 power value, which is 4 payload
 * bytes and 7 bytes in all.
 */
package com.valnomex.protocols;

public class ElinkAckInstantPower extends ElinkMsgBase{
	public ElinkAckInstantPower(){
		type = 11;
	}
	
	public byte interval = 0;
	public float instant_power = 0;
	
	/**
	 * When the interval byte holds this marker, the reply carries no reading, as tested by
	 * no_data().
	 */
	final static byte NO_DATA = (byte)0xaa;
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 4;
	}
	
	public boolean valid(){
		if(super.valid() && type == 11) return true;
		return false;
	}

	@Override
	public void read(byte[] d) {
		super.read(d);
		interval = read_byte(d);
		instant_power = read_float(d);
	}

	public boolean no_data(){
		if(interval == NO_DATA)
			return true;
		else
			return false;
	}
}

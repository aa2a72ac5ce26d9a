/*
 * Parses a type-10 reply, which is the three-byte header followed by one data byte.
 */
package com.valnomex.protocols;

public class ElinkAckBatteryInfo extends ElinkMsgBase{
	public ElinkAckBatteryInfo(){
		type = 10;
	}
	
	public byte data = 0;
	
	public void read(byte[] d){
		super.read(d);
		data = read_byte(d);
	}
	
	/**
	 * One byte is added to the three-byte header, so a reply is four bytes.
	 */
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
	
	public boolean valid(){
		// Requires the base magic check and a type byte of 10.
		if(super.valid() && type == 10) return true;
		return false;
	}
}

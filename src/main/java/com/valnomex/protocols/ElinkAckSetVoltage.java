/*
 * Parses a type-13 reply carrying a two-byte big-endian voltage after the header, five bytes in
 * all.
 */
package com.valnomex.protocols;

public class ElinkAckSetVoltage extends ElinkMsgBase{
	public ElinkAckSetVoltage(){
		type = 13;
	}
	
	public short voltage = 0;
	
	public void read(byte[] d){
		super.read(d);
		voltage = read_short(d);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 2;
	}
	
	public boolean valid(){
		if(super.valid() && type == 13) return true;
		return false;
	}
}

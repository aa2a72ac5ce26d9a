/*
 * Parses a type-13-style voltage reply of type 9, where the voltage is a two-byte big-endian short
 * after the header, five bytes in all.
 */
package com.valnomex.protocols;

public class ElinkAckGetVoltage extends ElinkMsgBase{
	public ElinkAckGetVoltage(){
		type = 9;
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
		if(super.valid() && type == 9) return true;
		return false;
	}
}

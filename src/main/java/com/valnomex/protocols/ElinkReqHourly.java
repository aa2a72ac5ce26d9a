/*
 * Builds a type-3 request naming a day in its single payload byte.
 */
package com.valnomex.protocols;

public class ElinkReqHourly extends ElinkMsgBase{
	public ElinkReqHourly(int d){
		type = 3;
		// Only the low eight bits are kept, so 257 becomes 1. Field initializers run before this
		// body, so this value replaces the default of 0.
		day = (byte)(d&0xff);
	}
	
	public byte day = 0;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, day);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
}

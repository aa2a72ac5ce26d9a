/*
 * Builds a type-2 request naming a month in one byte.
 */
package com.valnomex.protocols;

public class ElinkReqMaxPower extends ElinkMsgBase{
	public ElinkReqMaxPower(int m){
		type = 2;
		// Only the low eight bits are kept. This assignment runs after the field initializer and
		// overrides the default of 0.
		month = (byte)(m&0xff);
	}
	
	public byte month = 0;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, month);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
}

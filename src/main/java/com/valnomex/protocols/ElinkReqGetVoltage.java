/*
 * Builds a type-9 request of the header plus one data byte that defaults to 9, four bytes in all.
 */
package com.valnomex.protocols;

public class ElinkReqGetVoltage extends ElinkMsgBase{
	public ElinkReqGetVoltage(){
		type = 9;
	}
	
	public byte data = 9;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, data);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
}

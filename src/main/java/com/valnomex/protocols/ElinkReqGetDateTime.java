/*
 * Builds a type-8 request of the header plus one data byte that defaults to 0, four bytes in all.
 */
package com.valnomex.protocols;

public class ElinkReqGetDateTime extends ElinkMsgBase{
	public ElinkReqGetDateTime(){
		type = 8;
	}
	
	public byte data = 0;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, data);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
}

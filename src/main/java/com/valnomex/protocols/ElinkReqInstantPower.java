/*
 * Builds a type-11 request of the header plus one data byte that defaults to 11, four bytes in
 * all.
 */
package com.valnomex.protocols;

public class ElinkReqInstantPower extends ElinkMsgBase{
	public ElinkReqInstantPower(){
		type = 11;
	}
	
	public byte data = 11;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, data);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
}

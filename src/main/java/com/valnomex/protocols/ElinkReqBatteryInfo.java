/*
 * Builds a type-10 request of the header plus one data byte that defaults to 10, four bytes in
 * all.
 */
package com.valnomex.protocols;

public class ElinkReqBatteryInfo extends ElinkMsgBase{
	public ElinkReqBatteryInfo(){
		type = 10;
	}
	
	public byte data = 10;
	
	/**
	 * The buffer must hold at least bytes_of_this() bytes from index 0.
	 */
	public void write(byte[] d){
		super.write(d);
		write_byte(d, data);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
}

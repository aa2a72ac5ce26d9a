/*
 * Builds a type-0 request of the header plus one data byte that defaults to 1, four bytes in all.
 */
package com.valnomex.protocols;

public class ElinkReqDevVer extends ElinkMsgBase{
	public ElinkReqDevVer(){
		type = 0;
	}
	
	public byte data = 1;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, data);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
}

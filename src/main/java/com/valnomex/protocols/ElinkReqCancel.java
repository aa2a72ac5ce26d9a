/*
 * Builds a type-4 request whose data byte defaults to 0, which distinguishes it from the eject
 * request of the same type.
 */
package com.valnomex.protocols;

public class ElinkReqCancel extends ElinkMsgBase{
	public ElinkReqCancel(){
		type = 4;
	}
	
	public byte data = 0;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, data);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this()+ 1;
	}
}

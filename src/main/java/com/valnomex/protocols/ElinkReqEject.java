/*
 * Builds a type-4 request whose data byte defaults to 1, while the cancel request uses 0 with the
 * same type.
 */
package com.valnomex.protocols;

public class ElinkReqEject extends ElinkMsgBase{
	public ElinkReqEject(){
		type = 4;
	}
	
	public byte data = 1;
	
	public void write(byte[] d){
		super.write(d);
		write_byte(d, data);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this()+ 1;
	}
}

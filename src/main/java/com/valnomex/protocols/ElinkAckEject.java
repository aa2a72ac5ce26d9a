/*
 * Parses a type-4 reply of one data byte after the header; its layout matches ElinkAckCancel and
 * differs only in the default data value.
 */
package com.valnomex.protocols;

public class ElinkAckEject extends ElinkMsgBase{
	public ElinkAckEject(){
		type = 4;
	}
	
	public byte data = 1;
	
	public void read(byte[] d){
		super.read(d);
		data = read_byte(d);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
	
	public boolean valid(){
		if(super.valid() && type == 4) return true;
		return false;
	}
}

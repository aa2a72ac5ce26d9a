/*
 * Parses a type-12 reply of year, month, day, hour and minute, one byte each, in the same order
 * ElinkReqSetDateTime writes them. Unlike ElinkAckGetDateTime, it has no leading data byte.
 */
package com.valnomex.protocols;

public class ElinkAckSetDateTime extends ElinkMsgBase{
	public ElinkAckSetDateTime(){
		type = 12;
	}
	
	public byte year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	
	public void read(byte[] d){
		super.read(d);
		year = read_byte(d);
		month = read_byte(d);
		day = read_byte(d);
		hour = read_byte(d);
		minute = read_byte(d);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 5;
	}
	
	public boolean valid(){
		if(super.valid() && type == 12) return true;
		return false;
	}
}

/*
 * Parses a type-8 reply into a data byte followed by year, month, day, hour and minute, one byte
 * each, for nine bytes in all.
 */
package com.valnomex.protocols;

public class ElinkAckGetDateTime extends ElinkMsgBase{
	public ElinkAckGetDateTime(){
		type = 8;
	}
	
	public byte data;
	public byte year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	
	/**
	 * The fields are read in wire order, so they must stay in this sequence.
	 */
	public void read(byte[] d){
		super.read(d);
		data = read_byte(d);
		year = read_byte(d);
		month = read_byte(d);
		day = read_byte(d);
		hour = read_byte(d);
		minute = read_byte(d);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 6;
	}
	
	public boolean valid(){
		if(super.valid() && type == 8) return true;
		return false;
	}
}

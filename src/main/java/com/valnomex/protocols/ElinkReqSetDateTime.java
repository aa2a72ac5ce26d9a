/*
 * Builds a type-12 request carrying year, month, day, hour and minute from a Calendar, one byte
 * each, eight bytes in all.
 */
package com.valnomex.protocols;

import java.util.Calendar;

public class ElinkReqSetDateTime extends ElinkMsgBase{
	public ElinkReqSetDateTime(Calendar c){
		type = 12;
		// The year is sent as an offset from 2000, so year 2000+n is written as n, and the cast
		// keeps only the low eight bits.
		year = (byte) (c.get(Calendar.YEAR) - 2000);
		// Calendar months start at 0, so adding 1 sends January as 1.
		month = (byte)(c.get(Calendar.MONTH) + 1);
		day = (byte)c.get(Calendar.DAY_OF_MONTH);
		hour = (byte)c.get(Calendar.HOUR_OF_DAY);
		minute = (byte)c.get(Calendar.MINUTE);
	}
	
	/**
	 * These defaults are always overwritten, because the only constructor runs after the field
	 * initializers.
	 */
	public byte year = 0;
	public byte month = 1;
	public byte day = 1;
	public byte hour = 0;
	public byte minute = 0;
	
	/**
	 * The write order must match the order in which ElinkAckSetDateTime reads the fields.
	 */
	public void write(byte[] d){
		super.write(d);
		write_byte(d, year);
		write_byte(d, month);
		write_byte(d, day);
		write_byte(d, hour);
		write_byte(d, minute);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 5;
	}
}

/*
 * Builds a type-13 request carrying a voltage as a two-byte big-endian short, five bytes in all.
 */
package com.valnomex.protocols;

public class ElinkReqSetVoltage extends ElinkMsgBase{
	public ElinkReqSetVoltage(int v){
		type = 13;
		// The cast keeps the low 16 bits of v and replaces the default of 230, which applies only
		// before this body runs.
		voltage = (short)v;
	}
	
	public short voltage = 230;
	
	public void write(byte[] d){
		super.write(d);
		write_short(d, voltage);
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 2;
	}
}

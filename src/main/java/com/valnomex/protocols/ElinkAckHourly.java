/*
 * Parses a type-3 reply made of a day byte and 24 three-byte float24 values, which are kept both
 * as decoded floats and as raw bytes.
 */
package com.valnomex.protocols;

public class ElinkAckHourly extends ElinkMsgBase{
	public ElinkAckHourly(){
		type = 3;
		// Both arrays are allocated once here and overwritten on each read.
		kwh = new float[24];
		orig_data = new byte[72];
	}
	
	public byte day;
	public float[] kwh;
	public byte[] orig_data;
	
	public void read(byte[] d){
		super.read(d);
		day = read_byte(d);
		for(int i = 0; i < 24; i++){
			kwh[i] = read_float(d);
		}
		//keep the original bytes of the hourly values
		System.arraycopy(d, super.bytes_of_this()+1, orig_data, 0, orig_data.length);
	}
	
	public int bytes_of_this(){
		// The payload is 1 day byte plus 72 value bytes, so the whole reply is 76 bytes.
		return super.bytes_of_this() + 73;
	}
	
	public boolean valid(){
		if(super.valid() && type == 3) return true;
		return false;
	}
}

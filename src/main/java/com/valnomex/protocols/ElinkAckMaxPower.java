/*
 * Parses a type-2 reply holding a month byte, a float24 power value, and the day, hour and minute,
 * which is 7 payload bytes.
 */
package com.valnomex.protocols;

public class ElinkAckMaxPower extends ElinkMsgBase{
	public ElinkAckMaxPower(){
		type = 2;
		// This array holds the three undecoded bytes of the power value.
		orig_data = new byte[3]; //float24 requires 3 bytes
	}
	
	public byte month;
	public float power;
	public byte day;
	public byte hour;
	public byte minute;
	
	public byte[] orig_data; //raw float24 bytes of the power value
	
	public void read(byte[] d){
		super.read(d);
		month = read_byte(d);
		
		power = read_float(d);
		
		day = read_byte(d);
		hour = read_byte(d);
		minute = read_byte(d);
		
		// The offset is the 3-byte header plus the month byte, so the copy takes the 3 power bytes
		// at indices 4 to 6.
		System.arraycopy(d, super.bytes_of_this()+1, orig_data, 0, orig_data.length);
		// Each read prints those raw bytes to standard output as signed decimals.
		System.out.print("java: max power from E2: ");
		for(int i = 0; i < orig_data.length; i++)
			System.out.print(orig_data[i] + ", ");
		System.out.println();
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 7;
	}
	
	public boolean valid(){
		if(super.valid() && type == 2) return true;
		return false;
	}
}

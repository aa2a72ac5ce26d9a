/*
 * Parses a type-1 reply whose data byte identifies the responder as one of two kinds. It is valid
 * only when that byte equals one of the two magic constants. Each read also logs the buffer length
 * and a hex dump.
 */
package com.valnomex.protocols;

public class ElinkAckProbe extends ElinkMsgBase{
	public ElinkAckProbe(){
		type = 1;
	}
	
	public byte data = 1;
	
	public void read(byte[] d){
		super.read(d);
		data = read_byte(d);
		// d.length is the length of the whole buffer, not the four bytes that were consumed.
		System.out.println("ProbeAck reads " + Integer.toString(d.length) + " bytes");
		System.out.println("ProbeAck dump: " + getHex(d));
	}
	
	public int bytes_of_this(){
		return super.bytes_of_this() + 1;
	}
	
	final static byte USB_MAGIC = (byte)0xa8;
	final static byte E2_MAGIC = (byte)0xa5;
	
	final static String hexes = "0123456789ABCDEF";
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so 0xA5 gives "A5". Masking
	 * before the shift keeps negative bytes in the range 0 to 15, and a null input returns null.
	 */
	public static String getHex( byte [] raw ) {
	    if ( raw == null ) {
	      return null;
	    }
	    final StringBuilder hex = new StringBuilder( 2 * raw.length );
	    for ( final byte b : raw ) {
	      hex.append(hexes.charAt((b & 0xF0) >> 4)).append(hexes.charAt((b & 0x0F)));
	    }
	    return hex.toString();
	  }
	
	public boolean is_e2(){
		if(data == E2_MAGIC)
			return true;
		else
			return false;
	}
	
	public boolean is_usb(){
		if(data == USB_MAGIC)
			return true;
		else
			return false;
	}
	
	/**
	 * A probe reply is accepted only with the magic header, type 1 and one of the two known data
	 * values.
	 */
	public boolean valid(){
		if(super.valid() && type == 1 && (is_e2() || is_usb()))
			return true;
		else
			return false;
	}
}

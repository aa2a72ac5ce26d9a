/*
 * Talks to one device over a serial port by sending a request and reading back a reply. The
 * constructor opens the port at 38400 baud with 8 data bits, 1 stop bit and no parity, then sends
 * a probe; if no valid reply comes back, it closes the port and throws. Each read_ or set_ method
 * builds a request message and an empty reply message and passes both to request. request writes
 * the request, polls until the reply's byte count is buffered, then fills and validates the reply.
 * Callers get null, -1 or NaN when no valid reply arrives.
 */
package com.valnomex.serial;

import com.valnomex.protocols.ElinkAckBatteryInfo;
import com.valnomex.protocols.ElinkAckCancel;
import com.valnomex.protocols.ElinkAckDevVer;
import com.valnomex.protocols.ElinkAckGetDateTime;
import com.valnomex.protocols.ElinkAckGetVoltage;
import com.valnomex.protocols.ElinkAckHourly;
import com.valnomex.protocols.ElinkAckInstantPower;
import com.valnomex.protocols.ElinkAckMaxPower;
import com.valnomex.protocols.ElinkAckProbe;
import com.valnomex.protocols.ElinkAckSetDateTime;
import com.valnomex.protocols.ElinkAckSetVoltage;
import com.valnomex.protocols.ElinkMsgBase;
import com.valnomex.protocols.ElinkReqBatteryInfo;
import com.valnomex.protocols.ElinkReqCancel;
import com.valnomex.protocols.ElinkReqDevVer;
import com.valnomex.protocols.ElinkReqGetDateTime;
import com.valnomex.protocols.ElinkReqGetVoltage;
import com.valnomex.protocols.ElinkReqHourly;
import com.valnomex.protocols.ElinkReqInstantPower;
import com.valnomex.protocols.ElinkReqMaxPower;
import com.valnomex.protocols.ElinkReqProbe;
import com.valnomex.protocols.ElinkReqSetDateTime;
import com.valnomex.protocols.ElinkReqSetVoltage;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TooManyListenersException;

public class ElinkSerial
     implements SerialPortEventListener
{
	private SerialPort serialPort = null;
	private InputStream input = null;
	private OutputStream output = null;
	/**
	 * Set only by probe(). It stays null until a probe succeeds, so is_e2 and is_usb_or_eco both
	 * return false before that or after a failed probe.
	 */
	private ElinkAckProbe probe_ack = null;

	public boolean is_e2()
	{
		if(probe_ack == null)
			return false;
		return probe_ack.is_e2();
	}

	public boolean is_usb_or_eco()
	{
		if(probe_ack == null)
			return false;
		return probe_ack.is_usb();
	}
	
	public ElinkSerial(CommPortIdentifier cp) throws
		IOException, 
		PortInUseException,
		TooManyListenersException,
		UnsupportedCommOperationException
	{
		if(cp.getPortType() != CommPortIdentifier.PORT_SERIAL)
			throw new IOException("Invalid port type");

		// Waits up to 5000 ms for another owner to release the port, otherwise throws
		// PortInUseException.
		serialPort = (SerialPort)
			cp.open(cp.getName(), 5000);

		input = serialPort.getInputStream();
		output = serialPort.getOutputStream();

		serialPort.addEventListener(this); 
		// The listener is registered but data-available events stay off; request collects replies
		// by polling input.available() instead.
		serialPort.notifyOnDataAvailable(false);		
		serialPort.setSerialPortParams(38400,
							  SerialPort.DATABITS_8,
							  SerialPort.STOPBITS_1,
							  SerialPort.PARITY_NONE);
		
		if(!probe()){
			// Releases the port before throwing, so a failed construction does not leave it open.
			serialPort.close();
			throw new IOException("Invalid PROBE ACK");
		}		
		
		
	}

	public ElinkAckInstantPower read_instant_power()
	{
		ElinkReqInstantPower req = new ElinkReqInstantPower();		
		ElinkAckInstantPower ack = (ElinkAckInstantPower)
			request(req, new ElinkAckInstantPower());

		if(ack == null || !ack.valid())
			return null;
		return ack;
	}
	
	public Calendar set_date_time(Calendar dt){
		Calendar c = Calendar.getInstance();
		ElinkReqSetDateTime req = new ElinkReqSetDateTime(dt);
		ElinkAckSetDateTime ack = (ElinkAckSetDateTime)
								request(req,new ElinkAckSetDateTime());
		if(ack == null || !ack.valid())
			return null;
		// Uses the same year and month offsets as read_datetime. Seconds and milliseconds keep the
		// values from Calendar.getInstance(), because set() only touches year through minute.
		c.set(ack.year+2000, ack.month-1, ack.day, ack.hour, ack.minute);
		return c;
	}
	
	public ElinkAckHourly read_hourly_kwh(int day){
		ElinkReqHourly req = new ElinkReqHourly(day);
		ElinkAckHourly ack = (ElinkAckHourly)
							request(req, new ElinkAckHourly());
		
		if(ack == null || !ack.valid())
			return null;
		
		return ack;
	}
	
	public void cancel(){
		ElinkReqCancel req = new ElinkReqCancel();
		// The reply is discarded, so a missing or invalid acknowledgement goes unnoticed.
		request(req, new ElinkAckCancel());
	}
	
	public int set_voltage(int voltage){
		ElinkReqSetVoltage req = new ElinkReqSetVoltage(voltage);
		ElinkAckSetVoltage ack = (ElinkAckSetVoltage)
								 request(req,new ElinkAckSetVoltage());
		if(ack == null || !ack.valid())
			return -1;
		
		return ack.voltage;
	}
	
	public int read_voltage(){
		ElinkReqGetVoltage req = new ElinkReqGetVoltage();
		ElinkAckGetVoltage ack = (ElinkAckGetVoltage)
								 request(req, new ElinkAckGetVoltage());
		if(ack == null || !ack.valid())
			return -1;
		
		return ack.voltage;
	}
	
	public int read_battery_info(){
		ElinkReqBatteryInfo bi = new ElinkReqBatteryInfo();
		ElinkAckBatteryInfo ba = (ElinkAckBatteryInfo)
								 request(bi, new ElinkAckBatteryInfo());
		if(ba == null || !ba.valid())
			return -1;
		
		return ba.data;
	}
	
	public float read_dev_ver(){
		ElinkReqDevVer ver = new ElinkReqDevVer();
		ElinkAckDevVer va = (ElinkAckDevVer)
							request(ver, new ElinkAckDevVer());
		// Callers must test the result with Float.isNaN, since NaN == NaN is false.
		if(va == null || !va.valid())
			return Float.NaN;
		
		return va.ver();
	}
	
	public ElinkAckMaxPower read_max_power(int month){
		ElinkReqMaxPower mp = new ElinkReqMaxPower(month);
		ElinkAckMaxPower mp_ack = (ElinkAckMaxPower)
								  request(mp, new ElinkAckMaxPower());		
		if(mp_ack == null || !mp_ack.valid())
			return null;
		return mp_ack;		
	}
	
	public Calendar read_datetime(){
		Calendar c = Calendar.getInstance();
		ElinkReqGetDateTime dt= new ElinkReqGetDateTime();
		ElinkAckGetDateTime da= (ElinkAckGetDateTime)
							    request(dt, new ElinkAckGetDateTime());
		if(da == null || !da.valid())
			return null;
		//The device reports the year as an offset from 2000 and months starting at 1
		c.set(da.year+2000, da.month-1, da.day, da.hour, da.minute);
		return c;	
	}
	
	public ElinkAckProbe read_probe(){
		ElinkReqProbe probe = new ElinkReqProbe();		
		// This local shadows the field, so read_probe leaves probe_ack, and with it is_e2 and
		// is_usb_or_eco, unchanged.
		ElinkAckProbe probe_ack =
					(ElinkAckProbe) request(probe, new ElinkAckProbe());
		if(probe_ack == null || !probe_ack.valid())
			return null;
		return probe_ack;
	}
	
	public boolean probe(){
		ElinkReqProbe probe = new ElinkReqProbe();
		// The field is overwritten on every call, so a failed re-probe resets both type checks to
		// false.
		probe_ack =
			(ElinkAckProbe) request(probe, new ElinkAckProbe());

		if(probe_ack != null && probe_ack.valid())
			return true;

		System.out.println("probe ack " +
				(probe_ack == null ? "null" : Byte.toString(probe_ack.data)));
		return false;
	}
	
	public void close(){
		if(serialPort != null){
			serialPort.close();
			// Nulling output makes later request calls return null at once; calling close twice
			// does nothing more.
			serialPort = null;
			input = null;
			output = null;
		}
	}
	
	public ElinkMsgBase request(ElinkMsgBase sent, ElinkMsgBase expected){
		if(output == null)
			return null;
		
		ElinkMsgBase recv = null;
		// Both buffer sizes come from bytes_of_this(). The request is serialized into exactly
		// send_size bytes, and the reply is read only once that many bytes are available.
		int expected_size = expected.bytes_of_this();
		int recv_size = 0;
		int send_size = sent.bytes_of_this();
	
		try{			
			byte [] send_data = new byte[send_size];
			
			sent.write(send_data);
			
			output.write(send_data);
			output.flush();

			// wait up to about 500 ms for the whole reply to arrive
			for(int i=0; i<50; ++i){
				recv_size = input.available();
				// Breaks as soon as enough bytes are buffered. For example, a reply that is
				// complete after 30 ms ends the loop on the fourth check (i = 3).
				if(recv_size >= expected_size)
					break;
				Thread.sleep(10);
			}
		}catch(IOException e){
			e.printStackTrace();
			return null;
		}catch(InterruptedException e){
			e.printStackTrace();
			return null;
		}


		// A short reply is left unread in the input stream, ahead of whatever the next request
		// receives.
		if(recv_size < expected_size)
			return null;

		byte [] data = new byte[expected_size];
		try{
			// Reads exactly expected_size bytes; any surplus stays buffered for the next call.
			input.read(data);
			expected.read(data);
			if(expected.valid())
				recv = expected;
			else
				return null;
		}catch(IOException e){
			// After a read error recv is still null, so the caller sees the same null as for a
			// timeout.
			e.printStackTrace();
		}
		return recv;
	}
	
	public String name(){
		if(serialPort != null)
			return serialPort.getName();
		else
			return "<null>";
	}

	/**
	 * Every event type is ignored. With data-available notifications turned off in the
	 * constructor, this listener does no work.
	 */
	public void serialEvent(SerialPortEvent evt){
		switch (evt.getEventType())
		{
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.RI:
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			break;
		case SerialPortEvent.DATA_AVAILABLE:

			break;
			}
			
	}
	
}

/*
 * Bridges a local TCP client and a serial-attached metering device. run starts an ElinkTcpServer
 * on the loopback address and a CommPortsEnum thread, whose port-list events drive reposition,
 * which opens the first usable serial port as the shared serial field. Each message from the TCP
 * client reaches receive, which dispatches on its first byte to a response_ method. That method
 * queries serial and sends back a big-endian reply whose first byte repeats the message code. A
 * failed send or a lost client calls exit, and respawn also makes run start a fresh server and
 * port watcher.
 */
package com.valnomex.transaction;

import com.valnomex.interfaces.IElinkSocketCallback;
import com.valnomex.protocols.ElinkAckHourly;
import com.valnomex.protocols.ElinkAckInstantPower;
import com.valnomex.protocols.ElinkAckMaxPower;
import com.valnomex.serial.CommPortsEnum;
import com.valnomex.serial.ElinkSerial;
import com.valnomex.socket.ElinkTcpServer;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TooManyListenersException;

public class ElinkTransaction implements IElinkSocketCallback, 
                                         Runnable,
                                         CommPortsEnum.PortsChangeEvent
{
	/* SOCKET messages */
	private static final int MSG_READ_DEV_VER = 0x0;
	/**
	 * Each code is the first byte of both a request and its reply; this one is only sent, as the
	 * linkage report, and receive has no case for it.
	 */
	private static final int MSG_SERIAL_LINKAGE = 0x1;
	private static final int MSG_READ_MAX_POWER = 0x02;
	private static final int MSG_READ_HOURLY = 0x03;
	private static final int MSG_CANCEL = 0x04;
	private static final int MSG_READ_DATE_TIME = 0x08;
	private static final int MSG_READ_VOLTAGE = 0x09;
	private static final int MSG_READ_BATTERY = 0x0A;
	private static final int MSG_READ_INSTANT_POWER = 0x0B;
	private static final int MSG_SET_DATE_TIME = 0x0C;
	private static final int MSG_SET_VOLTAGE = 0x0D;
	
  
  /**
   * serial is null while no device port is open; receive then answers every request, apart from
   * the exit marker, with only a linkage report.
   */
  private ElinkSerial serial = null;
  private ElinkTcpServer server = null;
  
  private static final int SERVER_PORT = 10338;
  private static final String SERVER_IP = "127.0.0.1";
  
  private CommPortsEnum cpe = null;
  
  /* Big-endian:
   * returns byte.[index+0] as the MSB (most significant byte) 
   */
  public static final int byteArrayToInt(byte[] b, int offset) 
  {
      // Example: bytes 00 00 01 02 at the offset give 258. offset+3 must lie inside the array or
      // the access throws.
      return (b[0+offset] & 0xFF) << 24 |
             (b[1+offset] & 0xFF) << 16 |
             (b[2+offset] & 0xFF) << 8  |
             (b[3+offset] & 0xFF) << 0 ;
  }
  
  public static final void intToByteArray(byte[] ba, int x, int offset)
  {
  	// A too-short array is left untouched, so the reply keeps zero bytes there instead of
  	// throwing.
  	if (ba.length < offset + 4)
  		return;
  	ba[0+offset] = (byte) ((x >> 24) & 0xFF);
  	ba[1+offset] = (byte) ((x >> 16) & 0xFF);
  	ba[2+offset] = (byte) ((x >> 8)  & 0xFF);
  	ba[3+offset] = (byte) ((x >> 0)  & 0xFF);
  }

  public static final void floatToByteArray(byte[] arr, float x, int offset)
  {
  	// Sends the IEEE 754 bit pattern, so the 4 bytes read back as a big-endian float; a NaN from a
  	// missing device reply goes out as a NaN pattern.
  	intToByteArray(arr, Float.floatToIntBits(x), offset);
  }
  
	@Override
	public final void receive(byte[] info, int length) 
	{
	  // A 4-byte message equal to this marker stops everything without setting respawning, so
	  // run's loop ends.
	  int deadbeef = 0xdeadbeef;
	  if (length == 4) {
	  	if (byteArrayToInt(info, 0) == deadbeef) {
	  		System.out.println("got exit signal from AIR, exiting..." + 
	  		                    Integer.toHexString(byteArrayToInt(info, 0)));
	  		exit();
	  		return;
	  	}
	  }

		// Checked after the exit marker, so a client can stop the program even with no device
		// attached.
		if (!is_serial_connected()) {
			report_serial_connection();
			return;
		}
		
		// A request whose length does not match its code is dropped with no reply. Example: a
		// max-power request must be exactly 2 bytes, the code and then the month, read unsigned so
		// 0xFF becomes 255, not -1.
		switch (info[0]) {
		case MSG_CANCEL:
			if (length != 1)
				break;
			response_cancel();
			break;
			
		case MSG_READ_DATE_TIME:
			if (length != 1)
				break;
			response_read_date_time();
			break;	
			
		case MSG_SET_DATE_TIME:
			if (length != 6)
				break;
			response_set_date_time(info);
			break;
			
		case MSG_READ_VOLTAGE:
			if (length != 1)
				break;
			response_read_voltage();
			break;
			
		case MSG_SET_VOLTAGE:
			if (length != 5)
				break;
			response_set_voltage(info);
			break;
			
		case MSG_READ_BATTERY:
			if (length != 1)
				break;
			response_read_battery();
			break;
			
		case MSG_READ_INSTANT_POWER:
			if (length != 1)
				break;
			response_instant_power();
			break;			
			
		case MSG_READ_DEV_VER:
			if (length != 1)
				break;
			
			// An IOException from reading the version leads to a respawn instead of a reply.
			try {
				response_dev_ver();
			} 
			catch (IOException e) {
				respawn();
			}
			break;
			
		case MSG_READ_MAX_POWER:
			if (length != 2)
				break;
			response_max_power((info[1] & 0xff));
			break;
			
	  case MSG_READ_HOURLY:
	  	if (length != 2)
	  		break;
	    response_hourly(info[1] & 0xff);
	    break;

	  default:
	  	break;
	  }
	}
		
	private void response_cancel() {
		serial.cancel();
	  // The reply is the code plus a zero byte, sent after the device is told to cancel.
	  byte[] data = new byte[2];
	  data[0] = MSG_CANCEL;
	  data[1] = 0;
	  socket_send(data);		
	}

	
	private void response_set_voltage(byte[] info) {
		// Bytes 1 to 4 hold a big-endian int; the reply carries the value set_voltage returns, not
		// the one received.
		int voltage = byteArrayToInt(info, 1);
		voltage = serial.set_voltage(voltage);
		byte[] data = new byte[5];
		data[0] = MSG_SET_VOLTAGE;
		intToByteArray(data, voltage, 1);
		socket_send(data);
	}

	
	private void response_set_date_time(byte[] info) {
		Calendar c = Calendar.getInstance();
		// The year arrives as an offset from 2000 and the month 1-based; Calendar months start at
		// 0, so month byte 3 becomes index 2. Seconds keep their current value, since this set()
		// has no seconds argument.
		c.set((info[1]&0xff)+2000, (info[2]&0xff)-1, info[3]&0xff, info[4]&0xff, info[5]&0xff);
		c = serial.set_date_time(c);
		System.out.println(String.valueOf(c));
		
		// If the device returns null, the reply carries zeros in bytes 1 to 5.
		byte[] data = new byte[6];
		if (c != null) {
			data[1] = (byte) (c.get(Calendar.YEAR)-2000);
			data[2] = (byte) (c.get(Calendar.MONTH)+1);
			data[3] = (byte) (c.get(Calendar.DAY_OF_MONTH));
			data[4] = (byte) (c.get(Calendar.HOUR_OF_DAY));
			data[5] = (byte) (c.get(Calendar.MINUTE));
		}
		data[0] = MSG_SET_DATE_TIME;
		socket_send(data);		
	}

	
	private void response_read_battery() {
		int battery = serial.read_battery_info();
		// 5-byte reply: the code, then the battery value as a big-endian int.
		byte[] data = new byte[5];
		data[0] = MSG_READ_BATTERY;
		intToByteArray(data, battery, 1);
		socket_send(data);
	}

	
	private void response_read_voltage() {
		int voltage = serial.read_voltage();
		byte[] data = new byte[5];
		data[0] = MSG_READ_VOLTAGE;
		intToByteArray(data, voltage, 1);
		socket_send(data);
	}

	
	private void response_read_date_time() {
		Calendar c = serial.read_datetime();
		
		// Same 6-byte layout as the set reply, with zeros when the device gives no time.
		byte[] data = new byte[6];
		if (c != null) {
			data[1] = (byte) (c.get(Calendar.YEAR)-2000);
			data[2] = (byte) (c.get(Calendar.MONTH)+1);
			data[3] = (byte) (c.get(Calendar.DAY_OF_MONTH));
			data[4] = (byte) (c.get(Calendar.HOUR_OF_DAY));
			data[5] = (byte) (c.get(Calendar.MINUTE));
		}
		data[0] = MSG_READ_DATE_TIME;
		socket_send(data);
	}

	
	private void response_max_power(int month) {
		ElinkAckMaxPower ack = serial.read_max_power(month);
		// NaN and zero day, hour and minute are sent when the device gives no reply.
		float power = Float.NaN;
		int day = 0, hour = 0, minute = 0;
		if (ack != null) {
			power = ack.power;
			day = ack.day;
			hour = ack.hour;
			minute = ack.minute;
		}
		
		// Layout: code, float power at bytes 1-4, day, hour and minute at 5-7, then the raw device
		// bytes from 8, room for 6 in this 14-byte buffer.
		byte[] data = new byte[14];
		data[0] = MSG_READ_MAX_POWER;
		floatToByteArray(data, power, 1);
		data[5] = (byte) day;
		data[6] = (byte) hour;
		data[7] = (byte) minute;
		if (ack != null && ack.orig_data != null)
			System.arraycopy(ack.orig_data, 0, data, 8, ack.orig_data.length);
		socket_send(data);
	}

	
	private void response_dev_ver() throws IOException {
		float ver = serial.read_dev_ver();
	  byte[] data = new byte[5];
	  data[0] = MSG_READ_DEV_VER;
	  floatToByteArray(data, ver, 1);
	  socket_send(data);		
	}
	
	
	private void response_hourly(int day) {
		ElinkAckHourly ack = serial.read_hourly_kwh(day);
		// With no hourly data from the device, no reply at all is sent.
		if (ack == null) {
			return;
		}
		// The 24 hourly floats fill bytes 1 to 96; the raw device bytes start at 97.
		byte[] data = new byte[169];  // 1 + 24 * 4 + 72
		data[0] = MSG_READ_HOURLY;	
	  for (int i = 0; i < 24; ++i) {
	  	floatToByteArray(data, ack.kwh[i], 1 + i * 4);
	  }
	  System.arraycopy(ack.orig_data, 0, data, (1 + 24 * 4), ack.orig_data.length);
	  socket_send(data);
	}
	
	// reads instant power
	private void response_instant_power() {
		ElinkAckInstantPower ack = serial.read_instant_power();
		float power = Float.NaN;
		byte interval = 0;
		if (ack != null) {
			power = ack.instant_power;
			interval = ack.interval;
		}

		byte[] data = new byte[6];  // 1 + 4 + 1
		data[0] = MSG_READ_INSTANT_POWER;
		floatToByteArray(data, power, 1);
		// The interval byte is sent as-is, 0 when the device gave no reply.
		data[5] = interval;
		socket_send(data);
	}
	
	
	public void socket_send(byte[] data) {
		// Replies made while no client is connected are lost, not queued.
		if (!server.isconnected())     // just skip it
			return;
		try {
			server.response(data, 0, data.length);  // possibly exception here
		} 
		catch (IOException e) {
			System.out.println("@trans::socket_send()"); 
			e.printStackTrace();
    	// A write failure restarts the server and the port watcher through respawn.
    	respawn();
		}
	}
	
	
	public void exit() {
		if (serial != null)  // might be NULL
			serial.close();
		serial = null;
		// Closing the client, then the listening socket, makes the TCP thread's read or accept
		// fail, so that thread ends and run's join on it returns; cpe.exit is then asked to stop
		// the port watcher.
		server.close();
		server.shut();
		cpe.exit();
	}
	
	public void send(String s) {
		byte[] info = s.getBytes();
		send(info, info.length);
	}

	/**
	 * Unlike socket_send this writes even with no client; response then drops the data because no
	 * stream is open.
	 */
	public void send(byte[] data, int length) {
		if (server == null)
			return ;
	  System.out.println("Sending bytes in JAVA: " + length);
		try {
			server.response(data, 0, length);
		} catch (IOException e) {
			System.out.println("@trans::send()");
			e.printStackTrace();
    	respawn();
		}
	}

	// try to respawn (one level only)
	private boolean respawning = false;
	private void respawn() {
		System.out.println("respawning...");
		// run reads this flag after both threads end to decide whether to start another round.
		respawning = true;
		// exit() closes the serial port: the next round's first port list must reopen it
		ports = null;
		exit();   // this will break the previous run() blocking
	}


	@Override
	public void run() 
	{
	  // runs again as long as a respawn was requested
	  while (true) {
		  // Each round builds a new server and port watcher on the same address and port,
		  // replacing the references to the previous ones.
		  server = new ElinkTcpServer(SERVER_IP, SERVER_PORT, this);
		  Thread th_tcp = new Thread(server);
		  
		  cpe = new CommPortsEnum();
		  cpe.addListener(this);
		  Thread th_serial = new Thread(cpe);
	
		  th_tcp.start();
		  th_serial.start();
	
		  try {
		    // Blocks until exit or a lost client has stopped both threads.
		    th_tcp.join();
		    th_serial.join();
		  }
		  catch (Exception e) {
		  	System.out.println("@trans::run()");
		    e.printStackTrace();
		  }
		  System.out.println("main: finished once");
		  if (!respawning) {
		  	System.out.println("main: really finished...exiting");
		  	return;
		  }
	  	// Cleared before the next round, so a later exit without respawn ends the program.
	  	respawning = false;
	  	System.out.println("main: requested for respawning...");
	  }
	}
	
	private String[] ports = null;
	
  @Override
	public void OnPortsChanged(HashSet<CommPortIdentifier> list) {
		Iterator<CommPortIdentifier> i = list.iterator();
		// Names follow the HashSet's iteration order, so the check below is positional. The first
		// event (ports null) or a changed count always reopens the port; with equal counts the
		// first differing name does. Example: the same two names in the same order leave the open
		// port untouched.
		String[] new_ports = new String[list.size()];
		
		int count = 0;
		while (i.hasNext()) {
			String port_name = i.next().getName();
			new_ports[count++] = port_name;
		}
		
		// rebuild existing port if different
		if (ports != null && new_ports.length == ports.length) {
			for (int j = 0; j < ports.length; j++) {
				if (!ports[j].equals(new_ports[j])) {
					reposition();
					break;
				}
			}
		}
		else {
			// set up new serial port
			reposition();
		}
		
		// Remembered so the next event can be compared with this one; respawn clears it to force a
		// reopen.
		ports = new_ports;
    // The linkage status is sent after every port event, whether or not the port was reopened.
    report_serial_connection();
	}		
	
	
	private void reposition() {
		System.out.println("ports changed");
		
		// close serial if port is open
		if (serial != null) {
			System.out.print("closing existing port " + serial.name() + ", ");
			serial.close();
		}
		// From here until a port opens, receive treats the device as disconnected.
		serial = null;
		
  	CommPortIdentifier port;
  	final int RETRY_COUNT = 10;
		String pname = "";
  	Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();

  	ArrayList<CommPortIdentifier> port_list = new ArrayList<CommPortIdentifier>();
  	
    while (true) {
    	port = portList.nextElement();
  		if (port == null)
  			break;
  		
  		System.out.println("found port " + port.getName() + " type=" + Integer.toString(port.getPortType()));
  		// Only serial-type ports become candidates.
  		if (port.getPortType() != CommPortIdentifier.PORT_SERIAL)
  			continue;
  		
  		port_list.add(port);
    }

		System.out.println("found " +Integer.toString(port_list.size()) + " ports");
		for (int i = 0; i < port_list.size(); i++) {
			System.out.println("  " + Integer.toString(i + 1) + ". " + port_list.get(i).getName());
		}
  	
		// Up to 10 rounds over the candidate list; each round stops at the first port that opens,
		// and an empty list ends the search at once.
		for (int i = 0; i < RETRY_COUNT; i++) {
			if (port_list.isEmpty())
				break;
			
			port = null;
			for (int j = 0; j < port_list.size() && serial == null; j++) {
				port = port_list.get(j);
	  		pname = port.getName();
	  		
	  		System.out.println("found and try port " + pname + ", type=" + port.getPortType());
	  		// Only names containing one of these substrings are tried; any other name is skipped
	  		// in every round.
	  		if (-1 == pname.indexOf("COM") && 
	  		    -1 == pname.indexOf("cu.SLAB") && 
	  		    -1 == pname.indexOf("cu.usbserial") &&
	  		    -1 == pname.indexOf("ttyUSB")) {
	  			System.out.println("port " + pname + " doesn't seem to be a valid unit, " + "skipping...");
	  			continue;
	  		}
			
			  System.out.println("trying open port " + port.getName() + " " + Integer.toString(i+1) + "/" + Integer.toString(RETRY_COUNT));
			  try {
			  	// Each attempt waits 2 seconds first, so ten rounds over a single failing port
			  	// take at least 20 seconds.
			  	Thread.sleep(2000);
			  	// Opening the port here doubles as the probe: an IOException is reported as an
			  	// invalid probe reply, and every failure leaves serial null and moves on to the
			  	// next candidate.
			  	serial = new ElinkSerial(port);
			  	break;
				}
				catch (IOException e) {
					System.out.println("Invalid ProbeACK from " + pname);
					serial = null;
				} 
				catch (PortInUseException e) {
				  System.out.println("Cannot open port " + pname + " " + e.getMessage() + ", " + "Port has been occupied?");
				  serial = null;
				}
				catch (TooManyListenersException e) {
					System.out.println(e.getMessage());
					serial = null;
				} 
				catch (UnsupportedCommOperationException e) {
					System.out.println(e.getMessage());
					serial = null;
				} 
				catch (Exception e) {
					System.out.println(e.getMessage());
					serial = null;
				}
			}
			
			if (serial != null) {
				System.out.println("port " + serial.name() + " successfully opened");
  			break;
			}
			else
				System.out.println("no valid port found.");
    }
	}	

	private static String get_current_directory()
	{
		// Location of the running code, such as a jar's path; everything after the last slash is
		// dropped to give its folder, still URL-encoded, hence the decode below.
		final String jarfile = ElinkTransaction.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		final int last_slash = jarfile.lastIndexOf('/');
		return jarfile.substring(0, last_slash);
	}
	
	private static PrintStream ps = null;
	private static boolean redirect_output() {
		FileOutputStream fs = null;
		try {
			final String curdir = get_current_directory();
			System.out.println("parent path: " + curdir);
			
			String decode = "";
			try {
				// UTF-8 is platform independent
				decode = URLDecoder.decode(curdir, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				System.out.println("error decoding the parent folder name, exiting...");
				System.exit(-1);         // exit
			}

			System.out.println("log file: " + decode + "/log.txt");
			File f = new File(decode, "log.txt");
			// Appends, so each run adds to the same log; from here on both stdout and stderr go
			// there, from every thread.
			fs = new FileOutputStream(f, true);    // append
			ps = new PrintStream(fs);
			System.setOut(ps);
			System.setErr(ps);
			
	    // A timestamp and a separator mark the start of each run in the log.
	    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	    Date date = new Date();
	    System.out.println();
	    System.out.println(date_format.format(date));
	    System.out.println("----------------------------------------");
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private static void close_output() {
		ps.close();
	}
	
	public static void main(String[] args)
	{
		// If the log cannot be opened, the program stops before starting any thread.
		if (!redirect_output()) {
			System.out.println("Redirect output error.");
			return;
		}
		
		ElinkTransaction trans = new ElinkTransaction();
		Thread th = new Thread(trans);
		th.start();
		
		try {
			// Waits for run to return, which happens only after an exit without a respawn.
			th.join();
			close_output();
		}
		catch (Exception e) {
			System.out.println("@trans::main()");
			e.printStackTrace();
		}
	}

	
  public boolean is_serial_connected() {
  	if (serial != null)
  		return true;
  	return false;
  }
	
	public void report_serial_connection() {
	  byte[] data = new byte[2];
	  data[0] = MSG_SERIAL_LINKAGE;
	  // Bit 0 is set when a port is open, bit 2 for an E2 device and bit 1 for a USB dongle or
	  // ecoTouch; an open E2 port therefore reports 0x05.
	  data[1] = (byte) (is_serial_connected() ? 1 : 0);
	  if (serial != null) {
	  	System.out.print("finding device... ");
		  if (serial.is_e2()) {
		  	data[1] |= 0x4;
		  	System.out.println("E2.");
		  }
		  else if (serial.is_usb_or_eco()) {
		  	data[1] |= 2;
		  	System.out.println("USB dongle or ecoTouch.");
		  }
		  else
		  	System.out.println("no device found");
	  }

	  System.out.println("reporting device info to eLink...");
	  // socket_send drops this when no client is connected, so connect sends the report again to
	  // each new client.
	  socket_send(data);
	}

	@Override
	public void connect() {
		report_serial_connection();
	}  
	
	@Override
	public void disconnect() {
		// A client that closes its end stops the program, unless a respawn was requested.
		exit();
	}
}

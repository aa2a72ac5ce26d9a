/*
 * Runs a TCP listener bound to the given address and port on its own thread, serving one client at
 * a time. The run loop accepts a connection, reads up to 1024 bytes per read and passes each chunk
 * to the callback's receive; connect and disconnect tell the callback when a client arrives or
 * sends end-of-stream. Other code writes replies through response, which uses the stream of the
 * connection currently accepted. close drops that connection, and shut closes the listening
 * socket, which makes a blocked accept fail so that run returns.
 */
package com.valnomex.socket;

import com.valnomex.interfaces.IElinkSocketCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class ElinkTcpServer extends Thread 
{
	public ElinkTcpServer(String ip, int port, IElinkSocketCallback cb) {
		callback = cb;
		this.port = port;
    try {
    	// A backlog of 0 lets ServerSocket pick its default. A bind failure is a SocketException
    	// and ends the whole process; any other IO error leaves socket null.
    	socket = new ServerSocket(this.port, 0, InetAddress.getByName(ip));
    }
    catch (SocketException e) {
    	System.out.println("@tcp::ctor() socketexception");
    	e.printStackTrace();
    	System.err.println("error binding socket server, program already running? exiting...");
    	System.exit(-1);
    }
    catch (IOException e) {
    	System.out.println("@tcp::ctor() ioexception");
    	e.printStackTrace();
    }
	}
	
	// return true if ok
	private boolean listen() {
		try {
    	System.out.println("tcp server: listening...");
    	// Clearing these first means isconnected and response see no connection while accept is
    	// waiting.
    	conn = null;
    	os = null;
    	is = null;
    	conn = socket.accept();  // this is blocking
    	System.out.println("tcp server: connected to " + conn.toString());
    	os = conn.getOutputStream();
    	is = conn.getInputStream();
    	if (callback != null)
    		callback.connect();
    	return true;
		}
		catch (IOException e) {
			System.out.println("@tcp::listen()");
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean isconnected() {
		if (conn != null)
			return true;
		return false;
	}
		
	public void run() {
		byte[] data = new byte[1024];
		
		try {
			while (!exiting) {
				if (!listen()) {
					return;
				}
				if (exiting) {
					return;
				}
				
				while (conn != null && conn.isConnected()) {
	      	try {
	      		int read = is.read(data);
	      		// End-of-stream ends this thread instead of looping back to accept; the disconnect
	      		// callback runs first.
	      		if (read == -1) {
	        		System.out.println("tcp server: client disconnect");
	        		System.out.println("lost client connection, trying to exit...");
				      if (callback != null)
				      	callback.disconnect();
	        		return ;
	      		}
	      		if (read != 0 && callback != null)
	      			callback.receive(data, read);
	      	}
	        catch (SocketException e) {
	        	System.out.println("@tcp::run() socketexception");
	        	e.printStackTrace();
	        	// The client is gone (a reset, say): drop its connection and accept the next one.
	        	close();
	        	break;
	        }
	        catch (IOException e) {
	        	System.out.println("@tcp::run() ioexception");
	        	e.printStackTrace();
	        }
	        // After any other IO error the connection is kept and the read is retried after this
	        // pause.
	        sleep(100);
				}
				sleep(100);
			}
		} catch (InterruptedException e) {
			System.out.println("@tcp::interrupted()");
			e.printStackTrace();
		}
	}
	
	public void response(byte[] data, int offset, int length) throws IOException {
		// Before the first client connects, or after close, replies are dropped without an error.
		if (os == null)
			return ;
		os.write(data, offset, length);
		os.flush();
	}
	
	public void shut() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			  System.out.println("tcp server exception: " + e.getMessage());
			}
		}
	}
	
	public void close() {
		if (conn != null)
			try {
				// The fields are reset only when both calls succeed; on an exception they still
				// refer to the old connection.
				conn.shutdownOutput();
				conn.close();
				conn = null;
				is = null;
				os = null;
			} catch (IOException e) {
				System.out.println("@tcp::close()");
				e.printStackTrace();
			}
	}
	
	
	private int port = 10338;
	private ServerSocket socket = null;
	private Socket		conn = null;	
	byte[] 	buffer = new byte[1024];
	volatile boolean exiting = false;
	
	IElinkSocketCallback	callback = null;
	InputStream				is;					/* User input */
	OutputStream			os;					/* User printout */
}

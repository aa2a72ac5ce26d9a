/*
 * Polls the serial ports every 100 ms on the thread that runs it, and calls each registered
 * listener with the current port set whenever a poll finds a change. Adding and removing listeners
 * is synchronized, but the loop reads the Vector without that lock. exit() sets a volatile flag,
 * so the loop stops once its current sleep ends.
 */
package com.valnomex.serial;

import gnu.io.CommPortIdentifier;

import java.util.HashSet;
import java.util.Vector;

public class CommPortsEnum implements Runnable
{
	HashSet<CommPortIdentifier> oldList = null;

	/**
	 * Check the ports has been changed or not.
	 */
	private boolean isPortsChanged(){
		boolean result = false;
		HashSet<CommPortIdentifier> list
				= CommPortsUtils.getAvailableSerialPorts();
		
		// The first poll always counts as a change; later polls count as a change only when the
		// number of ports differs.
		if(oldList == null){
			result = true;
		} else{
			if(oldList.size() != list.size())
				result = true;
		}
		
		if(result)
			oldList = list;
		
		return result;
	}
	
	public interface PortsChangeEvent{
		void OnPortsChanged(HashSet<CommPortIdentifier> ports);
	}
	
	private volatile boolean exiting = false;
	private Vector<PortsChangeEvent> listeners = new Vector<PortsChangeEvent>();	
	
	public synchronized void addListener(PortsChangeEvent el){
		if(!listeners.contains(el))
			listeners.addElement(el);
	}

	public synchronized void removeListener(PortsChangeEvent el){
		listeners.removeElement(el);
	}
	
	@Override
	public void run()
	{
		System.out.println("port monitor started.");
		while(!exiting)
		{
			if (isPortsChanged()) {
				for (int i = 0; i < listeners.size(); i++) {
					PortsChangeEvent el = listeners.elementAt(i);
					el.OnPortsChanged(oldList);
				}
			}
			
			try{
				Thread.sleep(100);
			} catch(InterruptedException e){
				e.printStackTrace();
			}				
		}
	}
	
	public void exit(){
		exiting = true;
	}
}

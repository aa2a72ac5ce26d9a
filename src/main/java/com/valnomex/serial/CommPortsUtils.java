/*
 * Collects every port that gnu.io enumerates with a serial port type into a new HashSet on each
 * call, so callers can keep or compare the result.
 */
package com.valnomex.serial;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;
import java.util.HashSet;

public class CommPortsUtils
{

	/**
	 * Get available serial ports in system.
	 * @return implemented by HashSet<CommPortIdentifier>
	 */
	static public HashSet<CommPortIdentifier> getAvailableSerialPorts()
	{
		HashSet<CommPortIdentifier> h
								= new HashSet<CommPortIdentifier>();
		Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
		while (thePorts.hasMoreElements()) {
			CommPortIdentifier com = (CommPortIdentifier)thePorts.nextElement();
			// Only PORT_SERIAL has a case, so any other port type is skipped.
			switch (com.getPortType()) {
			case CommPortIdentifier.PORT_SERIAL:
				try {
					h.add(com);
				} catch (Exception e) {
					System.err.println("Failed to open port " +  com.getName());
					e.printStackTrace();
				}
			}
		}
		return h;
	}
}

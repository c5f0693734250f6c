/*
 * Feeds a set of addresses into a process's standard input on a separate thread, as one
 * space-separated line ended by CRLF. Closing the writer at the end of run flushes the buffer and
 * closes the underlying stream.
 */
package com.valtarex.taf.plugin.discovery.service.nmap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessOutputWriter extends Thread implements Runnable{

	private Set<String> ipAddresses;
	private OutputStream outputStream;
	private final static Logger LOGGER = LoggerFactory.getLogger(ProcessOutputWriter.class);
	
	public ProcessOutputWriter(Set<String> ipAddresses, OutputStream outputStream) {
		this.ipAddresses = ipAddresses;
		this.outputStream = outputStream;
	}
	
	public void run() {
	    try(BufferedWriter bw = createBufferedWriter()) {
	    	// The order follows the set's iteration order, and a trailing space stays after the
	    	// last address, so {a, b} gives "a b \r\n".
	    	for (String address : this.ipAddresses) {
	    		bw.write(address);
	    		bw.write(" "); //Space separate the IP addresses.
	    	}
	    	bw.write("\r\n"); //Equivalent to ENTER to give nmap request.
		} catch(IOException ioe) {
			LOGGER.error("Problem writing process stdin", ioe);
		}
	}
	
	BufferedWriter createBufferedWriter() {
		final int BUFFER_SIZE = 100;
		return new BufferedWriter(new OutputStreamWriter(this.outputStream), BUFFER_SIZE); //Buffer size is in characters.
	}
}

/*
 * Drains an input stream on its own thread, appending each line to a buffer with the line
 * terminators dropped, so multi-line text becomes one string. Callers start the thread and should
 * wait for run to finish before calling getResult or generateInputStream. Both of those read the
 * shared buffer as it stands at that moment.
 */
package com.valtarex.taf.plugin.discovery.service.nmap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessInputReader extends Thread implements Runnable {

	private StringBuilder output;
	private InputStream inputStream;
	private final static Logger LOGGER = LoggerFactory.getLogger(ProcessOutputWriter.class);
	
	public ProcessInputReader(InputStream inputStream) {
		this.inputStream = inputStream;
		this.output = new StringBuilder();
	}
	
	public void run() {
	    try(BufferedReader reader = createBufferedReader()) {
	      String line;
	      while((line = reader.readLine()) != null) {
	        // No separator is added between lines, so the lines "a" and "b" yield "ab".
	        output.append(line);
	      }
	
		} catch(IOException ioe) {
			LOGGER.error("Problem writing process stdin", ioe);
		}
	}
	
	public String getResult() {
		return output.toString();
	}
	
	public InputStream generateInputStream() {
		String result = this.output.toString();
		LOGGER.debug("Generating input stream for xml output: {}", result);
		return new ByteArrayInputStream(result.getBytes());
	}
	
	BufferedReader createBufferedReader() {
		return new BufferedReader(new InputStreamReader(this.inputStream));
	}
}

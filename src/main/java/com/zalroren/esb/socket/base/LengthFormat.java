package com.zalroren.esb.socket.base;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This interface describes how the length of a message is read from
 * and written to a stream.
 * 
 */
public interface LengthFormat {
	/**
	 * Read the length of the message at the start of the byte stream.
	 * @param stream The InputStream from which the length is to be read.
	 * @return The length of the current message.
	 */
	int readLength(InputStream stream) throws IOException, PayloadException;
	
	/**
	 * Write the length of the message to the outputstream
	 * @param out The DataOutputStream on which the length is to be written
	 * @param length The length to be written
	 */
	void writeLength(DataOutputStream out, int length) throws IOException;
	
	/**
	 * Return the size of the length elements in the protocol
	 */
	int getLengthSize();

}

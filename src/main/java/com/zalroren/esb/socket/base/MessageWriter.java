package com.zalroren.esb.socket.base;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This helper class writes messages to an output stream, optionally
 * preceded by the message length.
 * 
 */
public class MessageWriter {
	DataOutputStream out;
	public MessageWriter(OutputStream out) {
		super();
		this.out = new DataOutputStream(new BufferedOutputStream(out));
	}

	public void close() throws IOException {
		out.close();
	}

	public void writeBytes(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}
	
	public void writePartial(byte[] bytes, int length) throws IOException {
		out.write(bytes, 0, length);
		out.flush();
	}
	
	public void writeFrame(byte[] data, int datalength, LengthFormat format, boolean lengthAddedToMessageLength) throws IOException {
		// Write the message length, adding the size of the length element itself
		// when requested.
		if (lengthAddedToMessageLength)
			format.writeLength(out, datalength + format.getLengthSize());
		else
			format.writeLength(out, datalength);
		out.write(data, 0, datalength);
		out.flush();
	}

}

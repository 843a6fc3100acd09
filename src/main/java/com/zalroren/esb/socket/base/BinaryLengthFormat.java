/*
 * Frames messages with a binary length prefix whose byte width comes from configuration;
 * readLength consumes that many bytes and decodes them, while writeLength emits a four-byte int.
 */
package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** This LengthFormat implementation reads and writes the length
 * of the payload as a binary int.
 * 
 */
public class BinaryLengthFormat implements LengthFormat {
	private static int DEFAULT_LENGTH_SIZE = 4;
	
	private int lengthSize;
	
	public BinaryLengthFormat(String configKey) {
		// Defaults to 4 bytes when the key has no setting.
		lengthSize = ResSystem.getConfig().getIntegerProperty(configKey, "MessageLengthSize", DEFAULT_LENGTH_SIZE);
	}
	
	public int getLengthSize() {
		return lengthSize;
	}

	public int readLength(InputStream in) throws IOException, PayloadException {
		byte[] lengthElements = new byte[getLengthSize()];
		int lengthBytesRead = 0;
		for (int i=0; i < getLengthSize(); i++) {
			// Reads one byte per call so a partial read leaves no gap; end of stream fails the
			// message.
			if (in.read(lengthElements, lengthBytesRead++, 1) == -1)
				throw new PayloadException("Invalid message length: " + String.valueOf(lengthBytesRead));
		}
		// Decodes big-endian, so bytes 00 00 01 00 give 256.
		return new DataInputStream(new ByteArrayInputStream(lengthElements)).readInt();
	}

	public void writeLength(DataOutputStream out, int length) throws IOException {
		// Always four bytes, whatever lengthSize is.
		out.writeInt(length);
	}
}

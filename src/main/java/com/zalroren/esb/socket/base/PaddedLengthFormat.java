package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.StringFunctions;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This LengthFormat implementation reads and writes length elements
 * using the character representation of a padded String holding the
 * length of the payload. For example, for a four byte length,
 * the length 1234 would appear as the bytes representing the four characters:
 * 1234, the length 25 would appear as the bytes representing the four characters
 * 0025. The length size is read from the configuration. 
 *
 */
public class PaddedLengthFormat implements LengthFormat {
	private static int DEFAULT_LENGTH_SIZE = 4;
	
	private int lengthSize;
	
	public PaddedLengthFormat(String configKey) {
		lengthSize = ResSystem.getConfig().getIntegerProperty(configKey, "MessageLengthSize", DEFAULT_LENGTH_SIZE);
	}
	
	public int getLengthSize() {
		return lengthSize;
	}

	public int readLength(InputStream in) throws IOException, PayloadException {
		byte[] lengthElements = new byte[getLengthSize()];
		int lengthBytesRead = 0;
		for (int i=0; i < getLengthSize(); i++) {
			if (in.read(lengthElements, lengthBytesRead++, 1) == -1)
				throw new PayloadException("Invalid message length: " + String.valueOf(lengthBytesRead));
		}
		return Integer.parseInt(new String(lengthElements).trim());
	}

	public void writeLength(DataOutputStream out, int length) throws IOException {
		out.writeBytes(StringFunctions.padLeft(String.valueOf(length), '0', getLengthSize()));
	}
}

/*
 * Holds a fixed-width text form of a connection header: formatHeader lays the fields out as
 * characters, writeBytesOn puts that text into a byte buffer, and readHeader hands the incoming
 * stream to readFields, which reads the same fields back in the same order and widths.
 */
package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.message.common.TransactionParsingException;
import com.zalroren.base.util.StringFunctions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fixed-width text header of a socket connection message.
 */

public class ConnectionHeader extends BinaryConnectionHeader {

	/**
	 * 85 = 11 (version) + 1 + 1 (flags) + 11 (return code) + 50 (uri) + 11 (message id), the
	 * widths readFields consumes.
	 */
	private static final int CHARACTER_HEADER_LENGTH = 85;
	private static final int TEXT_FIELD_LENGTH = 50;

	/**
	 * ConnectionHeader constructor comment.
	 */
	
	public ConnectionHeader() {
		super();
	}
	/**
	 * ConnectionHeader constructor comment.
	 * @param in java.io.InputStream
	 */
	
	public ConnectionHeader(InputStream in) throws TransactionParsingException {
		super(in);
	}
	
	/**
	 * @return java.lang.String
	 */
	public String formatHeader() {

		StringBuffer buf = new StringBuffer();
		buf.append(StringFunctions.padLeft(String.valueOf(getVersion()), ' ', 11));
		// Flags are written as the digit characters '1' or '0'; readFields tests for byte 49, the
		// code of '1'.
		buf.append(isCloseConnectionAfterRequest() ? 1 : 0);
		buf.append(isSynchronous() ? 1 : 0);
		buf.append(StringFunctions.padLeft(String.valueOf(getReturnCode()), ' ', 11));
		buf.append(getUri());
		buf.append(StringFunctions.padLeft(String.valueOf(getMessageID()), ' ', 11));
		return buf.toString();
	}
	/**
	 * @return int
	 */
	@Override
	public int length() {
		return CHARACTER_HEADER_LENGTH;
	}
	@Override
	protected void readHeader(DataInputStream din) throws IOException, TransactionParsingException {
		readFields(din);
	}
	/**
	 * reads the header fields from the input stream.
	 * @param in java.io.InputStream
	 */
	
	protected void readFields(InputStream in) throws IOException, TransactionParsingException {
		DataInputStream dis = new DataInputStream(in);
		
		if (dis.available() < 55) {
			throw new TransactionParsingException("Not enough bytes received for header");
		}
		byte[] dataSource = new byte[11];

		//version
		
		dis.read(dataSource);

		// trim drops the padding before parsing; a blank or non-numeric field makes parseInt throw
		// NumberFormatException out of readFields.
		setVersion(Integer.parseInt(new String(dataSource).trim()));

		setCloseConnectionAfterRequest(dis.readByte() == 49);
		setSynchronous(dis.readByte() == 49);

		//return code

		dis.read(dataSource);

		setReturnCode(Integer.parseInt(new String(dataSource).trim()));

		byte[] uriSource = new byte[TEXT_FIELD_LENGTH];
		dis.read(uriSource);
		// The uri is not trimmed, so any padding in the 50 bytes stays in the value.
		setUri(new String(uriSource));

		dis.read(dataSource);

		setMessageID(Integer.parseInt(new String(dataSource).trim()));
	}
	/**
	 * Writes the formatted header to the buffer.
	 * @param dispatchbuffer java.io.ByteArrayOutputStream
	 */
	@Override
	public void writeBytesOn(ByteArrayOutputStream dispatchbuffer) {

		DataOutputStream cd = new DataOutputStream(dispatchbuffer);
		try {
			cd.writeBytes(formatHeader());
			cd.flush();
		} catch (IOException e) {
			ResSystem.abnormalExit(e, "The occurrence of this exception is not considered possible");
		} finally {
			try {
				// Closing the wrapper also closes the ByteArrayOutputStream, which has no effect,
				// so dispatchbuffer stays usable.
				cd.close();
			} catch (IOException ioe) {
			}
		}

	}
}

package com.zalroren.esb.socket.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*--------------------------------------------------------------*/
/** Reads length-framed messages from an input stream. */

public class MessageReader {

    InputStream stream;

/*--------------------------------------------------------------*/
public MessageReader(InputStream stream) {
    super();
    this.stream = stream;
    }
/*--------------------------------------------------------------*/
public void close() throws IOException{
    stream.close();
    }
/*--------------------------------------------------------------*/
/** Reads a length header into a buffer, and returns the <code>byte[]</code>
 * for the remainder.
 * @throws PayloadException if the stream ends before all the data is read */
public byte[] readFromFormat(LengthFormat format, boolean headerLengthIncludesSelf, int readChunk)
                                                                                    throws IOException, PayloadException {
    ByteArrayOutputStream responseByteStream = new ByteArrayOutputStream();
	    int len = format.readLength(stream);
	    // the variable remaining will now contain the length of the data to read.
	    int remaining = len;
	    if( headerLengthIncludesSelf ) {
	        // When the header's length counts its own bytes, the header size is taken off to leave
	        // the payload; a length of 104 with a 4-byte header leaves 100 bytes to read.
	        remaining = len - format.getLengthSize();
	        }
			
	    // read in the raw binary as bytes, though we may be unicode
	    int bytesRead;
	    // readChunk must be positive: with zero, every read asks for no bytes and the loop never
	    // advances.
	    byte[] chunk = new byte[readChunk];
	    while( remaining > 0 ) {
	        // A read may return fewer bytes than asked, so the loop runs until the count is met;
	        // capping each read at remaining leaves the next message's bytes in the stream.
	        bytesRead = stream.read( chunk, 0, Math.min( readChunk, remaining ) );
	        if( bytesRead == -1 ) {
	           // The bytes received before end of stream are carried in the exception.
	           throw new PayloadException("Could only read " + (len - remaining) + " bytes of the Data. Expecting " + String.valueOf(len)
	                    , responseByteStream.toByteArray() );
	       	   }
	        responseByteStream.write( chunk, 0, bytesRead );
	        remaining = remaining - bytesRead;
	        }
	return responseByteStream.toByteArray();
    
    }

	public byte[] readBytes(int expectedLength, int readChunk)
		throws IOException, PayloadException {
		ByteArrayOutputStream responseByteStream = new ByteArrayOutputStream();

		// Same loop as readFromFormat but without a header; an expectedLength of zero or less
		// returns an empty array without reading.
		int len = expectedLength;
		// the variable len will now contain the length of the data to read.
		// read in the raw binary as bytes, though we may be unicode
		int remaining = len;
		int bytesRead;
		byte[] chunk = new byte[readChunk];
		while (remaining > 0) {
			bytesRead = stream.read(chunk, 0, Math.min(readChunk, remaining));
			if (bytesRead == -1) {
				throw new PayloadException(
					"Could only read "
						+ (len - remaining)
						+ " bytes of the Data. Expecting "
						+ String.valueOf(len),
					responseByteStream.toByteArray());
			}
			responseByteStream.write(chunk, 0, bytesRead);
			remaining = remaining - bytesRead;
		}

		return responseByteStream.toByteArray();
	}
}

/*
 * Represents a fixed 76-byte binary header that comes before a message on a socket connection. It
 * holds a version, a request ID, two flags, a return code, a URI and a message ID. A header is
 * either built with defaults and filled in through setters, or parsed from an InputStream by the
 * stream constructor through readHeader. writeBytesOn writes the fields in the same order that
 * readHeader reads them, so the two must be changed together. The string setters cut their input
 * to the fixed widths so that a written header keeps its length.
 */
package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.message.common.Header;
import com.zalroren.base.message.common.TransactionParsingException;
import com.zalroren.base.util.IndentedPrintWriter;
import com.zalroren.base.util.StringFunctions;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class BinaryConnectionHeader extends Header {
    // Instance data

    private int version = 0;
    /**
     * Twelve blanks, matching REQUEST_ID_LENGTH, so a new header still writes a full-width ID.
     */
    private String requestID = "            ";
    private boolean closeConnectionAfterRequest = true;
    private boolean synchronous = true;
    private int returnCode = 0;
    private String uri = StringFunctions.blanks(URI_LENGTH);
    private int messageID = 0;

    /**
     * The sum of the field widths on the wire: 4 (version) + 12 (requestID) + 1 + 1 (two booleans)
     * + 4 (returnCode) + 50 (uri) + 4 (messageID) = 76.
     */
    public static final int HEADER_LENGTH = 76;
    /** The number of characters in a RequestID. */
    public static final int REQUEST_ID_LENGTH = 12;
    /** The number of characters in a URI. */
    public static final int URI_LENGTH = 50;

    public static final int VALUE_0 = 0;
    public static final int VALUE_1 = 1;
    public static final int VALUE_2 = 2;
    public static final int VALUE_3 = 3;
    public static final int VALUE_4 = 4;
    public static final int VALUE_5 = 5;
    public static final int VALUE_6 = 6;
    public static final int VALUE_7 = 7;
    public static final int VALUE_8 = 8;
    public static final int VALUE_9 = 9;
    public static final int VALUE_10 = 10;
    public static final int VALUE_11 = 11;
/*--------------------------------------------------------------*/
public BinaryConnectionHeader() {
	super();
	// New headers are stamped with version 2, replacing the field's initial 0; the stream
	// constructor takes the version from the wire instead.
	version = 2;
}
/*--------------------------------------------------------------*/
public BinaryConnectionHeader(InputStream in)
    throws TransactionParsingException {
    
    super(in);
    //read the header fields from the stream by constructing a DataInputStream
    DataInputStream din = new DataInputStream(in);
    try {
        // Any I/O failure is logged and rethrown as TransactionParsingException, so callers handle
        // only one parsing exception type.
        readHeader(din);
    } catch (java.io.IOException ioe) {
        ResSystem.getLog().reportException( ioe, "While trying to create a ConnectionHeader from a stream" );
        throw new TransactionParsingException(ioe.getMessage());
    }
} /* end ctor BinaryConnectionHeader() */
/*--------------------------------------------------------------*/
public boolean isCloseConnectionAfterRequest() 			{ return closeConnectionAfterRequest; }
public int getMessageID() 								{ return messageID; }
public String getUri() 									{ return uri; }
public int getReturnCode() 								{ return returnCode; }
public boolean isSynchronous() 							{ return synchronous; }
public int getVersion() 								{ return version; }
public String getRequestID() 							{ return requestID;	}
public int length() 									{ return HEADER_LENGTH ; }
public void setCloseConnectionAfterRequest(boolean b) 	{ closeConnectionAfterRequest = b; }
/*--------------------------------------------------------------*/
protected void readHeader(DataInputStream din)
    throws java.io.IOException, TransactionParsingException {

    int availableBytes = din.available();
    
    // Fields are read only when din.available() reports at least 76 bytes; otherwise the header is
    // rejected before any field is consumed.
    if (availableBytes >= HEADER_LENGTH) {
        version	= din.readInt();
        // Each readString call consumes a fixed width, so the fields after it stay aligned with
        // the layout counted in HEADER_LENGTH.
        requestID = readString(din, REQUEST_ID_LENGTH);
        closeConnectionAfterRequest	= din.readBoolean();
        synchronous=din.readBoolean();
        returnCode=din.readInt();
        uri= readString(din, URI_LENGTH);
        messageID=din.readInt();
    } else {
    	throw new TransactionParsingException("Not enough bytes received for header");
    }
} /* end readHeader() */
/*--------------------------------------------------------------*/
public void setMessageID(int newValue) 					{ messageID = newValue; }
/**
 * Cut to at most 50 characters so the uri fits its slot in the written header.
 */
public void setUri(String newValue) 					{ uri = StringFunctions.left(newValue, URI_LENGTH); }
public void setReturnCode(int newValue) 				{ returnCode = newValue; }
public void setSynchronous(boolean newValue) 			{ synchronous = newValue; }
   public void setVersion(int newValue) 					{ this.version = newValue; }
/**
 * Cut to at most 12 characters, for the same reason as setUri.
 */
public void setRequestID(String newValue) 				{ requestID = StringFunctions.left(newValue, REQUEST_ID_LENGTH) ; }
/*--------------------------------------------------------------*/
public String toString(){
    // Set up the environment
    StringWriter stringWriter = new StringWriter();
    IndentedPrintWriter currentWriter = new IndentedPrintWriter(stringWriter);
    Object savedWriter = null;

    // The result string is built before the finally block runs, so closing the writers there does
    // not affect what is returned.
    try {
	currentWriter.print(getClass().getName());
	currentWriter.println("{");
	currentWriter.incrementIndent();
	currentWriter.println ("version : " + version );
	currentWriter.println ("requestID : " + requestID );
	currentWriter.println ("closeConnectionAfterRequest : " + closeConnectionAfterRequest );
	currentWriter.println ("synchronous : " + synchronous );
	currentWriter.println ("returnCode : " + returnCode );
	currentWriter.println ("uri : " + uri );
	currentWriter.println ("messageID : " + messageID );
	currentWriter.decrementIndent();
	currentWriter.print("}");
	// Return the string that we built
	return stringWriter.toString();
    } finally {
	// Clean up
	try{ currentWriter.close(); } catch(Exception e) {}
	try{ stringWriter.close(); }catch (IOException e) {}
    }
}
/*--------------------------------------------------------------*/
public void writeBytesOn(ByteArrayOutputStream byteOut) {
    // Field order here must stay identical to readHeader, or a header written here will be parsed
    // with shifted values.
    DataOutputStream dout = new DataOutputStream(byteOut);
    try {
        dout.writeInt(version);
        // writeBytes writes only the low byte of each char, so a 12-character requestID takes
        // exactly 12 bytes.
        dout.writeBytes(requestID);
        dout.writeBoolean(closeConnectionAfterRequest);
        dout.writeBoolean(synchronous);
        dout.writeInt(returnCode);
        dout.writeBytes(uri);
        dout.writeInt(messageID);
        dout.flush();
    } catch (java.io.IOException ioe) {
    	// The target is a ByteArrayOutputStream, so an IOException here is treated as a fatal
    	// condition rather than returned as a partial header.
    	ResSystem.abnormalExit(ioe,"The occurrence of this exception is not considered possible");
    } finally {
        // Closing the DataOutputStream also closes byteOut; a closed ByteArrayOutputStream keeps
        // its contents and can still be read with toByteArray.
        try { dout.close(); } catch (java.io.IOException ioe) {}
    }
} /* end writeBytesOn() */
/*--------------------------------------------------------------*/
} /* end class BinaryConnectionHeader */

package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.message.common.ByteBasedMessageData;
import com.zalroren.base.message.common.HeaderInterface;
import com.zalroren.base.message.common.Message;
import com.zalroren.base.message.common.TransactionParsingException;
import com.zalroren.base.util.AsciiEbcdicConverter;
import com.zalroren.base.util.IndentedPrintWriter;
import com.zalroren.esb.socket.NullHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import java.nio.charset.Charset;

/**
 * The SocketMessage class described here is used to hold a byte array 
 * captured by a SocketListener object. The object is created immediately
 * after a stream of bytes has been read in by the listener.
 * 
 */
public class SocketMessage extends Message {
  /**
   * printHeader is set only by the four-argument constructor. The empty constructor leaves it
   * false, so toString then leaves the header out.
   */
  private boolean printHeader;
  /**
   * Keep this field without an initializer. An initializer would run after the super constructor
   * and overwrite data if it was set during that call.
   */
  private ByteBasedMessageData data;
  /**
   * Defaults to false and changes only through setEbcdic. It affects only the header text, never
   * the data.
   */
  private boolean ebcdic;
  private String rawText;
  
  /**
   * Create a new, empty SocketMessage.
   */
  public SocketMessage() {
    super();
  }
  
  /**
   * Create a new SocketMessage from a set of bytes and an identifier,
   * set the printing options at the same time.
   * 
   * @param rawbytes The bytes to parse into the SocketMessage.
   * @param client The name of the channel the message belongs to.
   * @param printHeader true if the header is to be printed in descriptions.
   */
  public SocketMessage(byte[] rawbytes, String client, boolean printHeader, boolean keepRawTransaction)
  throws TransactionParsingException
  {
    // Fields are assigned only after the super constructor returns, so printHeader still reads
    // false during any call made from it.
    super(rawbytes, client, printHeader, keepRawTransaction);
    this.printHeader = printHeader;
  }
  
  /**
   * Create a header from a byte stream.
   */
  public HeaderInterface createHeaderFromStream(InputStream in)
  throws TransactionParsingException {
    // The header kind is read from the channel configuration on every call. Reading and default
    // creation agree only while that setting stays the same.
    if (usesCharacterHeader()) {
      return new ConnectionHeader(in);
    }
    else {
      return new BinaryConnectionHeader(in);
    }
  }
  
  /**
   * Return the default header. The type of this header is set by the configuration file.
   */
  public HeaderInterface defaultHeader() {
    if (!hasHeader()) {
      return new NullHeader();
    }
    else if (usesCharacterHeader()) {
      return new ConnectionHeader();
    }
    else {
      return new BinaryConnectionHeader();
    }
  }
  
  /**
   * Return the encoding that the strings in the Object contents should use.
   */
  public String getByteEncoding() {
    // The JVM default charset is used, so the same message can encode differently on hosts with
    // different defaults.
    return Charset.defaultCharset().name();
  }
  
  /**
   * Return the header flag, only valid if the binary header is used.
   */
  public boolean isHeaderFlagSet() {
    // Like every binary field accessor below, this throws ClassCastException unless the header is
    // a BinaryConnectionHeader.
    return ((BinaryConnectionHeader) getHeader()).isCloseConnectionAfterRequest();
  }
  
  /**
   * Return the maximum allowable size for this message.
   */
  public int getMaximumSize() {
    // Integer.MAX_VALUE means this class imposes no practical size limit.
    return Integer.MAX_VALUE;
  }
  
  /**
   * Return the data object of this message.
   */
  public ByteBasedMessageData getData() {
    return data;
  }
  
  /**
   * Return the header's id field. Only used if binary header is used.
   */
  public int getHeaderCount() {
    return ((BinaryConnectionHeader) getHeader()).getMessageID();
  }
  
  /**
   * Return the header text field.
   * Character sets are converted if the header has been ebcdic encoded.
   */
  public String getHeaderText() {
    String response;
    String headerText = ((BinaryConnectionHeader) getHeader()).getUri();
    if (ebcdic) {
      // getBytes and new String both use the default charset. The text is converted back only if
      // the flag is still set as it was when setHeaderText stored the value.
      response = new String(AsciiEbcdicConverter.ebcdicToAscii(headerText.getBytes()));
    }
    else {
      response = headerText;
    }
    return response;
  }
  
  /**
   * Return the return code, only valid if binary header used.
   */
  public int getReturnCode() {
    return ((BinaryConnectionHeader) getHeader()).getReturnCode();
  }
  
  /**
   * Return the header option field.
   */
  public boolean isHeaderOption() {
    return ((BinaryConnectionHeader) getHeader()).isSynchronous();
  }
  
  /**
   * Return the version field of the header.
   */
  public int getHeaderVersion() {
    return ((BinaryConnectionHeader) getHeader()).getVersion();
  }
  
  /**
   * Return the request id field of the header.
   */
  public String getHeaderName() {
    return ((BinaryConnectionHeader) getHeader()).getRequestID();
  }
  
  /**
   * Initialise the data object in the message.
   */
  protected void initializeMessageData() {
    data = new ByteBasedMessageData(this);
  }
  
  /**
   * Return the value of the boolean flag determining whether the header has been ebcdic encoded.
   */
  public boolean isEbcdic() {
    return ebcdic;
  }
  
  /**
   * Return true if the channel is configured to use a character header.
   */
  public boolean usesCharacterHeader() {
    // A missing key gives false, which selects the binary header.
    return ResSystem.getConfig().getBooleanProperty(getChannelName(), "UsesCharacterHeader", false);
  }
  
  /**
   * Return the total length of the message, note that the length is determined
   * by the length of both the header and data contents.
   */
  public int length() {
    // The total is the data length plus the header length, so 100 data bytes with a 20-byte header
    // gives 120. This throws if the data or the header is null.
    return getData().length() + getHeader().length();
  }
  
  /**
   * Read the necessary information from a stream.
   */
  public void readDataFromStream(InputStream in)
  throws TransactionParsingException
  {
    try {
      // The IOException is logged with its stack before it is reduced to its message in the
      // parsing exception.
      data = new ByteBasedMessageData(in, this);
    } catch (java.io.IOException ex) {
      ResSystem.getLog().reportException(ex, "While trying to create a ConnectionMessage from a stream");
      throw new TransactionParsingException(ex.getMessage());
    }
  }
  
  /**
   * Set the header flag, only valid if the binary header is used.
   */
  public void setHeaderFlag(boolean headerFlag) {
    ((BinaryConnectionHeader) getHeader()).setCloseConnectionAfterRequest(headerFlag);
  }
  
  /**
   * Set the ebcdic field. Once this field has been set to true any changes in
   * header text field will result in conversion to ebcdic format.
   */
  public void setEbcdic(boolean ebcdic) {
    // Changing the flag does not convert text already stored in the header.
    this.ebcdic = ebcdic;
  }
  
  /**
   * Set the header's id field. Only used if using binary header.
   */
  public void setHeaderCount(int id) {
    ((BinaryConnectionHeader) getHeader()).setMessageID(id);
  }
  
  /**
   * Set the request id field. Only valid if binary header used.
   */
  public void setHeaderName(String requestId) {
    ((BinaryConnectionHeader) getHeader()).setRequestID(requestId);
  }
  
  /**
   * Set the version field of the header. Only valid if binary header used.
   */
  public void setHeaderVersion(int version) {
    ((BinaryConnectionHeader) getHeader()).setVersion(version);
  }
  
  /**
   * Set the header text field.
   * This method also converts the character set to ebcdic if the ebcdic flag is set.
   */
  public void setHeaderText(String code) {
    String transcodeBytes;
    if (ebcdic) {
      // The converted bytes are held in a String, and getHeaderText reverses this only while the
      // flag is still set.
      transcodeBytes = new String(AsciiEbcdicConverter.asciiToEbcdic(code.getBytes()));
    }
    else {
      transcodeBytes = code;
    }
    ((BinaryConnectionHeader) getHeader()).setUri(transcodeBytes);
  }
  
  /**
   * Set the return code field, only valid if binary header used.
   */
  public void setReturnCode(int returnCode) {
    ((BinaryConnectionHeader) getHeader()).setReturnCode(returnCode);
  }
  
  /**
   * Set the header option field.
   */
  public void setHeaderOption(boolean headerOption) {
    ((BinaryConnectionHeader) getHeader()).setSynchronous(headerOption);
  }
  
  /*
   * Return the String description of the message. If desired the header
   * field is printed above the data field.
   */
  public String toString() {
    // The writer is built inside the try, so it can still be null in the finally block. The catch
    // of Exception there also absorbs that NullPointerException.
    StringWriter out = null;
    IndentedPrintWriter writer = null;
    try {
      out = new StringWriter();
      writer = new IndentedPrintWriter(out);
      writer.print(this.getClass().getName());
      writer.println(" {");
      writer.incrementIndent();
      if (printHeader) {
        writer.printlines(getHeader().toString());
        writer.println();
      }
      writer.printlines(getData().toString());
      writer.println();
      writer.decrementIndent();
      writer.print("}");
      return out.toString();
    }
    finally {
      try { writer.close(); } catch (Exception ex) {}
      try { out.close(); } catch (IOException ex) {}
    }
  }
  
  /**
   * Write the bytes describing the data of this message.
   */
  public void writeDataOnStream(ByteArrayOutputStream out) {
    // data is assigned only by initializeMessageData or readDataFromStream. Before either has run,
    // this throws NullPointerException.
    data.writeBytesOn(out);
  }
}

package com.zalroren.soa.message;

import com.zalroren.base.logs.DebuggingLog;
import com.zalroren.base.util.FileReaderWriterUtil;

import java.io.IOException;

/**
 * SOAFileMessage is the SOA object that exchanges SOA messages through a request file
 * and a response file.
 */
public class SOAFileMessage extends SOAMessage 
{

	/**
	 * Both names start empty rather than null. The factory fills them only when the message
	 * description has a file description.
	 */
	private String requestFileName="";
	private String responseFileName="";

protected SOAFileMessage() 
{
  super();
}

/**
 * Read the entire content of the response file
 */
private String rereadFully()
  throws SOAException
{
  String methodName="SOAFileMessage::rereadFully() - ";
  String fullContents =null;

   try {
     FileReaderWriterUtil fileReader = new FileReaderWriterUtil(responseFileName);
     fullContents = fileReader.readFully();
   } catch (IOException ioException) {
     String errorMessage = methodName+"Error reading: "+responseFileName+". ";
     logException(errorMessage, ioException);
     throw SOAException.forFileOperationError(errorMessage+ioException.toString());
   }
   return fullContents;
}

/**
 * Send the SOAFileMessage object to the SOA message recipient by writing
 * it to the request file.
 */
public void send()
  throws SOAException
{
   String methodName="SOAFileMessage::send() - ";

   if (DebuggingLog.willPrintDetailedInfo())
     DebuggingLog.printDetailedInfo(methodName+"sending this: "+getPayload());

   // The mode check runs before anything is written, so a rejected call leaves the request file
   // untouched.
   checkAsynchronous();
   writeFully(marshal());
}

/**
 * Send the SOAFileMessage object to the SOA message recipient by writing
 * it to the request file and return the response read from the response
 * file as a SOAMessage.
 */
public SOAMessage sendReceive()
   throws SOAException
{
   String methodName = "SOAFileMessage::sendReceive() - ";

   if (DebuggingLog.willPrintDetailedInfo())
     DebuggingLog.printDetailedInfo(methodName+"sending this: "+getPayload());

   String    soaMessageStr          = null;
   checkSynchronous();

  writeFully( marshal() );

   // The response file is read straight after the write, with no waiting or polling. Whatever it
   // holds at that moment is unmarshalled.
   soaMessageStr = rereadFully();

  SOAMessage  responseSoaMessage = new SOAFileMessage();
  responseSoaMessage.unmarshal(soaMessageStr);

  if (DebuggingLog.willPrintDetailedInfo())
     DebuggingLog.printDetailedInfo(methodName+"returning received : "+responseSoaMessage.getPayload());

  // Only a status above 0 is treated as a failure. Zero and negative statuses are returned to the
  // caller.
  if (responseSoaMessage.getSoaStatusCode() > 0) {
    SOAException executionException = SOAException.fromBadStatusSoaMessage(responseSoaMessage);
    if (DebuggingLog.willPrintDetailedInfo())
      DebuggingLog.printDetailedInfo(methodName+"received bad status soa message throwing: "+executionException);
    throw executionException;
  }

   return responseSoaMessage;
}

protected void setResponseFileName(String newResponseFileName)
{
	responseFileName = newResponseFileName;
}

protected void setRequestFileName(String newRequestFileName)
{
	requestFileName = newRequestFileName;
}

/**
 * Write the entire content of contents to the request file
 */
public void writeFully(String contents)
  throws SOAException
{
   String methodName = "SOAFileMessage::writeFully() - ";
   try {
	     FileReaderWriterUtil fileWriter = new FileReaderWriterUtil(requestFileName);
	     fileWriter.writeFully(contents);
   } catch (IOException ioException) {
	     String errorMessage = methodName+"Error writing sendFile: "+requestFileName+". ";
	     logException(errorMessage, ioException);
	     throw SOAException.forFileOperationError(errorMessage+ioException.toString());
   }
}

}

package com.zalroren.soa.message;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.util.ZIPFunctions;
import com.zalroren.soa.message.castormodels.base.RequesterLocale;
import com.zalroren.soa.message.castormodels.base.Security;
import com.zalroren.soa.message.castormodels.base.SoaErrors;
import com.zalroren.soa.message.castormodels.base.SoaHeader;
import com.zalroren.soa.message.castormodels.base.SoaMessage;
import com.zalroren.soa.message.castormodels.base.StatusMessage;
import com.zalroren.soa.message.castormodels.base.UsernameToken;
import com.zalroren.soa.message.security.ACLFactory;

import java.io.IOException;

/**
 * The base Message class for SOA Messages, wrapping the Castor SoaMessage model.
 * 
 */
public abstract class SOAMessage implements SOAMessageLibraryConstants {

  /**
   * soaMessage is replaced as a whole by unmarshal. Every accessor reads the header through it on
   * each call, so no accessor holds a stale header afterwards.
   */
  private SoaMessage soaMessage = null;
  // Identifies the connector pool used for the encryption and signature policy lookups
  private String connectorPoolName = "";

          
          /**
           * Builds an empty model that already has a header, so every accessor that goes through
           * getSoaHeader() works before any unmarshal takes place.
           */
          protected SOAMessage() {
    super();
                  
                  soaMessage = new SoaMessage();      
                  SoaHeader sh = new SoaHeader();
                  setSoaHeader(sh);
  }

         
  /**
   * Use this method to add SOA errors and status messages to the SOA message.
   * This method can also be used to add informational messages
   * 
   * @param statusCode The code of the status message.
   * @param statusText A descriptive detailed message about the SOA error(s).
   */
  protected void addStatusMessage (String statusCode ,String statusText) {

    
    // Create a new StatusMessage.
    StatusMessage statusMsg = new StatusMessage(); 

    // Set message code and text in StatusMessage. 
    statusMsg.setStatusMessageCode (statusCode);
    statusMsg.setStatusMessageText (statusText);

    // SoaErrors is created only when the first status message is added. hasSoaErrors treats a
    // missing SoaErrors and an empty one alike as "no errors".
    if (getSoaHeader().getSoaErrors() == null) {
        SoaErrors soaErrors = new SoaErrors();
        getSoaHeader().setSoaErrors (soaErrors);
    }
    getSoaHeader().getSoaErrors().addStatusMessage(statusMsg);
  }

        
  /**
   * getPayload strips stored payloads by the length of this prefix (9 characters). Changing the
   * string changes how many leading characters are cut.
   */
  private String cdataStart () {
    return "<![CDATA[";
  }


  /**
   * getPayload strips stored payloads by the length of this suffix (6 characters). Changing the
   * string changes how many trailing characters are cut.
   */
  private String cdataEnd () {
    return "]]&gt;";
  }

        
  /**
   * Formats the SOA Message for readability in log files.
   * 
   * @return the an unpacked description of the SoaMessage
   */
  public String formatAsDisplayString() {
    // The dump includes the unwrapped payload, so getPayload's length rule applies here too.
    // Credentials are never written out, only whether a security section exists.
    StringBuffer result = new StringBuffer();

    result.append("SOAMessage: \n");

    result.append("\tSoaHeader: \n");
    result.append("\t\tURI: " + getURI() + "\n");
    result.append("\t\tRequesterID: " + getRequesterId() + "\n");
    result.append("\t\tMessageId: " + getMessageId() + "\n");
    result.append("\t\tisSynchronous: " + this.isSynchronous() + "\n");
    result.append("\t\tuseZipped: " + this.isZipped() + "\n");
    result.append("\t\tuseSecurity: " + this.useSecurity() + "\n");
    result.append("\t\tSoaStatusCode: " + getSoaStatusCode() + "\n");
    result.append("\t\tResponseTo: " + (getResponseTo() == null ? "" : getResponseTo()) + "\n");
    result.append("\t\thasSoaErrors: " + hasSoaErrors() + "\n");
    if (hasSoaErrors()) {
            SoaErrors soaErrors = getSoaHeader().getSoaErrors();
            // Lists every status message in the order it was added.
            for (int i=0; i < soaErrors.getStatusMessageCount(); i++) {
                    result.append("\t\tErrorCode: " + soaErrors.getStatusMessage(i).getStatusMessageCode() + 
                                                    ", ErrorText: "  + soaErrors.getStatusMessage(i).getStatusMessageText() + "\n");
            }
    }

    result.append("\tPayload: \n");
    result.append("\t\tPayload Content: " + this.getPayload() + "\n");

    return result.toString();
  }
  
 
  /**
   * Returns null when SoaErrors is missing or empty. soaErrors is dereferenced only after
   * hasSoaErrors confirms at least one entry.
   */
  protected StatusMessage getFirstStatusMessage() {
      StatusMessage statusMessage = null;
      SoaErrors soaErrors = getSoaHeader().getSoaErrors();
      
      if (hasSoaErrors()) {
              statusMessage = soaErrors.getStatusMessage(0);
      } 

      return statusMessage;
  }
  
  /**
   * Retrieve the language from the Locale for this SOAMessage.
   * @return String for language
   */
  public String getLanguage() {
          // Returns an empty string rather than null when no locale has been set.
          if (getSoaHeader().getRequesterLocale() == null) {
            return("");
          } else {
            return (getSoaHeader().getRequesterLocale().getLanguage());
          }
  }

  
  /**
   * Retrieve the SOA XML payload String contained in this SOAMessage.
   * 
   * @return the String containing the SOA XML Payload<br> 
   */
  public String getPayload () {

          String payload = soaMessage.getSoaPayload();
          // Returns null when no payload has been stored.
          if (payload == null) {
            return (null);
          }

          
          StringBuffer strBuffer = new StringBuffer();
          strBuffer.append(payload);

          // Example: setPayload("abc") stores 9 + 3 + 6 = 18 characters, and substring(9, 12)
          // returns "abc". The stored text must start and end with the wrappers, because
          // characters are cut by count, not matched. Text shorter than 15 characters makes
          // substring throw StringIndexOutOfBoundsException.
          int beginPos = cdataStart().length();
          int endPos = strBuffer.length() - cdataEnd().length();

          return (strBuffer.substring(beginPos, endPos));
  }


  /**
   * Retrieve the known requester ID of a SOAMessage.
   * @return String for the requester ID
   */
  public String getRequesterId () {
    return (getSoaHeader().getRequesterId());
  }


  /**
   * Retrieve the requester IP number for a SOAMessage.
   * @return String for the requester IP number
   */
  public String getRequesterIp () {
    return (getSoaHeader().getRequesterIp());
  }


  /**
   * Retrieve the RequesterLocale instance for a given SOAMessage.
   * @return RequesterLocale instance for this SOAMessage.
   */
  
  public RequesterLocale getRequesterLocale () {
    return (getSoaHeader().getRequesterLocale());
  }


  /**
   * Retrieve the linked messageID for the SOAMessage to which this 
   * SOAMessage is replying.
   * @return String for the messageID of the SOAMessage to which this
   * SOAMessage is replying.
   */
  public String getResponseTo () {
    return (getSoaHeader().getResponseTo());
  }


  /**
   * Retrieve the version of the SOAMessage.
   * @return the version of the SOAMessage
   */
  public String getVersion () {
    return (getSoaHeader().getVersion());
  }


  /**
   * Retrieve the ID (messageID) of the SOAMessage
   * @return the messageID of the SOAMessage
   */
  public String getMessageId () {
    return (getSoaHeader().getMessageId());
  }


  /**
   * Retrieve the dispatch value of this SOAMessage.
   * 
   * @return the value of the soaDispatch
   */
  public String getSoaDispatch () {
    return (getSoaHeader().getSoaDispatch());
  }


  /**
   * Retrieve the type of the payload of the SOAMessage
   * @return the payload type of the SOAMessage.
   */
  public String getPayloadType () {
    return (getSoaHeader().getPayloadType());
  }


  /**
   * Retrieve the underlying Castor Model object for the SOAMessage.
   * 
   * @return a Castor SoaHeader object, representing the Java object model for
   *         a SOA XML Message header.<br> 
   */
  public SoaHeader getSoaHeader () {
    return(soaMessage.getSoaHeader());
  }


  /**
   * Retrieve the current SOA status code of the SOAMessage.
   * 
   * @return the SOA status code as an int.
   */
  public int getSoaStatusCode () {
    return (getSoaHeader().getSoaStatusCode());
  }


  /**
   * Retrieve the URI (consumer addressing location) for the SOAMessage
   * @return String for the URI
   */
  public String getURI () {
    return (getSoaHeader().getURI());
  }


  /**
   * returns boolean to indicate if a SoaMessage contains any SO Errors 
   * 
   * @return the boolean <br> <li> TRUE if the SoaMessage contains any
   *         statusMessages <li> FALSE if the SoaMessage does not contain any
   *         statusMessages<br> 
   */
  public boolean hasSoaErrors () {
          boolean hasErrors = false;
          SoaErrors soaErrors = getSoaHeader().getSoaErrors();
          if (soaErrors == null) {
                  hasErrors = false;
            } 
          else if (soaErrors.getStatusMessageCount() > 0) {
                  hasErrors = true;
          }

    
          return (hasErrors);
  }


  /**
   * Returns boolean to indicate if this SOAMessage requests or uses a 
   * synchronous interface.
   * @return true if this SOAMessage is synchronous, false otherwise.
   */
  public boolean isSynchronous () {
    return (getSoaHeader().getIsSynchronous());
  }


  /**
   * Returns boolean to indicate if this SOAMessage is zipped or not.
   * @return boolean true if this SOAMessage is zipped, false otherwise.
   */
  public boolean isZipped () {
    return (getSoaHeader().getIsZipped());
  }


  /**
   * Returns boolean to indicate if this SOAMessage includes a security section.
   * @return true if this SOAMessage contains a security section, false otherwise.
   */
  public boolean useSecurity () {
          // True once setUsername, setUserPassword, setNonce or setCreated has run, or once an
          // unmarshalled header carried a security section.
          return getSoaHeader().getSecurity() != null ? true : false;
  }

  /**
   * Retrieve the user ID of the SOAMessage for user authentication.
   * @return String for the user ID for this SOAMessage.
   */
  public String getUserName () {
    // Throws NullPointerException when the security section or its token is absent, so check
    // useSecurity first.
    return(getSoaHeader().getSecurity().getUsernameToken().getUserName());
  }
 
  
  /**
   * Retrieve the password of the SOAMessage for user authentication.
   * @return String for the password for this SOAMessage.
   */

  public String getPassword () {
    // Same precondition as getUserName: the security section and token must exist.
    return (getSoaHeader().getSecurity().getUsernameToken().getPassword());
  }
  
  public boolean useEncryption(boolean isRequester) {
          // The answer depends on the connector pool name, so setConnectorPoolName must run before
          // this. It also depends on which side (isRequester) is asking.
          return ACLFactory.getInstance().useEncryption(isRequester, getConnectorPoolName());
  }

  public boolean useSignature(boolean isRequester) {
          return ACLFactory.getInstance().useSignature(isRequester, getConnectorPoolName());
  }
  

  /**
   * marshall this SOAMessage to an XML String from its Castor Java Model.
   * 
   * @return the String containing the SOA XML
   */
  public String marshal() throws SOAException {

        try {
            // Any exception from the parser is logged with a full message dump and rethrown as a
            // marshal-error SOAException that carries exc.toString().
            SoaMessageParser parser = new SoaMessageParser(soaMessage);

            return(parser.marshal());

        }
        catch (Exception exc) {
            String reason = "SOAMessage::marshal - failed to marshall castorModel. ";
            logException(reason, exc);
            throw(SOAException.forMarshalError(reason + exc.toString()));
        }	      
  }
  
  public  String preparePayloadAsCdata (String payload) {

	  // A null payload throws NullPointerException here. Newline, tab and carriage return each
	  // become one space, so the length is kept: "a\r\nb" becomes "a  b". All other characters
	  // pass through unchanged.
	  String tempPayload = payload ;
	  char temp[];
	  temp = tempPayload.toCharArray();
	  char tempChar;
	  for (int i=0;i<temp.length;i++){
		   tempChar = temp[i];
		  switch (tempChar) {
		  case '\n':
		  case '\t':
		  case '\r':
			  temp[i]= ' ';
		  }
	  }
	  tempPayload = new String(temp);
	  StringBuffer strBuffer = new StringBuffer();

	  // add the XML content to the payload
	  strBuffer.append(cdataStart());
	  strBuffer.append(tempPayload);
	  strBuffer.append(cdataEnd());
	  return(strBuffer.toString());
  }

  /**
   * Writes a note, the exception trace and a dump of this SOAMessage to the log.
   * 
   * @param reason A description of the problem
   * @param exception The Exception object associated with the problem.
   */
  protected void logException (String reason, Exception exception) {
          // Writes three log entries in order: a note, the exception trace, then the full dump
          // from formatAsDisplayString.
          String debugMessage =" SOAMessage::reportException - Application note: " + reason + ". Exception: " + exception;

          ResSystem.getLog().note("E", SOA_ERROR_TYPE,  debugMessage);
          ResSystem.getLog().reportException(exception,  debugMessage + " Dump of SOAMessage follows: ");
          ResSystem.getLog().bulkNote(formatAsDisplayString());
  }
  
  public abstract void send() throws SOAException;
  
  protected void checkAsynchronous() throws SOAException {
    // Guard for send(): an asynchronous send is refused for messages flagged synchronous. It
    // throws a configuration error naming the URI.
    if (isSynchronous()) {
      throw SOAException.forConfigurationError("SOAMessage::sendCheck() - messages must be asynchronous to use send().  See SoaFactoryConfiguration setting for: " +
                                              getURI());
    }
  }


  /**
   * Synchronous method only: Send this message out as a synchronous call and 
   * return a reply message.
   * @return a reply SOAMessage containing the reply message to this 
   *         synchronous call 
   */
  public abstract SOAMessage sendReceive () throws SOAException;

  
  protected void checkSynchronous() throws SOAException {
    // Mirror guard for sendReceive(): only messages flagged synchronous may use it.
    if (!isSynchronous()) {
      throw
        SOAException.forConfigurationError("SOAMessage::sendReceiveCheck() - messages must be synchronous to use sendReceive().  See SoaFactoryConfiguration setting for: " +
                                              getURI());
    }
  }


  //////////////////////////////////////
  // set unit operation methods
  //////////////////////////////////////
  
  
  /**
   * Set a SOAMessage to be synchronous.
   *
   * @param condition use a boolean value of true to set a SOAMessage to be
   *        synchronous, false to set a SOAMessage to be asynchronous.
   */
  public void setIsSynchronous (boolean condition) {
    getSoaHeader().setIsSynchronous(condition);
  }


  /**
   * Set a SOAMessage for zipping of the payload.
   *
   * @param condition use a boolean value of true to set a SOAMessage to be
   *        zipped, false to set a SOAMessage to be be unzipped.
   */
  public void setIsZipped (boolean condition) {
    getSoaHeader().setIsZipped(condition);
  }


  
  /**
   * Update the language related values held in an SOAMessage.
   * @param requesterLocale RequesterLocale populated with the language and country codes
   * desired as the default for this SOAMessage.
   */
  public void setLocale(RequesterLocale requesterLocale) {
    getSoaHeader().setRequesterLocale(requesterLocale);
  }


  /**
   * Updates payload of a SOAMessage. The payload is wrapped as CDATA.
   * 
   * @param payload the String payload of the SOAMessage.
   */
  public void setPayload (String payload) {
          // Every stored payload goes through preparePayloadAsCdata. getPayload therefore returns
          // the flattened text, not the original input.
          soaMessage.setSoaPayload(preparePayloadAsCdata(payload));

  }


  /**
   * Set the known requester ID of a SOAMessage.
   * @param requesterId String for the requester ID
   */
  public void setRequesterId (String requesterId) {
    getSoaHeader().setRequesterId(requesterId);
  }


  /**
   * Set the IP number of the requester.
   * 
   * @param requesterIp the current IP number of the requester
   */
  public void setRequesterIp (String requesterIp) {
          getSoaHeader().setRequesterIp(requesterIp);
  }


  /**
   * Link the current SOAMessage to another, previous SOAMessage.
   * @param id String for messageID of the SOAMessage to which this
   * SOAMessage is replying.
   */
  public void setResponseTo (String id) {
    getSoaHeader().setResponseTo(id);
  }

  /**
   * Set the version of the SOAMessage.
   * 
   * @param version the String containing information of the SOA XML message.
   */
  public void setVersion (String version) {
    getSoaHeader().setVersion(version);
  }


  /**
   * Set the messageID of the SOAMessage.
   * 
   * @param messageId the ID (messageID) of the SOAMessage.
   */
  public void setMessageId (String messageId) {
    getSoaHeader().setMessageId(messageId);
  }


  /**
   * Set the dispatch value of the SOAMessage.
   * 
   * @param soaDispatch the dispatch value of the SOAMessage.
   */
  public void setSoaDispatch (String soaDispatch) {
    getSoaHeader().setSoaDispatch(soaDispatch);
  }


  /**
   * Set the type of the payload.
   * @param payloadType String Type of the payload for this message.
   */
  public void setPayloadType (String payloadType) {
          getSoaHeader().setPayloadType(payloadType);
  }


  /**
   * Set the header data for a SOAMessage object. To ensure system consistency, 
   * this method is NOT public.
   * 
   * @param soaHeader SoaHeader - the header data for a SOA XML message.
   */
  protected void setSoaHeader (SoaHeader soaHeader) {
    soaMessage.setSoaHeader(soaHeader);
  }


  /**
   * Set the SOA status code of the SOAMessage.
   * 
   * @param soaStatusCode the status code as an int.
   */
  public void setSoaStatusCode (int soaStatusCode) {
    getSoaHeader().setSoaStatusCode(soaStatusCode);
  }

  
  /**
   * Set the URI (consumer) location for the SOAMessage.
   * 
   * @param uri the String containing the proper format for a URI for a SOA message.
   */
  public void setURI (String uri) {
    getSoaHeader().setURI(uri);
  }


  /**
   * Set the user name in the security section, creating the section if needed.
   * 
   * @param username the user name used for authentication.
   */
  
  public void setUsername (String username) {
          // The security section and token are built on demand. The four credential setters can
          // run in any order and all fill the same UsernameToken.
          if (getSoaHeader().getSecurity() == null) {
            getSoaHeader().setSecurity(new Security());
          }
          if (getSoaHeader().getSecurity().getUsernameToken() == null) {
            getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
          }
          getSoaHeader().getSecurity().getUsernameToken().setUserName(username);
  }


  /**
   * Set the password in the security section, creating the section if needed.
   * 
   * @param userPassword the password used for authentication.
   */
  public void setUserPassword (String userPassword) {
          if (getSoaHeader().getSecurity() == null) {
            getSoaHeader().setSecurity(new Security());
          }
          if (getSoaHeader().getSecurity().getUsernameToken() == null) {
            getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
          }
          getSoaHeader().getSecurity().getUsernameToken().setPassword(userPassword);
  }
  
  public void setNonce(String nonce) {
          if (getSoaHeader().getSecurity() == null) {
            getSoaHeader().setSecurity(new Security());
          }
          if (getSoaHeader().getSecurity().getUsernameToken() == null) {
            getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
          }
          getSoaHeader().getSecurity().getUsernameToken().setNonce(nonce);		
  }

  public void setCreated(String created) {
          if (getSoaHeader().getSecurity() == null) {
            getSoaHeader().setSecurity(new Security());
          }
          if (getSoaHeader().getSecurity().getUsernameToken() == null) {
            getSoaHeader().getSecurity().setUsernameToken(new UsernameToken());
          }
          getSoaHeader().getSecurity().getUsernameToken().setCreated(created);		
  }


  /**
   * Set the SoaErrors component of the SoaHeader, which will contain 1 or more
   * status/error messages.
   * 
   * @param soaErrors the SoaErrors component of the message header.
   */
  public void setSoaErrors (SoaErrors soaErrors) {
    // Replaces all accumulated status messages. After passing null, hasSoaErrors reports false.
    getSoaHeader().setSoaErrors(soaErrors);
  }


  /**
   * Compose a user-friendly description of this SOAMessage.
   * 
   * @return a user-friendly description of this SOAMessage
   */
  @Override
  public String toString () {

    return (formatAsDisplayString());
  }

  
  /**
   * Compresses the payload if this SOAMessage is set to be zipped.
   * 
   * @exception SOAException 
   */
  protected void zipPayload () throws SOAException {
          // Does nothing unless the zipped flag is set. It zips the unwrapped text and wraps the
          // result again through setPayload. An IOException becomes a data-processing
          // SOAException.
          if (isZipped()) {
            try {
              setPayload(ZIPFunctions.zip(getPayload()));
            }
            catch (IOException exc) {
              throw (SOAException.forDataProcessingError("SOAMessage::zipMessagePayload() - zip payload failed. This should not suppose to be happened!"));
            }
          }
  }


  /**
   * Use this method to uncompress a zipped payload and restore the SOAMessage
   * to full status.
   * 
   * @exception SOAException would be thrown if the payload cannot be
   *            de-compressed.
   */
  protected void unzipPayload () throws SOAException {
          // Reverse of zipPayload, controlled by the same flag.
          if (isZipped()) {
            try {
              setPayload(ZIPFunctions.unzip(getPayload()));
            }
            catch (IOException exc) {
              throw (SOAException.forDataProcessingError("SOASockMessage::sendReceive() - unzip payload failed. This should not suppose to be happened!"));
            }
          }
  }
  
  protected void decryptPayload(boolean isRequester) throws SOAException {
          // The policy is looked up from ACLFactory on each call by side and pool name. The
          // payload is left unchanged when encryption is off for that side.
          if (useEncryption(isRequester)) {
                  setPayload(ACLFactory.getInstance().getEncryptionPolicy(isRequester, getConnectorPoolName())
                                  .decrypt(getPayload(), isRequester, getConnectorPoolName()));
          }
  }

  protected void encryptPayload(boolean isRequester) throws SOAException {

          // Same lookup as decryptPayload. The payload is unwrapped, encrypted, then wrapped again
          // by setPayload.
          if (useEncryption(isRequester)) {
                  setPayload(ACLFactory.getInstance().getEncryptionPolicy(isRequester, getConnectorPoolName())
                                  .encrypt(getPayload(), isRequester, getConnectorPoolName()));
          }
  }
  
  /**
   * unMarshall this SOAMessage from a XML String to its Castor Java Model.
   * 
   * @param xml the String containing the SOA XML
   */
  public  void unmarshal(String xml) throws SOAException {

          try {
            // If parsing fails, the assignment never happens and the previous model stays.
            // connectorPoolName is kept either way because it lives outside the model.
            soaMessage = SoaMessageParser.unmarshal(xml);
          }
          catch (Exception exc) {
            String reason = "SOAMessage::unmarshal - failed to unmarshall castorModel. ";
            logException(reason, exc);
            throw(SOAException.forMarshalError(reason + exc.toString()));
          }
  }

  
  public String getConnectorPoolName() {
    return connectorPoolName;
  }


  /**
   * Read by useEncryption, useSignature and the encrypt/decrypt steps, so set it before any of
   * them.
   */
  public void setConnectorPoolName(String connectorPoolName) {
    this.connectorPoolName = connectorPoolName;
  }

}

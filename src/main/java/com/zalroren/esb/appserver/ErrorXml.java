package com.zalroren.esb.appserver;

import com.ibm.xml.parser.TXElement;
import com.zalroren.base.collections.KeyNotFoundException;
import com.zalroren.base.exceptions.ErrorStatus;
import com.zalroren.base.exceptions.KeyedErrorStatus;
import com.zalroren.base.exceptions.ResException;
import com.zalroren.base.exceptions.ResRuntimeException;
import com.zalroren.base.util.BooleanFormatter;
import com.zalroren.base.util.StringFunctions;
import com.zalroren.base.xml.XMLGet;
import com.zalroren.xml.common.CoreXMLFunctions;
import com.zalroren.xml.common.XMLDocumentHandler;
import com.zalroren.xml.common.XMLElementHandler;

import java.util.Locale;

import org.w3c.dom.Element;

/**
 * Writes ERROR elements into a response document and reads them back as ErrorStatus objects.
 * Writers and parsers share the tag names below, so a change on one side must be matched on the
 * other.
 */
public class ErrorXml 
{
	// TAG AND VALUE CONSTANTS
	public static final String VERSION_KEY = "VERSION";
	public static final String TYPE_KEY = "TYPE";
	public static final String ERROR_ELEMENT = "ERROR";
	public static final String SOURCE_KEY = "SOURCE";
	public static final String ID_KEY = "ID";
	public static final String SEVERITY_KEY = "SEVERITY";
	public static final String LANGUAGE_KEY = "LANGUAGE";
	public static final String MESSAGE_KEY = "MESSAGE";
	public static final String DETAILS_KEY = "DETAILS";
	public static final String RETRYABLE_KEY = "RETRYABLE";
	public static final String APPLICATION_EXTENSION_KEY = "APPLICATION_EXTENSION";
	
	/**
	 * TYPE must be one of these two values; both parse methods reject any other.
	 */
	public static final String APPLICATION_TYPE = "APPLICATION";
	public static final String SYSTEM_TYPE = "SYSTEM";
	public static final String VERSION_VALUE = "1";
	
	
	/**
	 * Add an application-level error to the specified XML element.
	 * 
	 * @param xml the XML element to which the error should be added.
	 * This object should be the initialized XML response document element.
	 * @param errorStatus the error status to convert to XML.
	 * @param source the component identification of the ultimate source of the error.
	 * @param locale the language to use in the error message: English or Chinese.
	 * @param retryable true if the operation is potentially retryable.
	 * 
	 * @throws IllegalArgumentException if something is wrong with a parameter.
	 */
	public static void addApplicationError( XMLElementHandler xml,
										    ErrorStatus errorStatus,
											String source,
											Locale locale,
											boolean retryable)
		throws IllegalArgumentException
	{
		// Create the ERROR element
		TXElement errorElement = (TXElement)xml.getRootElement().getOwnerDocument().createElement( ERROR_ELEMENT );
		// The element is built detached and appended only at the end, so an exception below leaves
		// the document unchanged.
		errorElement.setAttribute( VERSION_KEY, VERSION_VALUE );
		errorElement.setAttribute( TYPE_KEY, APPLICATION_TYPE );
		
		// If the classification is not null, it takes precedence.
		String localSource = source;
		// A non-empty classification replaces source, so a null source is accepted when the status
		// has a classification.
		if( errorStatus.getClassification() != null &&
		    !StringFunctions.isEmpty(errorStatus.getClassification())
		    )
		{
			localSource = errorStatus.getClassification();
		}
		
		// Add the common fields to the error element.
		addCommonFields( errorElement, errorStatus, localSource, retryable );
		
		// APPLICATION_TYPE-specific fields.
		CoreXMLFunctions.addElement( errorElement, SEVERITY_KEY, errorStatus.getSeverity() );
		
		// Locale.US gives en and Locale.CHINA gives zh; any other language, for example fr,
		// throws. The parsers accept the same two.
		String language = locale.getLanguage();
		CoreXMLFunctions.addElement( errorElement, LANGUAGE_KEY, language );

		if( language.equals(Locale.US.getLanguage()) )
		{
			CoreXMLFunctions.addElement( errorElement, MESSAGE_KEY, errorStatus.getEnglishDescription() );
		}
		else if( language.equals(Locale.CHINA.getLanguage()) )
		{
			CoreXMLFunctions.addElement( errorElement, MESSAGE_KEY, errorStatus.getChineseDescription() );
		}
		else
		{
			throw new IllegalArgumentException("Unrecognizable language: " + locale);
		}

		// The application extension requires special handling and so is last.
		if( errorStatus.getApplicationExtension() != null )
		{
			// An XMLDocumentHandler is embedded as XML under APPLICATION_EXTENSION; any other
			// object is written as its toString text.
			if( errorStatus.getApplicationExtension() instanceof XMLDocumentHandler )
			{
				CoreXMLFunctions.addDocument( errorElement, 
											  APPLICATION_EXTENSION_KEY, 
										      (XMLDocumentHandler)errorStatus.getApplicationExtension() );
			}
			else
			{
				CoreXMLFunctions.addElement( errorElement, APPLICATION_EXTENSION_KEY, 
				                             errorStatus.getApplicationExtension().toString() ); 
			}
		}
		
		// Done, attach to the document.
		xml.getRootElement().appendChild( errorElement );
	}
	
	
	// Add the common fields to an error element. This routine factors out the
	// work that is common to the application and system error methods.
	private static void addCommonFields( TXElement errorElement,
	                                     ErrorStatus errorStatus, 
	                                     String source,
	                                     boolean retryable )
		throws IllegalArgumentException
	{
		// Only null and empty are rejected here; the caller has already applied the classification
		// override.
		if( source == null || StringFunctions.isEmpty(source) )
		{
			throw new IllegalArgumentException("Non empty 'source' must be provided");
		}
		
		CoreXMLFunctions.addElement( errorElement, SOURCE_KEY, source );
		String id = errorStatus.getErrorID();
		// ID is written only when non-empty. Without it the parsers build a plain ErrorStatus
		// instead of a KeyedErrorStatus.
		if( id != null && !StringFunctions.isEmpty(id) )
		{
			CoreXMLFunctions.addElement( errorElement, ID_KEY, id );
		}
		// RETRYABLE is always written, because isRetryable and isRetryableElement throw when it is
		// missing.
		CoreXMLFunctions.addElement( errorElement, RETRYABLE_KEY, BooleanFormatter.toCompactString(retryable) );
		// DETAILS is written even when empty, but the parsers keep it only when non-empty.
		if( errorStatus.getDetails() != null ) 
		{
			CoreXMLFunctions.addElement( errorElement, DETAILS_KEY, errorStatus.getDetails() );
		}
	}

	
	/**
	 * Add a system-level error to the specified XML element.
	 * 
	 * @param xml the XML element to which the error should be added.
	 * This object should be the initialized XML response document element.
	 * @param errorStatus the error status to convert to XML.
	 * @param source the component identification of the ultimate source of the error.
	 * @param retryable true if the operation is potentially retryable. 
	 * 
	 * @throws IllegalArgumentException if something is wrong with a parameter.
	 */
	public static void addSystemError( XMLElementHandler xml,
	                                   ErrorStatus errorStatus,
									   String source,
									   boolean retryable)
		throws IllegalArgumentException
	{
		// Create the ERROR element
		TXElement errorElement = (TXElement)xml.getRootElement().getOwnerDocument().createElement( ERROR_ELEMENT );
		errorElement.setAttribute( VERSION_KEY, VERSION_VALUE );
		// A system error carries only the English description and no SEVERITY or LANGUAGE, which
		// the parsers require only for APPLICATION errors.
		errorElement.setAttribute( TYPE_KEY, SYSTEM_TYPE );

		// If the classification is not null, it takes precedence.
		String localSource = source;
		if( errorStatus.getClassification() != null &&
		    !StringFunctions.isEmpty(errorStatus.getClassification())
		    )
		{
			localSource = errorStatus.getClassification();
		}
		
		// Add the common fields to the error element.
		addCommonFields( errorElement, errorStatus, localSource, retryable );
		
		// SYSTEM_TYPE-specific fields.
		CoreXMLFunctions.addElement( errorElement, MESSAGE_KEY, errorStatus.getEnglishDescription() );
		
		// Done, attach to the document.
		xml.getRootElement().appendChild( errorElement );
	}


	/**
	 * Add an error for the specified throwable to the specified XML element,
	 * taking the retryable value from the throwable.
	 * 
	 * @param xml the XML element to which the error should be added.
	 * This object should be the initialized XML response document element.
	 * @param e the throwable object to format as error details. 
	 * @param source the component identification of the ultimate source of the error.
	 *       
	 * @throws IllegalArgumentException if something is wrong with a parameter.
	 */
	public static void addThrowableError( XMLElementHandler xml, 
	                                      Throwable e,
	                                      String source )
		throws IllegalArgumentException
	{
		// ResException.isRetryable(e) is used only when e is neither a ResException nor a
		// ResRuntimeException; those report their own flag.
		addThrowableErrorWithRetry( xml, e, source, ResException.isRetryable(e) );
	}


	/**
	 * Add an error for the specified throwable to the specified XML element.
	 * ResException and ResRuntimeException are reported through their error
	 * status as system errors; any other throwable is reported as a
	 * SYSTEM_TYPE error carrying its message.
	 * 
	 * @param xml the XML element to which the error should be added.
	 * This object should be the initialized XML response document element.
	 * @param e the throwable object to format as error details. 
	 * @param source the component identification of the ultimate source of the error.
	 * @param retryable the retryable value used for throwables that are neither
	 * a ResException nor a ResRuntimeException.
	 *       
	 * @throws IllegalArgumentException if something is wrong with a parameter.
	 */
	public static void addThrowableErrorWithRetry( 	XMLElementHandler xml, 
	                                       			Throwable e,
	                                       			String source,
	                                       			boolean retryable )
			throws IllegalArgumentException
	{
		if( e instanceof ResException )
		{
			addSystemError( xml, 
			                ((ResException)e).getErrorStatus(),
			                source,
			                ((ResException)e).isRetryable() );
		}
		else if( e instanceof ResRuntimeException )
		{
			ErrorStatus statusEx = ((ResRuntimeException)e).getErrorStatus();
			String localSource = source;
			if( statusEx.hasClassification() )
			{
				localSource = statusEx.getClassification();	
			}
			
			addSystemError( xml, 
			                statusEx,
			                localSource,
			                ((ResRuntimeException)e).isRetryable() );
		}
		else
		{
			// Create the ERROR element
			TXElement errorElement = (TXElement)xml.getRootElement().getOwnerDocument().createElement( ERROR_ELEMENT );
			errorElement.setAttribute( VERSION_KEY, VERSION_VALUE );
			errorElement.setAttribute( TYPE_KEY, SYSTEM_TYPE );
			
			// Checked here because addCommonFields is bypassed; nothing is appended if it throws.
			if( source == null || StringFunctions.isEmpty(source) )
			{
				throw new IllegalArgumentException("Non empty 'source' must be provided");
			}
			CoreXMLFunctions.addElement( errorElement, SOURCE_KEY, source );
			CoreXMLFunctions.addElement( errorElement, RETRYABLE_KEY, BooleanFormatter.toCompactString(retryable) );
			
			String message = e.getMessage();
			// Falls back to the class name so MESSAGE is never missing, which both parsers
			// require.
			if( message == null )
			{
				message = e.getClass().getName();
			}
			CoreXMLFunctions.addElement( errorElement, MESSAGE_KEY, message );
			
			// Done, attach to the document.
			xml.getRootElement().appendChild( errorElement );
		}
	}
	
	
	/**
	 * Returns an ErrorStatus object containing the information 
	 * set in the specified XML data node.
	 * 
	 * @param xml the error node of the response XML data.
	 * 
	 * @return the object containing the error status information.
	 * 
	 * @throw ErrorStatusException if an error occurs while retrieving the 
	 *        error status information, such as missing or invalid values.
	 */
	public static ErrorStatus parseErrorStatus(XMLElementHandler xml) throws ErrorStatusException
	{
		ErrorStatus errorStatus = null;
		
		// See what type we have.
		String type = xml.getAttribute( TYPE_KEY );
		// TYPE, SOURCE and MESSAGE are required for every type; ID is optional and selects
		// KeyedErrorStatus when present.
		requireField( type, TYPE_KEY );

		String source = xml.getString( SOURCE_KEY );
		requireField( source, SOURCE_KEY );

		String id = xml.getString( ID_KEY );
		String description = xml.getString( MESSAGE_KEY );
		requireField( description, MESSAGE_KEY );
		
		if( type.equals(SYSTEM_TYPE) )
		{
			if( id == null )
			{
				// SYSTEM errors carry no SEVERITY, so E is used.
				errorStatus = new ErrorStatus( "E", description, description );
			}
			else
			{
				errorStatus = new KeyedErrorStatus( source, id, "E", description, description );
			}
		}
		else if( type.equals(APPLICATION_TYPE) )
		{
			String severity = xml.getString( SEVERITY_KEY );
			requireField( severity, SEVERITY_KEY );

			String language = xml.getString( LANGUAGE_KEY );
			requireField( language, LANGUAGE_KEY );
			// The language is only checked against en and zh; it is not kept in the status.
			if( !language.equals(Locale.US.getLanguage()) && !language.equals(Locale.CHINA.getLanguage()) )
			{
				throw new ErrorStatusException( "Unrecognized languagee: " + language );
			}
			
			// The message text serves as both the short and the detailed description.
			if( id == null )
			{
				errorStatus = new ErrorStatus( severity, description, description );
			}
			else
			{
				errorStatus = new KeyedErrorStatus( source, id, severity, description, description );
			}
		}
		else
		{
			// Unknown
			throw new ErrorStatusException( "Unrecognized error type: " +  type );						
		}

		// Put the details in there too, if we have any.
		String details = xml.getString( DETAILS_KEY );
		// Empty details are dropped, so an empty DETAILS does not survive a round trip.
		if( details != null && !StringFunctions.isEmpty(details) )
		{
			errorStatus.setDetails( details );
		}
		
		return errorStatus;
	}
	
	
	/**
	 * Parse the XML element and return an ErrorStatus object for it.
	 * @param e the ERROR element to parse.
	 * @return the rebuilt ErrorStatus object.
	 * @throws ErrorStatusException if the ERROR element can't be parsed.
	 */
	public static ErrorStatus parseErrorStatusElement(Element e) throws ErrorStatusException
	{
		// Mirrors parseErrorStatus for a DOM Element; keep the two in step.
		ErrorStatus errorStatus = null;
		
		// See what type we have.
		String type = e.getAttribute( TYPE_KEY );
		// DOM getAttribute returns an empty string for an absent attribute, so a missing TYPE
		// passes this check and is reported as an unrecognized type.
		requireField( type, TYPE_KEY );

		String source = XMLGet.getString( e, SOURCE_KEY );
		requireField( source, SOURCE_KEY );

		String id = XMLGet.getString( e, ID_KEY );
		String description = XMLGet.getString( e, MESSAGE_KEY );
		requireField( description, MESSAGE_KEY );
		
		if( type.equals(SYSTEM_TYPE) )
		{
			if( id == null )
			{
				errorStatus = new ErrorStatus( "E", description, description );
			}
			else
			{
				errorStatus = new KeyedErrorStatus( source, id, "E", description, description );
			}
		}
		else if( type.equals(APPLICATION_TYPE) )
		{
			String severity = XMLGet.getString( e, SEVERITY_KEY );
			requireField( severity, SEVERITY_KEY );

			String language = XMLGet.getString( e, LANGUAGE_KEY );
			requireField( language, LANGUAGE_KEY );
			if( !language.equals(Locale.US.getLanguage()) && !language.equals(Locale.CHINA.getLanguage()) )
			{
				throw new ErrorStatusException( "Unrecognized languagee: " + language );
			}
			
			// The message text serves as both the short and the detailed description.
			if( id == null )
			{
				errorStatus = new ErrorStatus( severity, description, description );
			}
			else
			{
				errorStatus = new KeyedErrorStatus( source, id, severity, description, description );
			}
		}
		else
		{
			// Unknown
			throw new ErrorStatusException( "Unrecognized error type: " +  type );						
		}

		// Put the details in there too, if we have any.
		String details = XMLGet.getString( e, DETAILS_KEY );
		if( details != null && !StringFunctions.isEmpty(details) )
		{
			errorStatus.setDetails( details );
		}
		
		return errorStatus;
	}

	
	/**
	 * Parse the document to determine whether the exception is retryable.
	 * 
	 * @param xml the XML document handler.
	 * 
	 * @return true if the ERROR element identifies a retryable error.
	 * 
	 * @throw KeyNotFoundException if the retryable element is missing.
	 *
	 * @throw IllegalArgumentException if the value of the retryable
	 * element is invalid.
	 */
	public static boolean isRetryable(XMLElementHandler xml)
		throws KeyNotFoundException, IllegalArgumentException
	{
		// A missing element throws KeyNotFoundException; the value is decoded by
		// BooleanFormatter.fromCompactString, the reverse of the writers' toCompactString.
		String oString = xml.getString(RETRYABLE_KEY);
		if(oString == null)
		{
			throw new KeyNotFoundException("Missing XML element named: " + RETRYABLE_KEY);
		}
		return (BooleanFormatter.fromCompactString(oString));
	}
	

	/**
	 * Parse the ERROR element to determine whether the exception is retryable.
	 * 
	 * @param errorElement the ERROR element. 
	 * @return true if the ERROR element identifies a retryable error.
	 * @throws KeyNotFoundException if the retryable element is missing or invalid.
	 */
	public static boolean isRetryableElement(Element errorElement)
		throws KeyNotFoundException, IllegalArgumentException
	{
		Boolean oBoolean = XMLGet.getBoolean(errorElement, RETRYABLE_KEY);
		// A null result is reported as a missing or bad element.
		if(oBoolean == null)
		{
			throw new KeyNotFoundException("Missing or bad XML element named: " + RETRYABLE_KEY);
		}
		return(oBoolean.booleanValue());
	}
	
	
	// Throw an exception if the required element is null.
	private static void requireField( Object o, String name )
		throws ErrorStatusException
	{
		// Only null is rejected; an empty string passes.
		if( o == null )
		{
			throw new ErrorStatusException( "Missing field: " + name );
		}
	}

}

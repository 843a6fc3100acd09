package com.zalroren.esb.appserver;

import com.ibm.xml.parser.Child;
import com.ibm.xml.parser.TXElement;
import com.zalroren.base.core.GlobalsRegistry;
import com.zalroren.base.core.InstanceFactory;
import com.zalroren.base.core.OperationalContext;
import com.zalroren.base.core.OperationalContexts;
import com.zalroren.base.core.ResSystem;
import com.zalroren.base.exceptions.ApplicationProcessingException;
import com.zalroren.base.exceptions.ErrorStatus;
import com.zalroren.base.message.common.TransactionParsingException;
import com.zalroren.base.util.ByteReader;
import com.zalroren.base.util.StopWatch;
import com.zalroren.base.util.StopWatchTimeInterval;
import com.zalroren.xml.common.XMLDocumentHandler;
import com.zalroren.xml.common.XMLElementHandler;
import com.zalroren.xml.common.XMLParsingException;
import org.w3c.dom.Node;

import java.util.Enumeration;
import java.util.Vector;

public abstract class XmlRequestDispatcher extends AppServerBase
{
	/**
	 * This is the well-known name of the broker instance factory
	 */
	public static final String BROKER_GROUP_NAME = "Business Function Request Brokers";
	/**
	 * Instance factory that maps business function names to brokers.
	 */
	protected static InstanceFactory brokerFactory = new InstanceFactory( BROKER_GROUP_NAME, 10 );

	/**
	 * Error code for the dispatch policy.
	 */
	public static final String POLICY_CODE = "DPOLCY01";

	private boolean continueOnError = false;

	/**
	 * Default constructor
	 */
	protected XmlRequestDispatcher()
	{
		super();
	}

	/**
	 * Assigns a new, unused operational context to the current execution thread and
	 * names the thread after it.
	 */
	public static void assignThreadContext()
	{
		// Give this thread an operation context
		Thread currentThread = Thread.currentThread();

		String contextName = null;

		int hashValue = currentThread.hashCode();

		// To create an unused context we must make sure no thread is currently using this name
		boolean unused = false;
		OperationalContexts lock = OperationalContexts.getDefaultInstance();
		synchronized ( lock )
		{
			while ( unused == false )
			{
				contextName = "OC." + Integer.toHexString( hashValue );

				if ( lock.isContextValid( contextName ) )
				{
					// This context is spoken for
					++hashValue;
				}
				else
				{
					unused = true;
				}
			}

			lock.putContext( contextName, new OperationalContext() );
		}

		currentThread.setName( contextName );
	}

	/**
	 * Parses the payload as an XML document, dispatches it and returns the response
	 * document as a message list.
	 */
	public MessageList apply( MessagePayload messagePayload )
	throws TransactionParsingException
	{
		XMLDocumentHandler requestDocument = null;
		byte[] arrivedData = messagePayload.getData();
		try
		{
			requestDocument = XMLDocumentHandler.createFromReader( new ByteReader( arrivedData ) );
		}
		catch (XMLParsingException t)
		{
			ResSystem.getLog().reportException(
					t,
					"Unparseable XML document received" + ResSystem.lineSeparator + ResSystem.lineSeparator + new String( arrivedData ) );
		}

		XMLDocumentHandler responseDocument = dispatchDocument( requestDocument );

		MessageList responses = new MessageList();
		responses.addMessage( responseDocument.getBytes() );

		return responses;
	}

	/**
	 * Use the children of inDocument to build a response document.
	 */
	public XMLDocumentHandler dispatchDocument( XMLDocumentHandler inDocument )
	{
		StopWatchTimeInterval timeIntervalObject = startDispatchTimer();

		XMLDocumentHandler responseDocument = new XMLDocumentHandler( "RESPONSE" );

		if ( inDocument == null )
		{
			// The request document did not even parse, return an error
			ErrorXml.addSystemError(
				responseDocument,
				new ErrorStatus( "Malformed XML document rejected" ),
				this.getClass().getName(),
				true );

			return responseDocument;
		}

		// Get a vector containing the elements for each request
		Enumeration rootElements = inDocument.getRootElement().elements();

		// Remove any non-elements
		Vector requestElements = new Vector();
		while ( rootElements.hasMoreElements() )
		{
			// The mix of elements, whitespace and junk under the top-level
			// element makes it hard to unravel
			Child nextChild = (Child) rootElements.nextElement();
			if ( nextChild.getNodeType() == Node.ELEMENT_NODE )
			{
				requestElements.addElement( nextChild );
			}
		}

		boolean threadWasAssignedContext = false;

		Thread currentThread = Thread.currentThread();
		String currentThreadName = currentThread.getName();

		// Dispatch each sub-element to the appropriate broker and add its response to the
		// complete document
		OperationalContext currentContext = OperationalContexts.getCurrentContext();
		if ( currentContext == null )
		{
			// Give this thread an operation context
			assignThreadContext();
			threadWasAssignedContext = true;
		}

		XmlProcessingTask broker = null;
		try
		{
			for ( int requestIndex = 0; requestIndex < requestElements.size(); requestIndex++ )
			{
				broker = null;

				// Use the element name to find the correct broker
				TXElement nextElement = (TXElement) requestElements.elementAt( requestIndex );

				broker = lookupBroker( nextElement.getNSLocalName() );
				broker.initializeHandlers( new XMLElementHandler( nextElement ), responseDocument );

				// And now it dispatches the event and adds the response to the response document
			}
		}
		catch ( ApplicationRequestException appException )
		{
			// Add the error to the end of the response document
			if ( appException.isRetryable() )
			{
				responseDocument = new XMLDocumentHandler( "RESPONSE" );
			}
			ErrorXml.addThrowableError(
				responseDocument,
				appException,
				(broker == null ? this.getClass().getName() : broker.getClass().getName()) );
		}
		catch ( ExceptionInInitializerError t )
		{
			// Report the error with the original input text included, then either
			// rethrow it or send back an error in the XML document

			ResSystem.getLog().reportException( t, "While dispatching an XML document (to follow)" );
			ResSystem.getLog().reportException( t.getException(), "While dispatching an XML document (to follow)" );
			ResSystem.getLog().bulkNote( inDocument.toString() );
			if ( isContinueOnError() )
			{
				ErrorXml.addThrowableErrorWithRetry(
					responseDocument,
					t.getException(),
					(broker == null
						? this.getClass().getName()
						: broker.getClass().getName()),
					false );
			}
			else
			{
				throw t;
			}
		}
		catch ( ApplicationProcessingException appException )
		{
			if ( isContinueOnError() )
			{
				ErrorXml.addApplicationError(
					responseDocument,
					appException.getErrorStatus(),
					(broker == null ? this.getClass().getName() : broker.getClass().getName()),
					XmlProcessingTask.getDefaultLocale(),
					appException.isRetryable() );
			}
			else
			{
				throw appException;
			}
		}
		catch ( RuntimeException t )
		{
			// Report the error with the original input text included, then either
			// rethrow it or send back an error in the XML document

			ResSystem.getLog().reportException( t, "While dispatching an XML document (to follow)" );
			ResSystem.getLog().bulkNote( inDocument.toString() );
			if ( isContinueOnError() )
			{
				ErrorXml.addThrowableErrorWithRetry(
					responseDocument,
					t,
					(broker == null
						? this.getClass().getName()
						: broker.getClass().getName()),
					false );
			}
			else
			{
				throw t;
			}
		}
		finally
		{
			if ( threadWasAssignedContext )
			{
				OperationalContexts.getDefaultInstance().removeContext( currentThread.getName() );
				currentThread.setName( currentThreadName );
			}
			stopTimer( timeIntervalObject );
		}

		return responseDocument;
	}

	public static InstanceFactory getBrokerFactory()
	{
		return brokerFactory;
	}

	protected StopWatch getStopWatch()
	{
		return (StopWatch) GlobalsRegistry.registeredAt( "Globals.Stopwatch" );
	}

	public boolean isContinueOnError()
	{
		return continueOnError;
	}

	/**
	 * Returns the instance of the broker which will process events with the specific type.
	 * If the event type has no registered broker the error is logged and a default broker
	 * is returned.
	 */
	public static XmlProcessingTask lookupBroker( String eventName )
	{
		XmlProcessingTask broker = (XmlProcessingTask) brokerFactory.manufactureInstance( eventName );

		if ( broker == null )
		{
			ResSystem.getLog().note(
				"E",
				POLICY_CODE,
				"Dispatch policy could not resolve " + eventName + " to a registered broker." );

			return new RequestBrokerTask();
		}

		return broker;
	}

	public void setContinueOnError( boolean b )
	{
		continueOnError = b;
	}

	/**
	 * Starts the stop watch if there is one in Globals
	 */
	protected StopWatchTimeInterval startDispatchTimer()
	{
		StopWatch stopWatch = getStopWatch();
		if ( stopWatch == null ) return null;
		return stopWatch.start( "XML dispatch" );
	}

	/**
	 * Stops a TimeInterval if there is a stop watch in Globals
	 */
	public void stopTimer( StopWatchTimeInterval timeIntervalObject )
	{
		// Stop the dispatch time interval
		if ( timeIntervalObject == null ) return;
		StopWatch stopWatch = getStopWatch();
		if ( stopWatch != null )
		{
			stopWatch.stop( timeIntervalObject );
		}
	}
}

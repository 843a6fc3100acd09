package com.zalroren.esb.socket.base;

import com.zalroren.base.core.ResSystem;
import com.zalroren.base.message.common.TransactionParsingException;

import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sends a messages over a socket connection. This class does not wait for a
 * response to the message.
 *
 */
public class AsynchronousClientConnection extends SocketClient implements Runnable {
  // sender thread fields
  private SocketMessage outgoingMessage;
  private Thread senderThread;

  /**
   * This <code>Sender</code> will use the information in the named
   * configuration section to define how and where to send the messages.
   *
   * @param aHostName     the String address of the target host
   * @param aPort         the port already opened at the host
   * @param configKey     the name of the configuration section.
   * @exception UnknownHostException
   *                the connection address could not be opened.
   * @exception InstantiationException
   *                a configuration value did not parse properly.
   */
  public AsynchronousClientConnection(String aHostName, int aPort, String configKey) throws UnknownHostException, InstantiationException {
    super(aHostName, aPort, configKey);
  }

  /**
   * This <code>Sender</code> will use the information in the named
   * configuration section to define how and where to send the messages.
   * 
   * @param configKey     the name of the configuration section.
   * @exception UnknownHostException
   *                the connection address could not be opened.
   * @exception InstantiationException
   *                a configuration value did not parse properly.
   */
  public AsynchronousClientConnection(String configKey) throws UnknownHostException, InstantiationException {
    super(configKey);
  }

  /**
   * Tests connection state
   * @return boolean always false for this sender.
   */
  @Override
  protected boolean isConnected() {
    return false;
  }
  
	/**
	 * start sending the message
	 */
  @Override
	public void run() {
		
		// Set before the socket is opened and cleared in the finally block, so it is true only
		// while run is active.
		connected = true;
		
		try {
			socket = new Socket(address, port);

			connection = new MessageWriter(socket.getOutputStream());

			if (isBinaryPayload()) {
				// isConnected always returns false here, so binary payloads are always sent with
				// the header option off.
				outgoingMessage.setHeaderOption(isConnected());
			}

			boolean payloadIncludesLengthField = ResSystem.getConfig().getBooleanProperty(
					getConfigKey(), "MessageLengthSizeIncluded", false);

			connection.writeFrame(outgoingMessage.getBytes(), outgoingMessage
					.length(), createMessageFormat(),
					payloadIncludesLengthField);
		} catch (Exception e) {
			ResSystem.getLog().reportException(e, "Error in AsynchronousClientConnection run method.");
			// Failures are only logged; the caller of send has already returned and never sees
			// them.
			return;
		} finally {
			// Runs on success and on failure, so the socket opened above is always released.
			release();
			connected = false;
		}
	}
	
	/**
	 * send the message, once the previous send on this connection is written
	 */
	public synchronized void send(byte[] aMessage) throws SocketConnectionException {
		try {
			// Waits for the previous sender so outgoingMessage is not replaced while run is still
			// writing it. The method is synchronized, so only one caller replaces it at a time.
			if (senderThread != null)
				senderThread.join();
			outgoingMessage = new SocketMessage(aMessage, getConfigKey(),
					isBinaryPayload(), false);
		}
		catch (TransactionParsingException tpe) {
			ResSystem.getLog().reportException(tpe, "Error while creating a ConnectionMessage");
			throw new SocketConnectionException(
					"Error while creating a ConnectionMessage");
		}
		catch (InterruptedException ie) {
			// Restores the interrupt status so the caller can still see it.
			Thread.currentThread().interrupt();
			throw new SocketConnectionException("Interrupted while waiting for the previous send");
		}
		// Each message gets its own thread, which reads the outgoingMessage set above.
		senderThread = new Thread(this);
		senderThread.start();
	}

	/**
	 * send the message
	 */
	public static void sendMessage(String connKey, byte[] aMessage) throws SocketConnectionException, UnknownHostException, InstantiationException {
		// A new connection for every call, so separate calls are not ordered with respect to each
		// other.
		AsynchronousClientConnection connection = new AsynchronousClientConnection(connKey);
		connection.send(aMessage);
	}
}

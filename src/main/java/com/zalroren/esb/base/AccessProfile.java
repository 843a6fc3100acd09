package com.zalroren.esb.base;

/**
 * 
 * Used to pass profile information between layers.
 *
 */

public class AccessProfile {

	/**
	 * The IP of the requester.
	 */
	private String requesterIP = null;

	/**
	 * Identifies the requester where there is no IP.
	 */
	private String identifier = null;

	/**
	 * The uri of a request.
	 */
	private String requestURI = null;

	/**
	 * Whether the request was successful or not.
	 */
	private boolean requestSucc = true;

	/**
	 * Whether this AccessProfile is for sync or async messages.
	 */
	private boolean synchronous = true;

	public AccessProfile(){}

	/**
	 * @return Returns the synchronous.
	 */
	public boolean isSynchronous()
	{
		return synchronous;
	}

	/**
	 * @param synchronous The synchronous to set.
	 */
	public void setSynchronous(boolean synchronous)
	{
		this.synchronous = synchronous;
	}

	/**
	 * @return Returns the requestSucc.
	 */
	public boolean isRequestSucc()
	{
		return requestSucc;
	}

	/**
	 * @param requestSucc The requestSucc to set.
	 */
	public void setRequestSucc(boolean requestSucc)
	{
		this.requestSucc = requestSucc;
	}

	/**
	 * @return Returns the identifier.
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	/**
	 * @param num The identifier to set.
	 */
	public void setIdentifier(String num)
	{
		this.identifier = num;
	}

	/**
	 * @return Returns the requester IP.
	 */
	public String getRequesterIP()
	{
		return requesterIP;
	}

	/**
	 * @param ip The requester IP to set.
	 */
	public void setRequesterIP(String ip)
	{
		this.requesterIP = ip;
	}

	/**
	 * @return Returns the requestURI.
	 * Returns null if a request URI has not been set.
	 */
	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * @param requestURI The requestURI to set.
	 */
	public void setRequestURI(String requestURI) {
		this.requestURI = requestURI;
	}


}

/*
 * Wraps a KeyedErrorStatus as a ResException and keeps its error ID readable through getErrorCode.
 */
package com.zalroren.ua.adapter.exceptions;

import com.zalroren.base.exceptions.KeyedErrorStatus;
import com.zalroren.base.exceptions.ResException;

public class AdapterException extends ResException {

	private static final long serialVersionUID = -8126153538008095775L;

	private String errorCode;
	
	public AdapterException(KeyedErrorStatus status) {
		super(status);
		// The code is read from the status once, at construction time.
		errorCode = status.getErrorID();
	}
	
	public String getErrorCode()
	{
		return errorCode;
	}
}

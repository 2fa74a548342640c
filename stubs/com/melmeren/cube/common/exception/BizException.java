package com.melmeren.cube.common.exception;

/**
 * Stand-in for the host framework's business exception: an unchecked exception whose message is
 * shown to the caller.
 */
public class BizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BizException(String message) {
		super(message);
	}

	public BizException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message is a String.format pattern filled with args.
	 */
	public BizException(String format, Object... args) {
		super(String.format(format, args));
	}
}

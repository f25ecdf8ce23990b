/*
 * Carries either a background task's value or the exception it raised.
 */
package com.galsanor.auctioneer.tools;

public class AsyncTaskResult<T> {
	public T value;
	public Exception exception;
}

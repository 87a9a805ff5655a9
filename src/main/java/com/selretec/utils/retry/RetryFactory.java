/*
 * Builds Retry objects from a named limit. Code outside the package can only go this way, since
 * Retry's constructor is package-private.
 */
package com.selretec.utils.retry;

public class RetryFactory {

	/**
	 * How long a Retry goes on trying. A soft limit lets the try under way finish.
	 */
	public enum Limit {
		/**
		 * 5 minutes, 300000 ms.
		 */
		SOFT5MIN(5 * 60 * 1000L);

		private final long millis;

		Limit(long millis) {
			this.millis = millis;
		}
	}

	/**
	 * @param answers failures of these classes are the callee's own answer, rethrown at once
	 */
	public static Retry build(Limit limit, Class<?>[] answers) {
		return new Retry(limit.millis, answers);
	}

}

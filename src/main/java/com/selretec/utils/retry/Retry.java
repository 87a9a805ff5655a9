/*
 * The deadline is fixed when run starts. Before each pause the loop checks whether the pause would
 * end past that deadline.
 */
package com.selretec.utils.retry;

import java.util.concurrent.Callable;

/**
 * Calls a Callable until it returns. A failure of one of the answer classes is rethrown at once;
 * any other failure is tried again after a short pause, until the time limit has passed, and then
 * rethrown.
 */
public class Retry {

	static final long PAUSE_MILLIS = 1000;

	private final long limitMillis;

	private final Class<?>[] answers;

	Retry(long limitMillis, Class<?>[] answers) {
		this.limitMillis = limitMillis;
		this.answers = answers;
	}

	public <T> T run(Callable<T> callable) throws Exception {
		long end = System.currentTimeMillis() + limitMillis;
		while (true) {
			try {
				return callable.call();
			} catch (Exception e) {
				for (Class<?> answer : answers) {
					if (answer.isInstance(e)) {
						throw e;
					}
				}
				// With a 2000 ms limit, the calls come at about 0 and 1000 ms. At about 1000 ms,
				// now plus 1000 passes the deadline, so the second failure is rethrown. The limit
				// is therefore exceeded by at most one call's length.
				if (System.currentTimeMillis() + PAUSE_MILLIS > end) {
					throw e;
				}
				// An interrupt here ends run with InterruptedException instead of the call's
				// failure.
				Thread.sleep(PAUSE_MILLIS);
			}
		}
	}

}

/*
 * Checks Retry's three outcomes. An answer class is rethrown after one call, another failure is
 * retried after one pause, and retrying stops once the limit passes.
 */
package com.selretec.utils.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryTest {

	@Test
	void answerClassIsRethrownAtOnce() {
		AtomicInteger calls = new AtomicInteger();
		IllegalStateException answer = new IllegalStateException("fault");
		Retry retry = RetryFactory.build(RetryFactory.Limit.SOFT5MIN, new Class[] { IllegalStateException.class });
		// assertSame shows the very exception object comes back, not a wrapper.
		assertSame(answer, assertThrows(IllegalStateException.class, () -> retry.run(() -> {
			calls.incrementAndGet();
			throw answer;
		})));
		// A single call means there was no pause and no retry.
		assertEquals(1, calls.get());
	}

	@Test
	void otherFailureIsTriedAgainAfterOnePause() throws Exception {
		AtomicInteger calls = new AtomicInteger();
		Retry retry = RetryFactory.build(RetryFactory.Limit.SOFT5MIN, new Class[] { IllegalStateException.class });
		long start = System.currentTimeMillis();
		String result = retry.run(() -> {
			if (calls.incrementAndGet() == 1) {
				throw new ConnectException("not listening yet");
			}
			return "answered";
		});
		long elapsed = System.currentTimeMillis() - start;
		assertEquals("answered", result);
		assertEquals(2, calls.get());
		// One pause of 1000 ms is the floor; the upper bound leaves slack for a slow machine.
		assertTrue(elapsed >= Retry.PAUSE_MILLIS && elapsed < 2 * Retry.PAUSE_MILLIS + 1000, "took " + elapsed);
	}

	@Test
	void otherFailureIsRethrownOnceTheLimitHasPassed() {
		AtomicInteger calls = new AtomicInteger();
		// The package-private constructor allows a 2000 ms limit, which RetryFactory's one limit
		// cannot give.
		Retry retry = new Retry(2 * Retry.PAUSE_MILLIS, new Class[0]);
		assertThrows(IOException.class, () -> retry.run(() -> {
			calls.incrementAndGet();
			throw new IOException("never listening");
		}));
		// Calls at about 0 and 1000 ms always happen. At the second failure, now plus 1000 usually
		// passes the deadline and ends the loop. If the clock reads exactly the deadline, a third
		// call comes at about 2000 ms, so the count is 2 or 3.
		assertTrue(calls.get() >= 2 && calls.get() <= 3, "calls: " + calls.get());
	}

}

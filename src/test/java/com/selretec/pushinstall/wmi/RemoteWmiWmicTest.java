/*
 * Checks how wmic output bytes become rows. A CLASS line comes first, then a tab-separated header,
 * then one map per line keyed by the header names.
 */
package com.selretec.pushinstall.wmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RemoteWmiWmicTest {

	@Test
	void parsesClassHeaderAndRows() throws Exception {
		List<Map<String, Object>> rows = RemoteWmiWmic.parseWmicOutput(
				"CLASS: Win32_Processor\nArchitecture\tName\n9\tcpu0\textra\n0\tcpu1\n".getBytes());
		assertEquals(2, rows.size());
		assertEquals("9", rows.get(0).get("Architecture"));
		assertEquals("cpu1", rows.get(1).get("Name"));
		assertEquals(2, rows.get(0).size());
		// A trailing empty field still gives its key, with an empty string as the value.
		assertEquals("", RemoteWmiWmic.parseWmicOutput("CLASS: X\nA\tB\n1\t\n".getBytes()).get(0).get("B"));
	}

	@Test
	void emptyOutputIsNoRowsAndOtherOutputIsRefused() throws Exception {
		assertTrue(RemoteWmiWmic.parseWmicOutput(new byte[0]).isEmpty());
		assertThrows(Exception.class, () -> RemoteWmiWmic.parseWmicOutput("ERROR: Login failed\n".getBytes()));
		// A row with fewer values than header names is refused, as is output without a CLASS line.
		// Empty output gives no rows.
		assertThrows(Exception.class, () -> RemoteWmiWmic.parseWmicOutput("CLASS: X\nA\tB\n1\n".getBytes()));
	}

}

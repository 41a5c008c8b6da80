/*
 * Checks that the first lookup at position 0 returns the break inserted at 0 and not the later one
 * at 5.
 */
package com.longtailvideo.jwplayer.model;

import com.longtailvideo.jwplayer.media.source.ad.AdBreak;

import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

public class IndexedItemCursorTest {
	@Test
	public void theFirstCallFindsTheItemsAtZero() {
		IndexedItemCursor<AdBreak> breaks = new IndexedItemCursor<AdBreak>();
		AdBreak atStart = new AdBreak(AdBreak.MID_ROLL, "0", "/a.xml");
		breaks.insert(0, atStart);
		breaks.insert(5, new AdBreak(AdBreak.MID_ROLL, "5", "/b.xml"));
		assertEquals(asList(atStart), breaks.getMatches(0));
	}
}

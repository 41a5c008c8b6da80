// Stands in for the caption track of the subtitleFile library (not served): the cues of one parsed file.
package main.java.subtitleFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class l {
	/** true when the file was read as WebVTT or SRT */
	public boolean m;
	/** the cues, in start order once g() has run */
	public final List<a_2> i = new ArrayList<a_2>();

	/** Sorts the cues by start time. */
	public void g() {
		Collections.sort(i, new Comparator<a_2>() {
			@Override
			public int compare(a_2 x, a_2 y) {
				return x.start < y.start ? -1 : (x.start == y.start ? 0 : 1);
			}
		});
	}

	/** The cue shown at ms (start <= ms < end), or null; the same instance each time. */
	public a_2 a(int ms) {
		for (a_2 cue : i) {
			if (cue.start > ms) {
				break;
			}
			if (ms < cue.end) {
				return cue;
			}
		}
		return null;
	}
}

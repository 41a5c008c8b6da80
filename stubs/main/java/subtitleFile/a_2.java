// Stands in for the caption cue of the subtitleFile library (not served).
package main.java.subtitleFile;

public class a_2 {
	/** start and end in ms */
	public final int start, end;
	/** the text, plain, lines joined by "\n" */
	public String e = "";

	public a_2(int start, int end) {
		this.start = start;
		this.end = end;
	}
}

// Stands in for the caption-file parser of the subtitleFile library (not served): reads one SRT or
// WebVTT file into a track of timed cues; both are read alike, by their timing lines.
package main.java.subtitleFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class e {
	private static final String TIME = "((?:\\d+:)?\\d+:\\d+[,.]\\d+)";
	private static final Pattern TIMING = Pattern.compile(TIME + "\\s*-->\\s*" + TIME);

	/** Parses a whole caption file; the name is not needed. */
	public l a(String fileName, InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		l track = new l();
		a_2 cue = null;
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = TIMING.matcher(line);
			if (m.find()) {
				cue = new a_2(time(m.group(1)), time(m.group(2)));
				track.i.add(cue);
			} else if (line.trim().isEmpty()) {
				cue = null;
			} else if (cue != null) {
				String text = line.replaceAll("<[^>]*>|\\{\\\\[^}]*\\}", "").replace("&lt;", "<").replace("&gt;", ">")
						.replace("&nbsp;", " ").replace("&amp;", "&");
				cue.e = cue.e.isEmpty() ? text : cue.e + "\n" + text;
			}
		}
		track.m = !track.i.isEmpty();
		return track;
	}

	/** [hh:]mm:ss,mmm or [hh:]mm:ss.mmm to ms */
	private static int time(String s) {
		String[] p = s.split("[:,.]");
		int n = p.length;
		int hours = n > 3 ? Integer.parseInt(p[0]) : 0;
		int ms = Integer.parseInt((p[n - 1] + "00").substring(0, 3));
		return ((hours * 60 + Integer.parseInt(p[n - 3])) * 60 + Integer.parseInt(p[n - 2])) * 1000 + ms;
	}
}

/*
 * Reads an HLS playlist line by line, checking the header and the numeric tags. In the same pass
 * it rebuilds a copy of the playlist in which every variant, segment and URI attribute is made
 * absolute against the base URL. Variants become ManifestQualityLevel entries, labelled and
 * flagged from their attributes; segment URIs are only counted. setBaseUrl() must come before
 * parse() for URIs to be resolved, and each parse() resets all state, so the getters report only
 * the last playlist read.
 */
package com.longtailvideo.jwplayer.media.adaptive.manifest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HLS playlist (m3u8) parser and writer. A master playlist gives its variants (EXT-X-STREAM-INF) as
 * quality levels; a media playlist lists its segments (EXTINF), and without EXT-X-ENDLIST (or
 * EXT-X-PLAYLIST-TYPE:VOD) it is live. URIs are resolved against the base URL; toString() writes
 * the playlist back out with absolute URIs.
 */
public class ManifestParser {
    /**
     * Matches KEY=value pairs in which a quoted value may contain commas, as in
     * CODECS="avc1.4d401f,mp4a.40.2".
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");
    /**
     * Any of these codec prefixes marks a variant as having video; a CODECS list with none of them
     * is treated as audio only.
     */
    private static final Pattern VIDEO_CODEC = Pattern.compile("avc|hvc|hev|vp0?[89]|av01");

    private String baseUrl;
    private final List<ManifestQualityLevel> levels = new ArrayList<ManifestQualityLevel>();
    private final StringBuilder playlist = new StringBuilder();
    private int segments;
    private boolean vod;

    /** Base for relative URIs: the URL of the playlist's folder. */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Reads one playlist, replacing what an earlier call read. */
    public void parse(InputStream in) throws IOException, ParseException {
        levels.clear();
        playlist.setLength(0);
        segments = 0;
        vod = false;
        Map<String, String> variant = null;
        boolean segment = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line = reader.readLine();
            // A byte-order mark before the header is tolerated; anything else on the first line
            // rejects the input at offset 0.
            if (line == null || !line.replace("\uFEFF", "").trim().equals("#EXTM3U")) {
                throw new ParseException("Not an M3U8 playlist", 0);
            }
            playlist.append("#EXTM3U\n");
            for (int n = 2; (line = reader.readLine()) != null; n++) {
                line = line.trim();
                // Blank lines and plain comments (a "#" not followed by "EXT") are also left out
                // of the rebuilt copy.
                if (line.isEmpty() || line.startsWith("#") && !line.startsWith("#EXT")) {
                    continue;
                }
                try {
                    if (line.startsWith("#EXT-X-STREAM-INF:")) {
                        variant = attributes(line);
                    } else if (line.startsWith("#EXTINF:")) {
                        // This duration and the two integer tags below are parsed only to reject
                        // malformed numbers; their values are not kept.
                        Double.parseDouble(value(line).split(",", 2)[0].trim());
                        segment = true;
                    } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                        Integer.parseInt(value(line));
                    } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                        Long.parseLong(value(line));
                    } else if (line.equals("#EXT-X-ENDLIST") || line.equals("#EXT-X-PLAYLIST-TYPE:VOD")) {
                        vod = true;
                    } else if (line.startsWith("#")) {
                        // Any other tag has each of its URI="..." attributes resolved in place.
                        line = resolveAttributes(line);
                    } else if (variant != null) {
                        line = resolve(line);
                        levels.add(level(variant, line, levels.size()));
                        variant = null;
                    } else if (segment) {
                        line = resolve(line);
                        segments++;
                        segment = false;
                    } else {
                        // A URI with no pending tag fails the whole parse.
                        throw new ParseException("URI without EXTINF or EXT-X-STREAM-INF at line " + n, n);
                    }
                } catch (NumberFormatException e) {
                    // The BANDWIDTH parsing inside level() also lands here, so a bad bandwidth
                    // fails with its line number.
                    throw new ParseException("Bad number at line " + n + ": " + line, n);
                }
                playlist.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
    }

    /** The playlist has variants. */
    public boolean isMasterPlaylist() {
        return !levels.isEmpty();
    }

    /** A master playlist with levels to pick from. */
    public boolean isValid() {
        // A playlist with variants that also counted segment URIs is not valid.
        return isMasterPlaylist() && segments == 0;
    }

    /** The variants, in playlist order, with absolute URLs. */
    public List<ManifestQualityLevel> getQualityLevels() {
        // The list belongs to the parser and is cleared by the next parse().
        return levels;
    }

    /** Not live: the playlist is complete (EXT-X-ENDLIST or PLAYLIST-TYPE VOD). */
    public boolean isVod() {
        return vod;
    }

    /** The playlist as read, with absolute URIs. */
    @Override
    public String toString() {
        return playlist.toString();
    }

    private static String value(String tag) {
        return tag.substring(tag.indexOf(':') + 1);
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(value(tag));
        while (m.find()) {
            // Quotes are stripped, so NAME="HD" gives HD.
            attributes.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return attributes;
    }

    /** Labelled by NAME, else by the height ("720p"), else by the bandwidth ("800 kbps"). */
    private static ManifestQualityLevel level(Map<String, String> attributes, String url, int index) {
        String name = attributes.get("NAME");
        String resolution = attributes.get("RESOLUTION");
        String codecs = attributes.get("CODECS");
        String bandwidth = attributes.get("BANDWIDTH");
        if (name == null) {
            // RESOLUTION=1280x720 gives "720p"; without a usable RESOLUTION, BANDWIDTH=800000
            // gives "800 kbps" and a missing BANDWIDTH gives "0 kbps".
            name = resolution != null && resolution.contains("x") ? resolution.substring(resolution.indexOf('x') + 1) + "p"
                    : (bandwidth == null ? 0 : Long.parseLong(bandwidth) / 1000) + " kbps";
        }
        boolean audioOnly = codecs != null && !VIDEO_CODEC.matcher(codecs).find();
        // The audio-only result is stored as the level's hidden flag.
        return new ManifestQualityLevel(name, url, index, audioOnly);
    }

    private String resolveAttributes(String tag) {
        Matcher m = URI_ATTRIBUTE.matcher(tag);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a "$" or "\" in a URL from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement("URI=\"" + resolve(m.group(1)) + "\""));
        }
        return m.appendTail(sb).toString();
    }

    private String resolve(String uri) {
        if (baseUrl == null) {
            return uri;
        }
        try {
            return new URI(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/").resolve(new URI(uri)).toString();
        } catch (Exception e) {
            // A URI that cannot be parsed is kept as written.
            return uri;
        }
    }
}

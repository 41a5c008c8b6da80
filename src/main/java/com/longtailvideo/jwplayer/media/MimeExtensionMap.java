/*
 * Maps MIME types to file extensions through one shared instance, including codec-level types such
 * as video/avc. A fixed table, filled once in the private constructor, is checked first. Android's
 * MimeTypeMap answers any type that the table lacks.
 */
package com.longtailvideo.jwplayer.media;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

public class MimeExtensionMap {
    /**
     * Created eagerly when the class loads. The table is filled only in the constructor and never
     * changed afterwards, so lookups only read it.
     */
    private static final MimeExtensionMap instance = new MimeExtensionMap();
    private HashMap<String, String> mimeExtensions;

    private MimeExtensionMap() {
        mimeExtensions = new HashMap<String, String>();
        mimeExtensions.put("audio/x-aac", "aac");
        mimeExtensions.put("audio/aacp", "aac");
        mimeExtensions.put("audio/aac", "aac");
        mimeExtensions.put("audio/mp4", "m4a");
        mimeExtensions.put("audio/mp4a-latm", "m4a");
        mimeExtensions.put("audio/mpeg4-generic", "m4a");
        mimeExtensions.put("audio/amr", "3gp");
        mimeExtensions.put("audio/3gpp", "3gp");
        mimeExtensions.put("audio/3gpp2", "3gp");
        mimeExtensions.put("audio/amr-wb", "3gp");
        mimeExtensions.put("audio/flac", "flac");
        mimeExtensions.put("audio/mpeg3", "mp3");
        mimeExtensions.put("audio/x-mpeg-3", "mp3");
        mimeExtensions.put("audio/mp3", "mp3");
        mimeExtensions.put("audio/mpeg", "mp3");
        mimeExtensions.put("audio/midi", "mid");
        mimeExtensions.put("application/x-midi", "mid");
        mimeExtensions.put("audio/ogg", "ogg");
        mimeExtensions.put("application/ogg", "ogg");
        mimeExtensions.put("application/x-ogg", "ogg");
        mimeExtensions.put("audio/vorbis", "ogg");
        mimeExtensions.put("audio/wav", "wav");
        mimeExtensions.put("audio/wave", "wav");
        mimeExtensions.put("audio/x-wav", "wav");
        mimeExtensions.put("audio/g711-alaw", "wav");
        mimeExtensions.put("audio/g711-mlaw", "wav");
        mimeExtensions.put("audio/webm", "webm");
        // Codec-level types map to container extensions, so video/hevc yields mp4 and
        // video/x-vnd.on2.vp9 yields webm.
        mimeExtensions.put("video/h263", "mp4");
        mimeExtensions.put("video/h263-1998", "mp4");
        mimeExtensions.put("video/h263-2000", "mp4");
        mimeExtensions.put("video/avc", "mp4");
        mimeExtensions.put("video/hevc", "mp4");
        mimeExtensions.put("video/mp4v-es", "mp4");
        mimeExtensions.put("video/3gpp2", "3gp");
        mimeExtensions.put("video/3gpp", "3gp");
        mimeExtensions.put("video/x-matroska", "mkv");
        mimeExtensions.put("video/webm", "webm");
        mimeExtensions.put("video/x-vnd.on2.vp8", "webm");
        mimeExtensions.put("video/x-vnd.on2.vp9", "webm");
    }

    public static MimeExtensionMap getInstance() {
        return instance;
    }

    /**
     * Table keys match exactly and case-sensitively: "audio/mpeg" gives mp3 from the table, while
     * "Audio/MPEG" misses and falls through to MimeTypeMap. The result is null when neither source
     * knows the type.
     */
    public String getExtension(String mimeType) {
        String extension = mimeExtensions.get(mimeType);
        if (extension == null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        return extension;
    }
}

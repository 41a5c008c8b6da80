/*
 * Base for the client-A ping events. Its constructor points baseUrl at the clienta ping path and
 * copies several values from the TrackingSession singleton. buildParams then appends the client
 * parameters after TrackingEvent's shared ones. Subclasses call super.buildParams() first and then
 * add their own pairs, so the query order is shared pairs, then client pairs, then subclass pairs.
 */
package com.longtailvideo.jwplayer.tracking.event;

import com.longtailvideo.jwplayer.tracking.TrackingSession;

import java.util.List;

/**
 * The ClientTrackingEvent class acts as a base class for all tracking events
 * that are sent to the Client A tracking URL.
 */
public abstract class ClientTrackingEvent extends TrackingEvent
{

    protected static final String PLAYER_TYPE = "html5";
    public static final String FLAG_TRUE = "1";
    public static final String FLAG_FALSE = "0";
    private static final String IFD_VALUE = "0";
    private String playerId;
    private String albumId;
    private String adId;
    private String sessionId;
    private final String clientVersion;
    private final String adInstanceId;

    /**
     * Runs after TrackingEvent's constructor, so the license and emitter fields are already
     * filled; baseUrl is a relative path that TrackingEvent.getBaseUrl prefixes with the root when
     * the event is sent.
     */
    public ClientTrackingEvent()
    {
        TrackingSession session = TrackingSession.getInstance();
        baseUrl = "clienta/ping.gif?";
        playerId = session.getHostName();
        albumId = session.getClientVersion();
        sessionId = session.getDomain();
        adId = session.getReferrer();
        clientVersion = session.getPlaylistId();
        adInstanceId = session.getSessionToken();
    }
    
    @Override
    protected List<String> buildParams() throws Exception
    {
        // Add Client A parameters
        List<String> params = super.buildParams();
        
        // clientVersion and adInstanceId are final, fixed at construction from getPlaylistId and
        // getSessionToken. None of these values is URL-encoded, so only spaces are changed, to
        // %20, later in send.
        params.add("c=" + clientVersion);
        params.add("ifd=" + IFD_VALUE);
        params.add("m=");
        // p uses the current playerId, so a setPlayerId call made before send changes what goes
        // out.
        params.add("p=" + playerId);
        params.add("adi=" + adInstanceId);
        
        return params;
    }

    public String getPlayerId()
    {
        return playerId;
    }

    public void setPlayerId(String playerId)
    {
        this.playerId = playerId;
    }

    public String getAlbumId()
    {
        return albumId;
    }

    public void setAlbumId(String albumId)
    {
        this.albumId = albumId;
    }

    public String getAdId()
    {
        return adId;
    }

    public void setAdId(String adId)
    {
        this.adId = adId;
    }

}

/*
 * Carries an ad player event: the new and old player state, a flag named autoStart that isFatal
 * reports, a click link and a data string, besides everything MediaEvent holds.
 */
package com.longtailvideo.jwplayer.events;

import com.longtailvideo.jwplayer.media.PlayerState;

/**
 * Event of an ad player: states, the autostart (fatal) flag, the click link and the VAST tag.
 */
public class AdEvent extends MediaEvent {
    private PlayerState newState;
    private PlayerState oldState;
    private boolean autoStart;
    private String link;
    private String data;

    public AdEvent(String type) {
        super(type);
    }

    public AdEvent(String type, String message) {
        super(type, message);
    }

    public AdEvent(String type, PlayerState newState, PlayerState oldState) {
        super(type);
        this.newState = newState;
        this.oldState = oldState;
    }

    public PlayerState getNewState() {
        return newState;
    }

    public PlayerState getOldState() {
        return oldState;
    }

    /**
     * Same value as getNewState.
     */
    public PlayerState getState() {
        return newState;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Differs from setAutoStart only in spelling; both write the same field.
     */
    public void setAutostart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Reports the autoStart flag; there is no separate fatal field.
     */
    public boolean isFatal() {
        return autoStart;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

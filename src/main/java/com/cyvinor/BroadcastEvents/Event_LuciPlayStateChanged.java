/*
 * Pairs an IP address with a LuciTcp.MB51_PlayState; the constructor's arguments always overwrite
 * the empty-string and STOPPED defaults.
 */
package com.cyvinor.BroadcastEvents;

import com.cyvinor.comms.LuciTcp;

public class Event_LuciPlayStateChanged {

    public String ipAddress = "";
    public LuciTcp.MB51_PlayState playState = LuciTcp.MB51_PlayState.STOPPED;

    public Event_LuciPlayStateChanged(String ipAddress, LuciTcp.MB51_PlayState playState) {
        this.ipAddress = ipAddress;
        this.playState = playState;
    }
}

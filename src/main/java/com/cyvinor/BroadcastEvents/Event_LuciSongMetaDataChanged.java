/*
 * Holds an IP address and a song metadata string; the constructor replaces both empty-string
 * defaults.
 */
package com.cyvinor.BroadcastEvents;

public class Event_LuciSongMetaDataChanged {

    public String ipAddress = "";
    public String songMetaData = "";

    public Event_LuciSongMetaDataChanged(String ipAddress, String songMetaData) {
        this.ipAddress = ipAddress;
        this.songMetaData = songMetaData;
    }
}

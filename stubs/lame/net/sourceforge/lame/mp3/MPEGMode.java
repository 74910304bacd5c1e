/*
 * Stand-in for the MP3 library's channel modes, handing the work on to jump3r (de.sciss:jump3r):
 * each mode names the jump3r channel mode that LameEncoder passes on.
 */
package net.sourceforge.lame.mp3;

public enum MPEGMode {
    STEREO(de.sciss.jump3r.lowlevel.LameEncoder.CHANNEL_MODE_STEREO);

    /** The jump3r channel mode that LameEncoder hands on. */
    public final int channelMode;

    MPEGMode(int channelMode) {
        this.channelMode = channelMode;
    }
}

/*
 * Stand-in for the MP3 library's PCM to MP3 encoder, handing the work on to jump3r's encoder
 * (de.sciss:jump3r).
 */
package net.sourceforge.lame.lowlevel;

import javax.sound.sampled.AudioFormat;

import net.sourceforge.lame.mp3.MPEGMode;

public class LameEncoder {
    private final de.sciss.jump3r.lowlevel.LameEncoder encoder;

    public LameEncoder(AudioFormat sourceFormat, int bitRate, MPEGMode mode, int quality, boolean vbr) {
        encoder = new de.sciss.jump3r.lowlevel.LameEncoder(sourceFormat, bitRate, mode.channelMode, quality, vbr);
    }

    public int getPCMBufferSize() {
        return encoder.getPCMBufferSize();
    }

    public int encodeBuffer(byte[] pcm, int offset, int length, byte[] encoded) {
        return encoder.encodeBuffer(pcm, offset, length, encoded);
    }

    public void close() {
        encoder.close();
    }
}

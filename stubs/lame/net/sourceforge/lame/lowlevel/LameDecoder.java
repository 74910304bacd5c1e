/*
 * Stand-in for the MP3 library's MP3 to PCM decoder, handing the work on to jump3r's decoding
 * classes (de.sciss:jump3r). The frame size, channels and sample rate are those that jump3r reads
 * from the file's MPEG headers.
 */
package net.sourceforge.lame.lowlevel;

import java.nio.ByteBuffer;

import de.sciss.jump3r.mp3.Enc;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class LameDecoder {
    private final Lame lame = new Lame();
    private final GetAudio audio = new GetAudio();
    private final Parse parse = new Parse();
    private final LameGlobalFlags flags;
    /** One MPEG frame of 16-bit samples per channel; a frame holds at most 1152 samples. */
    private final short[][] samples = new short[2][1152];

    public LameDecoder(String mp3File) {
        MPGLib mpg = new MPGLib();
        Interface mpgInterface = new Interface();
        Common common = new Common();
        mpg.setModules(mpgInterface, common);
        mpgInterface.setModules(new VBRTag(), common);
        parse.setModules(new Version(), new ID3Tag(), new Presets());
        audio.setModules(parse, mpg);
        flags = lame.lame_init();
        parse.input_format = GetAudio.sound_file_format.sf_mp3;
        audio.init_infile(flags, mp3File, new Enc());
    }

    /** Samples that one frame holds in each channel. */
    public int getFrameSize() {
        return parse.mp3input_data.framesize;
    }

    public int getChannels() {
        return flags.num_channels;
    }

    public int getSampleRate() {
        return flags.in_samplerate;
    }

    /**
     * Decodes the next frame into the buffer as interleaved 16-bit signed little-endian samples;
     * returns false at the end of the stream.
     */
    public boolean decode(ByteBuffer buffer) {
        int count = audio.get_audio16(flags, samples);
        if (count <= 0) {
            return false;
        }
        buffer.clear();
        for (int i = 0; i < count; i++) {
            for (int channel = 0; channel < flags.num_channels; channel++) {
                buffer.put((byte) samples[channel][i]);
                buffer.put((byte) (samples[channel][i] >> 8));
            }
        }
        return true;
    }

    public void close() {
        audio.close_infile();
        lame.lame_close(flags);
    }
}

/*
 * Stands in for a microphone or speaker line, for runs and tests here only. A capture line reads
 * the WAV file named by the system property stub.audio.input, converted to the format it is
 * opened in, then silence; a playback line scales what it is given by its MASTER_GAIN and, on
 * close, writes it as a WAV file to stub.audio.output. Reads and writes are paced to the format's
 * byte rate, as a device's are, and return early once the line is stopped.
 */
package devicestub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.TargetDataLine;

final class StubLine implements InvocationHandler {
    private final Class<? extends DataLine> lineClass;
    private final boolean capture;
    private final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0.1f, -1, 0f, "dB") { };
    private AudioFormat format;
    private boolean open;
    private volatile boolean running;
    private long startNanos;
    private long bytesSinceStart;
    private AudioInputStream input;
    private ByteArrayOutputStream played;

    private StubLine(Class<? extends DataLine> lineClass, AudioFormat format) {
        this.lineClass = lineClass;
        this.capture = lineClass == TargetDataLine.class;
        this.format = format;
    }

    /**
     * A line in the format that the request names, or 16-bit mono at 8000 Hz.
     */
    static Line create(Class<? extends DataLine> lineClass, Line.Info request) {
        AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        if (request instanceof DataLine.Info && ((DataLine.Info) request).getFormats().length > 0) {
            format = ((DataLine.Info) request).getFormats()[0];
        }
        return (Line) Proxy.newProxyInstance(lineClass.getClassLoader(), new Class<?>[] {lineClass},
                new StubLine(lineClass, format));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "open":
                open(args == null ? format : (AudioFormat) args[0]);
                return null;
            case "close":
                close();
                return null;
            case "isOpen":
                return open;
            case "start":
                startNanos = System.nanoTime();
                bytesSinceStart = 0;
                running = true;
                return null;
            case "stop":
                running = false;
                return null;
            case "isRunning":
            case "isActive":
                return running;
            case "drain":
            case "flush":
                // Writes are paced, so nothing is left waiting to be played.
                return null;
            case "getFormat":
                return format;
            case "getBufferSize":
                return bufferSize();
            case "getLineInfo":
                return new DataLine.Info(lineClass, format, bufferSize());
            case "read":
            case "write":
                return transfer((byte[]) args[0], (Integer) args[1], (Integer) args[2]);
            case "isControlSupported":
                return !capture && args[0] == FloatControl.Type.MASTER_GAIN;
            case "getControl":
                if (capture || args[0] != FloatControl.Type.MASTER_GAIN) {
                    throw new IllegalArgumentException("Unsupported control " + args[0]);
                }
                return gain;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return (capture ? "Stub capture line " : "Stub playback line ") + format;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    /** Half a second of audio. */
    private int bufferSize() {
        return (int) (format.getFrameRate() / 2) * format.getFrameSize();
    }

    private void open(AudioFormat requested) throws Exception {
        if (open) {
            // As with Java Sound's own lines, a second open may not change the format.
            if (!requested.matches(format)) {
                throw new IllegalStateException("Line is already open with format " + format);
            }
            return;
        }
        format = requested;
        String inputPath = System.getProperty("stub.audio.input");
        if (capture && inputPath != null) {
            input = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(new File(inputPath)));
        }
        played = new ByteArrayOutputStream();
        open = true;
    }

    private void close() throws Exception {
        if (!open) {
            return;
        }
        open = false;
        running = false;
        if (input != null) {
            input.close();
            input = null;
        }
        String outputPath = System.getProperty("stub.audio.output");
        if (!capture && outputPath != null) {
            byte[] bytes = played.toByteArray();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format,
                    bytes.length / format.getFrameSize()), AudioFileFormat.Type.WAVE, new File(outputPath));
        }
    }

    /**
     * Reads into or writes from buffer, in whole frames, no faster than the format's byte rate;
     * returns the bytes moved when all are moved or the line stops.
     */
    private int transfer(byte[] buffer, int offset, int length) throws Exception {
        int frameSize = format.getFrameSize();
        double bytesPerNano = format.getFrameRate() * frameSize / 1e9;
        int done = 0;
        while (running && done + frameSize <= length) {
            long due = (long) ((System.nanoTime() - startNanos) * bytesPerNano) - bytesSinceStart;
            int count = (int) Math.min(length - done, due) / frameSize * frameSize;
            if (count <= 0) {
                Thread.sleep(5);
                continue;
            }
            if (capture) {
                fill(buffer, offset + done, count);
            } else {
                played.write(scaled(buffer, offset + done, count));
            }
            done += count;
            bytesSinceStart += count;
        }
        return done;
    }

    /** The input's next bytes, then silence once it has ended or when there is none. */
    private void fill(byte[] buffer, int offset, int count) throws Exception {
        int read = 0;
        while (input != null && read < count) {
            int n = input.read(buffer, offset + read, count - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        Arrays.fill(buffer, offset + read, offset + count, (byte) 0);
    }

    /** The bytes with the gain applied to their signed 8- or 16-bit samples. */
    private byte[] scaled(byte[] buffer, int offset, int count) {
        byte[] bytes = Arrays.copyOfRange(buffer, offset, offset + count);
        float factor = (float) Math.pow(10, gain.getValue() / 20);
        int sampleSize = format.getSampleSizeInBits() / 8;
        if (factor == 1f || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || sampleSize > 2) {
            return bytes;
        }
        for (int i = 0; i + sampleSize <= count; i += sampleSize) {
            if (sampleSize == 1) {
                bytes[i] = (byte) (bytes[i] * factor);
            } else {
                int high = format.isBigEndian() ? i : i + 1;
                int low = format.isBigEndian() ? i + 1 : i;
                int sample = (int) (((bytes[high] << 8) | (bytes[low] & 0xff)) * factor);
                bytes[high] = (byte) (sample >> 8);
                bytes[low] = (byte) sample;
            }
        }
        return bytes;
    }
}

/*
 * Stands in for the audio devices that these machines lack, on the classpath of the tests and of
 * the README's start command only: two capture mixers, whose lines deliver the WAV file named by
 * the system property stub.audio.input, and one playback mixer, whose line writes what it plays
 * to the WAV file named by stub.audio.output. Mixers and lines answer only what Dictaphone and
 * Java Sound ask of them.
 */
package devicestub;

import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StubMixerProvider extends MixerProvider {
    /** Java Sound makes providers anew now and then, so the mixers are shared to keep their identity. */
    private static final Mixer[] MIXERS = {
            mixer("Stub microphone 1", TargetDataLine.class),
            mixer("Stub microphone 2", TargetDataLine.class),
            mixer("Stub speaker", SourceDataLine.class)};

    @Override
    public Mixer.Info[] getMixerInfo() {
        Mixer.Info[] infos = new Mixer.Info[MIXERS.length];
        for (int i = 0; i < MIXERS.length; i++) {
            infos[i] = MIXERS[i].getMixerInfo();
        }
        return infos;
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        for (Mixer mixer : MIXERS) {
            if (mixer.getMixerInfo() == info) {
                return mixer;
            }
        }
        throw new IllegalArgumentException("Not a stub mixer: " + info);
    }

    /**
     * A mixer that gives a new line of lineClass, in any PCM format, on each request.
     */
    private static Mixer mixer(String name, Class<? extends DataLine> lineClass) {
        Mixer.Info info = new Mixer.Info(name, "stubs", "Stand-in for an audio device", "1") { };
        Line.Info lineInfo = new Line.Info(lineClass);
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getMixerInfo":
                            return info;
                        case "isLineSupported":
                            return lineInfo.matches((Line.Info) args[0]);
                        case "getMaxLines":
                            return AudioSystem.NOT_SPECIFIED;
                        case "getLine":
                            if (!lineInfo.matches((Line.Info) args[0])) {
                                throw new IllegalArgumentException(name + " has no line " + args[0]);
                            }
                            return StubLine.create(lineClass, (Line.Info) args[0]);
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return name;
                        default:
                            throw new UnsupportedOperationException(name + "." + method.getName());
                    }
                });
    }
}

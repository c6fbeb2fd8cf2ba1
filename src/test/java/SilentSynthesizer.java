/*
 * Supplies one MIDI device description and, for it, a synthesizer built as a dynamic proxy. The
 * synthesizer hands out a receiver proxy that returns null for every call, so each message is
 * dropped. It answers a few queries with fixed values and returns null for all other methods.
 */
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Test fixture: a synthesizer that takes every message and sounds nothing, standing in for the
 * sound hardware the test machine lacks, so that MMAPI can make a MIDI player
 * (-Djavax.sound.midi.Synthesizer=SilentSynthesizer).
 */
public class SilentSynthesizer extends MidiDeviceProvider {
    /**
     * Subclassed anonymously because MidiDevice.Info's constructor is protected.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("silent", "test", "silent synthesizer", "1") {
    };

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { INFO };
    }

    /**
     * The requested info is ignored; each call builds a new receiver and a new synthesizer.
     */
    public MidiDevice getDevice(MidiDevice.Info info) {
        Object receiver = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Receiver.class },
                (proxy, method, args) -> null);
        return (MidiDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Synthesizer.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getDeviceInfo":
                        return INFO;
                    case "getReceiver":
                        return receiver;
                    case "getMaxReceivers":
                        // -1 reports unlimited receivers, and -1L below reports that the time
                        // position is not supported.
                        return -1;
                    case "getMaxTransmitters":
                        return 0;
                    case "getMicrosecondPosition":
                        return -1L;
                    case "isOpen":
                        return true;
                    // A proxy sends equals and hashCode through this handler too, so both are
                    // answered by identity.
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return null;
                    }
                });
    }
}

/*
 * Each call to getDevice hands out a new Output for the single silent device, and that Output only
 * tracks whether it is open. It drops every MIDI message sent to it, so a sequencer can run
 * against it.
 */
package silentmidi;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for a sound card on a machine that has none (CI, a server, Xvfb): a synthesizer that
 * takes what the MMAPI player's sequencer sends and plays it nowhere, so players can be created,
 * started and stopped there. It is picked by -Djavax.sound.midi.Synthesizer and
 * -Djavax.sound.midi.Receiver set to silentmidi.SilentMidiProvider; where the machine has an audio
 * line it offers no device, and Java's own synthesizer plays the music.
 */
public final class SilentMidiProvider extends MidiDeviceProvider {
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent MIDI out", "stand-in", "no sound card", "1") {
    };

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        if (AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class))) {
            return new MidiDevice.Info[0];
        }
        return new MidiDevice.Info[] {INFO};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        // Only the very INFO instance handed out by getDeviceInfo is accepted.
        if (info != INFO) {
            throw new IllegalArgumentException("no such device");
        }
        return new Output();
    }

    private static final class Output implements Synthesizer, Receiver {
        private boolean open;

        @Override
        public MidiDevice.Info getDeviceInfo() {
            return INFO;
        }

        @Override
        public void open() {
            this.open = true;
        }

        @Override
        public void close() {
            this.open = false;
        }

        @Override
        public boolean isOpen() {
            return this.open;
        }

        @Override
        public long getMicrosecondPosition() {
            // By the MidiDevice contract, -1 means timestamps are not supported.
            return -1;
        }

        @Override
        public int getMaxReceivers() {
            // By the MidiDevice contract, -1 means any number of receivers, and each one is this
            // same object.
            return -1;
        }

        @Override
        public int getMaxTransmitters() {
            return 0;
        }

        @Override
        public Receiver getReceiver() {
            return this;
        }

        @Override
        public java.util.List<Receiver> getReceivers() {
            return java.util.Collections.<Receiver>singletonList(this);
        }

        @Override
        public Transmitter getTransmitter() {
            throw new UnsupportedOperationException("output only");
        }

        @Override
        public java.util.List<Transmitter> getTransmitters() {
            return java.util.Collections.emptyList();
        }

        @Override
        public void send(MidiMessage message, long timeStamp) {
        }

        @Override
        public int getMaxPolyphony() {
            return 0;
        }

        @Override
        public long getLatency() {
            return 0;
        }

        @Override
        public MidiChannel[] getChannels() {
            // Unlike a real synthesizer, this one has no channels, so indexing channel 0 throws.
            return new MidiChannel[0];
        }

        @Override
        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        @Override
        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        @Override
        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        @Override
        public void unloadInstrument(Instrument instrument) {
        }

        @Override
        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        @Override
        public Soundbank getDefaultSoundbank() {
            return null;
        }

        @Override
        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        @Override
        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        @Override
        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        @Override
        public void unloadAllInstruments(Soundbank soundbank) {
        }

        @Override
        public boolean loadInstruments(Soundbank soundbank, Patch[] patches) {
            return false;
        }

        @Override
        public void unloadInstruments(Soundbank soundbank, Patch[] patches) {
        }
    }
}

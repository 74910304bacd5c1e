/*
 * Records audio from a microphone line into memory, plays it back through a speaker line, and
 * keeps a list of audio files that can be loaded, reordered, opened, deleted or dragged out. All
 * audio passes through recordedData, raw PCM bytes in the shared format field. Recording, loading
 * a WAV or MP3 file, playing, saving as WAV or MP3 and building an HTML audio tag each read or
 * replace those bytes. Recording runs on its own thread and stops when the recording flag is
 * cleared; playback runs on a PlaybackThread that calls back into playRecording. initData and the
 * recording methods expect createUserInterface and getToolBar to have already created fileList,
 * timeLabel and the actions.
 */
package com.quabelix.dictaphone;

import com.quabelix.actions.ActionFunction;
import com.quabelix.actions.QuickAction;
import com.quabelix.io.JFileChooserUtils;
import com.quabelix.io.LogManager;
import com.quabelix.io.TransferableUtils;
import com.quabelix.ui.Application;
import com.quabelix.ui.EventUtils;
import com.quabelix.ui.WindowUtils;
import com.quabelix.ui.components.DesktopUtils;
import com.quabelix.util.CollectionUtils;
import com.quabelix.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;
import net.sourceforge.lame.lowlevel.LameDecoder;
import net.sourceforge.lame.lowlevel.LameEncoder;
import net.sourceforge.lame.mp3.MPEGMode;

public final class Dictaphone extends Application implements ListSelectionListener {
    /**
     * Fallback capture format of 8000 Hz, 8-bit samples, one channel, signed and little-endian;
     * used when the WavFormat parameter is absent or doesn't split into exactly five
     * comma-separated parts.
     */
    private static AudioFormat DEFAULT_FORMAT = new AudioFormat(8000.0f, 8, 1, true, false);

    private JList fileList;
    private ElapsedTimeLabel timeLabel;
    private Action recordAction, stopAction, playAction;
    /**
     * Set by startRecording and cleared by stopRecording or by a failing record thread; recordLoop
     * keeps reading while it is true, and stopRecording uses it to tell recording apart from
     * playback.
     */
    private volatile boolean recording;
    /**
     * Raw PCM in format with no file header; replaced by each recording or load, and null when the
     * list has no selection, in which case play and save do nothing.
     */
    private ByteArrayOutputStream recordedData;
    /**
     * Format of the bytes in recordedData; loadAudio replaces it with the loaded stream's format,
     * so later line opens and recordings use the format of the last loaded file.
     */
    private AudioFormat format;
    /**
     * Wall-clock millis when the current recording started, or -1 when there is no unsaved
     * recording; confirmDiscardRecording asks to save only when it isn't -1, and saveAudio stamps
     * the file with it.
     */
    private long recordStartTime = -1;
    private SourceDataLine speakerLine;
    private TargetDataLine micLine;
    /**
     * Gain captured when muting and restored on the next toggle.
     */
    private float savedGain;

    @Override
    protected JPanel createUserInterface() {
        JPanel panel = new JPanel(new BorderLayout());

        // Assign and configure the JList and its ListModel
        fileList = new JList<>(new DefaultListModel());
        // Dragging from the list exports only the selected file, and only as a copy.
        fileList.setTransferHandler(new TransferHandler() {
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            protected Transferable createTransferable(JComponent c) {
                return FileListTransferable.createTransferable((File) fileList.getSelectedValue());
            }
        });
        fileList.setDragEnabled(true);

        fileList.setCellRenderer(new RecordingCellRenderer(this));

        panel.add(new JScrollPane(fileList), BorderLayout.CENTER);

        fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Selecting an entry loads it through valueChanged, so the selection decides what play,
        // save and toHtml act on.
        fileList.getSelectionModel().addListSelectionListener(this);

        EventUtils.onDoubleClick(fileList, e -> openSelected());

        // Does nothing for an absent, missing or unwritable selection. Yes deletes the file from
        // disk and removes it from the list, No keeps the file on disk but still removes it from
        // the list, and Cancel leaves both unchanged.
        Action deleteAction = getModel().getActionContext().getAction("deleteAudio", () -> {
            File file = (File) fileList.getSelectedValue();
            if (file == null || !file.exists() || !file.canWrite()) {
                return false;
            }
            String message = getModel().getRscString("ConfirmDeleteFile.text");
            String title = getModel().getRscString("ConfirmDeleteFile.title");
            int answer = JOptionPane.showConfirmDialog(getMainFrame(), message, title, JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                file.delete();
            } else if (answer == JOptionPane.CANCEL_OPTION) {
                return false;
            }
            ((DefaultListModel) fileList.getModel()).removeElement(file);
            return true;
        });
        fileList.registerKeyboardAction(deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), 0);
        Action moveUpAction = getModel().getActionContext().getAction("moveUp", () -> moveSelection(-1));
        // Ctrl+Up and Ctrl+Down move the selected entry one place through moveSelection.
        fileList.registerKeyboardAction(moveUpAction, KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK), 0);
        Action moveDownAction = getModel().getActionContext().getAction("moveDown", () -> moveSelection(1));
        fileList.registerKeyboardAction(moveDownAction, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK), 0);
        Action openAction = getModel().getActionContext().getAction("launch", () -> openSelected());
        fileList.registerKeyboardAction(openAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 0);

        return panel;
    }

    @Override
    public JToolBar getToolBar() {
        // Record, stop and play toggle each other's enabled state so only the valid actions can be
        // clicked; stop also ends playback.
        recordAction = new QuickAction(getModel(), "record", () -> startRecording());
        stopAction = new QuickAction(getModel(), "stopAudio", () -> stopRecording());
        // Playback runs on a separate thread so the event thread isn't blocked while audio plays;
        // playRecording re-enables the buttons when it finishes.
        playAction = new QuickAction(getModel(), "play", () -> {
            playAction.setEnabled(false);
            stopAction.setEnabled(true);
            recordAction.setEnabled(false);
            PlaybackThread thread = new PlaybackThread(Dictaphone.this);
            thread.start();
            return true;
        });

        // At start nothing is recorded or loaded, so only record is enabled.
        stopAction.setEnabled(false);
        playAction.setEnabled(false);

        // Not kept in a field; toggleMute looks the action up again by the name mute to change its
        // icon.
        new QuickAction(getModel(), "mute", () -> toggleMute());

        timeLabel = new ElapsedTimeLabel();

        return getModel().getActionContext().createToolBar(
                new Object[]{"record", "stopAudio", "play", "mute", "<->", timeLabel});
    }

    @Override
    public JMenuBar getMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        // Handlers are keyed by name, and the File menu below lists them by the same keys.
        Map<String, ActionFunction> actionsMap = Map.of(
                "openAudio", () -> openAudio(),
                "saveAudio", () -> saveAudio(),
                "toHtml", () -> {
                    // Builds a dialog with a format chooser and a text area holding an HTML audio
                    // tag that embeds the current recording as base64.
                    JPanel panel = new JPanel(new MigLayout("nogrid"));
                    panel.setName("ToHTML");
                    String formatMsg = getModel().getRscString("ToHTML.Format.text");
                    panel.add(new JLabel(formatMsg));
                    JComboBox combo = new JComboBox();
                    panel.add(combo, "wrap");
                    JTextArea txtArea = new JTextArea(5, 60);
                    txtArea.setToolTipText(getModel().getRscString("ToHTML.CopyClipboard.tooltip"));
                    // The text is preselected so it is ready to copy, as the tooltip suggests.
                    txtArea.selectAll();
                    panel.add(new JScrollPane(txtArea), "push, grow");
                    // On a format change the tag is rebuilt: WAV wraps the raw PCM, described by
                    // format, in a WAVE file held in memory, and MP3 goes through encodeMp3.
                    EventUtils.onSelect(combo, e -> {
                        boolean isWav = combo.getSelectedIndex() == 0;
                        String type = isWav ? "wav" : "mp3";
                        try {
                            byte[] bytes = recordedData.toByteArray();
                            byte[] toEncode;
                            if (isWav) {
                                InputStream byteInput = new ByteArrayInputStream(bytes);
                                AudioInputStream wavStream = new AudioInputStream(
                                        byteInput, format, bytes.length / format.getFrameSize());
                                ByteArrayOutputStream wavOutput = new ByteArrayOutputStream();
                                AudioSystem.write(wavStream, AudioFileFormat.Type.WAVE, wavOutput);
                                toEncode = wavOutput.toByteArray();
                            } else {
                                toEncode = encodeMp3();
                            }
                            txtArea.setText(toHtmlAudioTag(type, toEncode));
                            txtArea.selectAll();
                        } catch (IOException ex) {
                            LogManager.logError(ex);
                        }
                    });
                    // The first item added is selected, which builds the initial WAV tag above.
                    combo.addItem("Wav");
                    combo.addItem("MP3");
                    WindowUtils.showDialog(getModel(), panel);
                    return true;
                },
                "selectAudioSource", () -> selectAudioSource(null));
        getModel().getActionContext().registerActions(actionsMap);

        menuBar.add(getModel().getActionContext().createFileMenu(
                new String[]{"openAudio", "saveAudio", "toHtml", "", "selectAudioSource"}));
        menuBar.add(getModel().getActionContext().createHelpMenu(new String[0]));

        return menuBar;
    }

    @Override
    protected void initData() throws Exception {
        try {
            // WavFormat follows the AudioFormat constructor order: sample rate, bits per sample,
            // channels, signed, big-endian. For example "44100,16,2,true,false" gives 16-bit
            // stereo. A malformed number throws into the catch below, which skips opening both
            // lines.
            String formatParam = getModel().getParam("WavFormat");
            if (formatParam == null) {
                format = DEFAULT_FORMAT;
            } else {
                String[] params = formatParam.split(",");
                if (params.length != 5) {
                    format = DEFAULT_FORMAT;
                } else {
                    format = new AudioFormat(Float.parseFloat(params[0]), Integer.parseInt(params[1]),
                            Integer.parseInt(params[2]),
                            Boolean.parseBoolean(params[3]), Boolean.parseBoolean(params[4]));
                }
            }
            // Lines are only obtained here, not opened; recordLoop and playRecording open them
            // with format when they are used.
            speakerLine = getLine(SourceDataLine.class);
            micLine = getLine(TargetDataLine.class);
            // A saved AudioSource name replaces the default microphone line with the line from
            // that mixer.
            if (!getModel().getParam("AudioSource").isEmpty()) {
                selectAudioSource(getModel().getParam("AudioSource"));
            }
        } catch (Exception e) {
            // Failures are logged and startup continues, possibly with a null micLine or
            // speakerLine; startRecording reports a null micLine to the user.
            LogManager.logError(e);
        }

        DefaultListModel model = (DefaultListModel) fileList.getModel();

        // RecentFiles is the semicolon-separated list of absolute paths written by exit; blank
        // entries and paths that no longer exist are dropped.
        String allFiles = getModel().getParam("RecentFiles");
        for (String path : allFiles.split(";")) {
            if (!path.trim().equals("")) {
                File file = new File(path);
                if (file.exists()) {
                    model.addElement(file);
                }
            }
        }

        // Process any files found in the command line
        String filePath = getModel().getArguments().getParam("File");
        // A File argument naming a file is added as it is; a directory adds its own .wav and .mp3
        // files, matched case-insensitively and without descending into subdirectories.
        if (!filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                if (file.isFile()) {
                    model.addElement(file);
                } else {
                    for (File audio : file.listFiles((File dir, String name) ->
                            StringUtils.endsWithAny(name.toLowerCase(), new String[]{".wav", ".mp3"}))) {
                        model.addElement(audio);
                    }
                }
            }
        }

        // Process the AutoStart param: start recording when there is an audio source
        if (getModel().getBoolParam("AutoStart")) {
            // Runs after the list is filled and micLine is chosen, so a configured audio source is
            // already in place.
            startRecording();
        }

        // Files with .wav or .mp3 extensions that are dropped on the main frame are appended to
        // the list.
        TransferHandler fileDropHandler = TransferableUtils.createFileTransferHandler((File file) -> {
            model.addElement(file);
        }, true, new String[]{".wav", ".mp3"});
        getMainFrame().setTransferHandler(fileDropHandler);
    }

    /**
     * First asks for a line that matches format. If that isn't supported or is rejected, it falls
     * back to the first source or target line the system lists for the type, which may use a
     * different format.
     */
    private <T> T getLine(Class<T> type) throws Exception {
        try {
            DataLine.Info info = new DataLine.Info(type, format);
            if (AudioSystem.isLineSupported(info)) {
                return (T) AudioSystem.getLine(info);
            }
        } catch (IllegalArgumentException e) {
            // Try again with a simpler info
        } catch (LineUnavailableException e) {
            // Try again with a simpler info
        }
        Line.Info info = new Line.Info(type);
        Line.Info[] audioSources;
        // The check is true for SourceDataLine and false for TargetDataLine, which picks the
        // source or the target line list.
        if (type.isAssignableFrom(SourceDataLine.class)) {
            audioSources = AudioSystem.getSourceLineInfo(info);
        } else {
            audioSources = AudioSystem.getTargetLineInfo(info);
        }
        return (T) AudioSystem.getLine(audioSources[0]);
    }

    /**
     * Collects the mixers that can give a TargetDataLine in format, asks the user to pick one when
     * the name is null, then swaps micLine for that mixer's line. Returns false on cancel, on an
     * unknown name (leaving the old micLine) or on an error.
     */
    private boolean selectAudioSource(String audioSourceName) {
        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();
        List<String> sourceNames = new ArrayList<>();
        // Parallel to sourceNames, so a chosen name maps back to its Mixer.Info by the same index.
        List<Mixer.Info> sourceMixerInfos = new ArrayList<>();
        for (Mixer.Info info : mixerInfos) {
            try {
                // Only a probe: the returned line is discarded, and a throw means this mixer can't
                // capture in format.
                AudioSystem.getTargetDataLine(format, info);
                sourceNames.add(info.getName());
                sourceMixerInfos.add(info);
            } catch (Exception e) {
                // This mixer does not support the requested format
            }
        }

        if (audioSourceName == null) {
            Object[] possibleValues = sourceNames.toArray();
            // Display the audio source list, with the current selection
            audioSourceName = (String) JOptionPane.showInputDialog(getMainFrame(),
                    "Select the audio source:",
                    "Select Audio",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    possibleValues,
                    getModel().getParam("AudioSource"));

            // Save selection in param if not canceled
            if (audioSourceName != null) {
                getModel().setParam("AudioSource", audioSourceName);
            }
        }

        if (audioSourceName != null) {
            try {
                // indexOf returns the first match, so mixers with the same name all resolve to the
                // first one.
                int audioSourceIndex = sourceNames.indexOf(audioSourceName);
                if (audioSourceIndex == -1) { // Audio not found in the list
                    return false;
                }
                Mixer.Info mixerInfo = sourceMixerInfos.get(audioSourceIndex);

                if (micLine != null) {
                    // The previous line is closed before it is replaced.
                    micLine.close();
                }
                micLine = AudioSystem.getTargetDataLine(format, mixerInfo);
                return true;
            } catch (Exception e) {
                LogManager.logError(e);
                return false;
            }
        }
        return false;
    }

    private boolean startRecording() {
        recordAction.setEnabled(false);
        stopAction.setEnabled(true);
        playAction.setEnabled(false);
        // The save prompt must come before clearSelection, because clearing the selection fires
        // valueChanged, which sets recordedData to null and would leave saveAudio nothing to
        // write.
        confirmDiscardRecording();
        fileList.clearSelection();
        // With no microphone line, stopRecording puts the buttons back before the error dialog
        // appears.
        if (micLine == null) {
            stopRecording();
            String message = getModel().getRscString("SelectAudioSourceMessage.text");
            String title = getModel().getRscString("SelectAudioSourceMessage.title");
            JOptionPane.showMessageDialog(getMainFrame(), message, title, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        recording = true;
        // recordLoop blocks on micLine.read, so it runs off the event thread. An exception clears
        // the flag, so a later stop takes the playback branch instead of saving.
        Thread recordThread = new Thread() {
            public void run() {
                try {
                    recordLoop();
                } catch (Exception e) {
                    LogManager.logError(e);
                    recording = false;
                }
            }
        };
        recordThread.start();
        return true;
    }

    /**
     * Handles both kinds of stop. While playing it stops the speaker line; while recording it
     * clears the flag so the record thread leaves its loop, stops the microphone and prompts to
     * save.
     */
    private boolean stopRecording() {
        recordAction.setEnabled(true);
        stopAction.setEnabled(false);
        playAction.setEnabled(true);
        if (!recording) { // Playing, not recording
            if (speakerLine != null) {
                speakerLine.stop();
            }
        } else if (micLine == null) {
            recording = false;
        } else {
            recording = false;
            micLine.stop();
            saveAudio();
        }
        timeLabel.stop();
        return true;
    }

    /**
     * The save prompt comes first because loadAudio replaces recordedData and resets
     * recordStartTime, which would lose an unsaved recording.
     */
    private boolean openAudio() {
        confirmDiscardRecording();
        JFileChooser chooser = JFileChooserUtils.showFileChooser(getModel(), true, false, new String[] {"wav", "mp3"},
                getModel().getRscString("AudioFile"), null);
        if (chooser != null) {
            File file = chooser.getSelectedFile();
            try {
                loadAudio(file);
                addRecentFile(file);
                return true;
            } catch (Exception e) {
                LogManager.logError(e);
            }
        }
        return false;
    }

    /**
     * Asks only while an unsaved recording exists. On No nothing happens here, and the recording
     * is lost at its next replacement. Returns true once Yes has started a save, even if the save
     * dialog is then cancelled.
     */
    private boolean confirmDiscardRecording() {
        if (recordStartTime != -1) {
            String message = getModel().getRscString("SaveLastMessage.text");
            String title = getModel().getRscString("SaveLastMessage.title");
            int answer = JOptionPane.showConfirmDialog(getMainFrame(), message, title, JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.YES_OPTION) {
                saveAudio();
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the file to the top of the list, removing any earlier entry so it appears once, and
     * selects it. The selection change fires valueChanged, which reloads the file into
     * recordedData.
     */
    private boolean addRecentFile(File file) {
        DefaultListModel model = (DefaultListModel) fileList.getModel();
        if (model.contains(file)) {
            model.removeElement(file);
        }
        model.add(0, file);
        fileList.getSelectionModel().addSelectionInterval(0, 0);
        return true;
    }

    /**
     * The target's extension picks the encoder: a name ending in .mp3 in any case goes through
     * encodeMp3, and any other name is written as WAVE using format.
     */
    private boolean saveAudio() {
        if (recordedData == null) {
            return false;
        }
        File audioFile = JFileChooserUtils.showSaveDialog(getModel(), new String[] {"wav", "mp3"},
                getModel().getRscString("AudioFile"), null);
        if (audioFile != null) {
            try {
                if (audioFile.getName().toLowerCase().endsWith(".mp3")) { // encode to mp3
                    byte[] encodedData = encodeMp3();
                    Files.write(audioFile.toPath(), encodedData);
                } else { // encode to wav
                    byte[] bytes = recordedData.toByteArray();
                    InputStream byteInput = new ByteArrayInputStream(bytes);
                    try (AudioInputStream audioInputStream = new AudioInputStream(
                            byteInput, format, bytes.length / format.getFrameSize())) {
                        AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, audioFile);
                    }
                }
                // Set the date when the recording started
                if (recordStartTime != -1) {
                    audioFile.setLastModified(recordStartTime);
                }
                // Forget it until the next recording start time
                recordStartTime = -1;
                // Selecting the saved file reloads it through valueChanged.
                addRecentFile(audioFile);
                return true;
            } catch (IOException e) {
                LogManager.logError(e);
            }
        }
        return false;
    }

    private AudioInputStream openAudioStream(File file) throws Exception {
        if (file.getName().toLowerCase().endsWith(".mp3")) {
            return openMp3Stream(file);
        } else {
            return openWavStream(file);
        }
    }

    private AudioInputStream openWavStream(File file) throws Exception {
        // Converts the file's audio to the current format, so a file loaded after a recording
        // comes back in that format; AudioSystem throws when no conversion is available.
        return AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file));
    }

    /**
     * Decodes the whole MP3 into memory as 16-bit signed little-endian PCM at the file's sample
     * rate and channel count. The frame count is bytes divided by frame size; for stereo, frames
     * are 4 bytes, so 400000 bytes give 100000 frames.
     */
    private static AudioInputStream openMp3Stream(File mp3File) throws Exception {
        // Read the MP3 input
        LameDecoder decoder = new LameDecoder(mp3File.getAbsolutePath());
        // One buffer per decode call, sized as the decoder's frame size times its channel count,
        // two bytes per 16-bit sample.
        ByteBuffer buffer = ByteBuffer.allocate(decoder.getFrameSize() * decoder.getChannels() * 2);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        try {
            while (decoder.decode(buffer)) {
                byteOutput.write(buffer.array());
            }
        } catch (Exception e) {
            decoder.close();
            throw e;
        }
        // Convert into audio stream
        byte[] mp3Bytes = byteOutput.toByteArray();
        AudioFormat mp3Format = new AudioFormat(decoder.getSampleRate(), 16, decoder.getChannels(), true, false);
        decoder.close();
        return new AudioInputStream(new ByteArrayInputStream(mp3Bytes), mp3Format, mp3Bytes.length / mp3Format.getFrameSize());
    }

    /**
     * Reads the whole stream into a fresh recordedData in 10000-byte chunks and adopts the
     * stream's format; the try block closes the stream. Afterwards play is enabled and
     * recordStartTime is reset, so a loaded file never counts as an unsaved recording.
     */
    private void loadAudio(File file) throws Exception {
        try (AudioInputStream audioContent = openAudioStream(file)) {
            format = audioContent.getFormat();
            // Read it to the byte buffer
            recordedData = new ByteArrayOutputStream();
            byte buffer[] = new byte[10000];
            int count = audioContent.read(buffer);
            while (count != -1) {
                recordedData.write(buffer, 0, count);
                count = audioContent.read(buffer);
            }
        }
        recordedData.close();
        playAction.setEnabled(true);
        recordStartTime = -1;
        timeLabel.setText(" 00:00");
    }

    /**
     * Wraps the raw PCM in a stream of the current format, feeds it to LameEncoder in chunks of
     * its PCM buffer size, and collects the encoded bytes in memory.
     */
    private byte[] encodeMp3() throws IOException {
        byte[] bytes = recordedData.toByteArray();
        InputStream byteInput = new ByteArrayInputStream(bytes);
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        try (AudioInputStream audioInputStream = new AudioInputStream(
                byteInput, format, bytes.length)) {
            LameEncoder encoder = new LameEncoder(audioInputStream.getFormat(), 128, MPEGMode.STEREO, 2, false);
            byte[] buffer = new byte[encoder.getPCMBufferSize()];
            // The output buffer is given the same size as the PCM input buffer.
            byte[] encodedBuffer = new byte[encoder.getPCMBufferSize()];
            // Read and encode into MP3 buffer -> file
            for (int bytesRead; (bytesRead = audioInputStream.read(buffer)) > 0;) {
                int bytesEncoded = encoder.encodeBuffer(buffer, 0, bytesRead, encodedBuffer);
                byteOutput.write(encodedBuffer, 0, bytesEncoded);
            }
            encoder.close();
        }
        return byteOutput.toByteArray();
    }

    private boolean recordLoop() throws Exception {
        recordedData = new ByteArrayOutputStream();
        // Each read asks for a fifth of the line's buffer size. For example, a 10000-byte buffer
        // gives 2000-byte reads, about a quarter second at the default 8000 one-byte frames per
        // second.
        byte buffer[] = new byte[micLine.getBufferSize() / 5];
        micLine.open(format);
        timeLabel.setText(" 00:00");
        timeLabel.start();
        micLine.start();
        // Taken right after the line starts; from now on the recording counts as unsaved.
        recordStartTime = System.currentTimeMillis();
        // The flag is checked only between reads, so a stop takes effect after the current read
        // returns.
        while (recording) {
            int count = micLine.read(buffer, 0, buffer.length);
            recordedData.write(buffer, 0, count);
        }
        micLine.stop();
        micLine.close();
        recordedData.close();
        return true;
    }

    /**
     * Runs on PlaybackThread. Opens the speaker line in format, writes every byte, drains, closes,
     * then resets the timer and buttons; exceptions go to PlaybackThread, which logs them.
     */
    boolean playRecording() throws Exception {
        if (recordedData == null) {
            return false;
        }
        byte[] bytes = recordedData.toByteArray();
        timeLabel.setText(" 00:00");
        timeLabel.start();
        speakerLine.open(format);
        speakerLine.start();
        speakerLine.write(bytes, 0, bytes.length);
        speakerLine.drain();
        speakerLine.stop();
        speakerLine.close();
        timeLabel.stop();
        playAction.setEnabled(true);
        stopAction.setEnabled(false);
        recordAction.setEnabled(true);
        return true;
    }

    /**
     * Opens the speaker line in format so its master gain can be read, and closes it again unless
     * playback holds it open. If the gain is above the minimum it is saved and dropped to the
     * minimum; otherwise the saved gain is restored. The action then shows the opposite command,
     * so after muting its icon and tooltip become unmute.
     */
    private boolean toggleMute() {
        try {
            boolean playing = speakerLine.isOpen();
            speakerLine.open(format);
            FloatControl gainControl =
                    (FloatControl) speakerLine.getControl(FloatControl.Type.MASTER_GAIN);
            float volume = gainControl.getValue();
            float minVolume = gainControl.getMinimum();
            boolean muted = volume > minVolume;
            if (muted) {
                savedGain = gainControl.getValue();
                gainControl.setValue(minVolume);
            } else {
                gainControl.setValue(savedGain);
            }
            if (!playing) {
                speakerLine.close();
            }
            // Change the mute button icon and name
            Action muteAction = getModel().getActionContext().getAction("mute");
            String iconName = muted ? "unmute" : "mute";
            muteAction.putValue(Action.SMALL_ICON, getModel().getRscIcon("Action." + iconName + ".icon", 16));
            muteAction.putValue(Action.SHORT_DESCRIPTION, getModel().getRscString("Action." + iconName + ".shortDescription"));
            return true;
        } catch (Exception e) {
            LogManager.logError(e);
            return false;
        }
    }

    /**
     * move is -1 or 1. The first entry can't move up and the last can't move down. For example,
     * index 2 with move -1 is removed, reinserted at 1 and selected at 1.
     */
    private boolean moveSelection(int move) {
        if (fileList.isSelectionEmpty()) {
            return false;
        }
        int selectedIndex = fileList.getSelectedIndex();
        if (selectedIndex == 0 && move < 0) {
            return false;
        }
        DefaultListModel model = (DefaultListModel) fileList.getModel();
        if (selectedIndex == model.getSize() - 1 && move > 0) {
            return false;
        }
        File selectedFile = (File) fileList.getSelectedValue();
        model.remove(selectedIndex);
        model.add(selectedIndex + move, selectedFile);
        fileList.getSelectionModel().addSelectionInterval(selectedIndex + move, selectedIndex + move);
        return true;
    }

    private boolean openSelected() {
        if (fileList.isSelectionEmpty()) {
            return false;
        }
        File selectedFile = (File) fileList.getSelectedValue();
        // Hands the file to the desktop's default application for its type.
        DesktopUtils.open(selectedFile);
        return true;
    }

    /**
     * Builds an audio element with controls, autobuffer and autoplay, whose source is a data URI;
     * for example type mp3 gives data:audio/mp3;base64, followed by the encoded bytes.
     */
    private static String toHtmlAudioTag(String type, byte[] bytes) {
        return "<audio controls=\"controls\" autobuffer=\"autobuffer\" autoplay=\"autoplay\">\n"
                    + "  <source src=\"data:audio/" + type + ";base64,"
                    + Base64.getEncoder().encodeToString(bytes)
                    + "\" />\n</audio>";
    }

    public AudioFormat getFormat() {
        // Format of recordedData, which changes after each load.
        return format;
    }

    /**
     * This method is called when the application exits.
     */
    @Override
    public boolean exit() {
        // With no list built there are no recent files to store.
        if (fileList == null) {
            return super.exit();
        }

        // Save the file path in the param
        String parameter = "";
        int nbFile = fileList.getModel().getSize();
        for (int i = 0; i < nbFile; i++) {
            parameter += ((File) fileList.getModel().getElementAt(i)).getAbsolutePath();
            if (i < nbFile - 1) {
                parameter += ";";
            }
        }
        getModel().setParam("RecentFiles", parameter);

        return super.exit();
    }

    @Override
    public String[] getParameterNames() {
        // Adds this application's parameter names to those reported by Application.
        return CollectionUtils.addToArray(super.getParameterNames(),
                new String[]{"File", "RecentFiles", "WavFormat", "AutoStart"});
    }

    /**
     * Update the UI when the selection changes in the recording list
     */
    public void valueChanged(ListSelectionEvent e) {
        // The list allows a single selection, so only the final event of a change is handled. No
        // selection drops the data and disables play; otherwise the user is offered a save of any
        // unsaved recording before the file is loaded, and load errors are logged.
        if (e.getValueIsAdjusting()) {
            return; // Selection still changing, ignore
        }
        File selectedFile = (File) fileList.getSelectedValue();
        if (selectedFile == null) {
            recordedData = null;
            timeLabel.setText("");
            playAction.setEnabled(false);
        } else {
            try {
                confirmDiscardRecording();
                loadAudio(selectedFile);
            } catch (Exception ex) {
                LogManager.logError(ex);
            }
        }
    }

    public static void main(String[] args) {
        startUpApplication(args);
    }

}

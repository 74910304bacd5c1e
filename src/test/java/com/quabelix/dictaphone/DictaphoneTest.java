/*
 * Drives Dictaphone as a user would: each test starts it through Application (under Xvfb, with the
 * device stand-in from stubs/audio), presses its buttons, menu items and list keys on the event
 * thread, and answers its dialogs and file choosers by pressing their buttons.
 */
package com.quabelix.dictaphone;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tests share JVM-wide state: the security manager, the user.home and stub.audio properties,
 * and every open window. Each test therefore sets the properties again, and disposes all windows
 * before the next one starts.
 */
class DictaphoneTest {
    /** The format Dictaphone records in when WavFormat is absent or has the wrong number of parts. */
    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(8000f, 8, 1, true, false);
    /** One second of a 440 Hz tone, 16-bit mono at 44100 Hz: what the stand-in microphone hears. */
    private static File input;
    /**
     * A fresh folder for each test that also becomes the user's home, so no stored parameters or
     * played.wav are left from another test.
     */
    @TempDir
    Path dir;
    /**
     * The showing main frame of the latest start, or null after close; start disposes it before
     * starting again.
     */
    private JFrame frame;

    /**
     * Runs once before all tests: it installs the exit guard, then writes the tone file that the
     * microphone setting points at.
     */
    @BeforeAll
    static void createInput(@TempDir Path shared) throws Exception {
        // Application.exit ends the program; here it must end only the window.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission check, so only exits are refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            // System.exit reaches this and throws, so exit stores the parameters and disposes the
            // frame before failing here; close expects the exception.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        // 44100 samples of 2 bytes each: 88200 bytes, one second at 44100 Hz.
        byte[] tone = new byte[44100 * 2];
        for (int i = 0; i < tone.length / 2; i++) {
            // An amplitude of 12000 stays inside the short range; at i = 25 the angle is
            // 2π·440·25/44100 ≈ 1.57 rad, so the sample is close to the peak of 12000.
            short sample = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            // Little-endian, as the format below declares: 12000 is 0x2EE0, written as 0xE0 then
            // 0x2E.
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        input = shared.resolve("input.wav").toFile();
        // The length is counted in frames, not bytes: 88200 / 2 = 44100 frames of 2 bytes.
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(tone),
                new AudioFormat(44100f, 16, 1, true, false), tone.length / 2), AudioFileFormat.Type.WAVE, input);
    }

    @AfterAll
    static void allowExit() {
        // Removes the guard so the test runner can end the JVM.
        System.setSecurityManager(null);
    }

    @BeforeEach
    void setUpDevicesAndHome() {
        // ApplicationModel keeps its parameters file under user.home, so each test starts with
        // none stored, while a restart within one test reads what close stored.
        System.setProperty("user.home", dir.toString());
        // Recording reads the generated tone, and playing writes played.wav in this test's folder,
        // which play then checks.
        System.setProperty("stub.audio.input", input.getPath());
        System.setProperty("stub.audio.output", dir.resolve("played.wav").toString());
    }

    @AfterEach
    void disposeWindows() throws Exception {
        // Dialogs are disposed too, so a dialog that a failed test left open can't be found by the
        // next test's answer or choose.
        onEdt(() -> {
            Arrays.stream(Window.getWindows()).forEach(Window::dispose);
            return null;
        });
    }

    @Test
    void startShowsToolbarMenusAndEmptyList() throws Exception {
        start();
        assertEquals("Dictaphone", frame.getTitle());
        JToolBar toolBar = find(frame, JToolBar.class).get(0);
        // The buttons keep the tool bar's order; only record and mute are enabled before anything
        // is recorded or loaded.
        assertEquals(List.of("record=true", "stopAudio=false", "play=false", "mute=true"),
                find(toolBar, AbstractButton.class).stream()
                        .map(b -> b.getActionCommand() + "=" + b.isEnabled()).collect(Collectors.toList()));
        assertEquals(1, find(toolBar, ElapsedTimeLabel.class).size());
        JMenu fileMenu = frame.getJMenuBar().getMenu(0);
        assertEquals("File", fileMenu.getText());
        // A separator isn't a JMenuItem and maps to the empty string, matching the empty name that
        // createMenu turns into a separator.
        assertEquals(List.of("openAudio", "saveAudio", "toHtml", "", "selectAudioSource"),
                Arrays.stream(fileMenu.getMenuComponents())
                        .map(c -> c instanceof JMenuItem ? ((JMenuItem) c).getActionCommand() : "")
                        .collect(Collectors.toList()));
        assertEquals("Help", frame.getJMenuBar().getMenu(1).getText());
        assertEquals(0, list().getModel().getSize());
    }

    @Test
    void recordStopAndSaveAsWavKeepsTheInputAndTheStartTime() throws Exception {
        start();
        // Taken before record is pressed, so the saved file's time can be checked against the
        // start of the recording and not the moment of saving.
        long beforeRecord = System.currentTimeMillis();
        File saved = recordAndSave("memo.wav", 1000);
        AudioFileFormat file = AudioSystem.getAudioFileFormat(saved);
        assertEquals(layout(DEFAULT_FORMAT), layout(file.getFormat()));
        byte[] recorded = pcm(saved, DEFAULT_FORMAT);
        assertEquals(recorded.length, file.getFrameLength());
        // At 8000 one-byte frames a second, 1000 ms of recording gives about 8000 bytes; the
        // bounds leave room for timing.
        assertTrue(recorded.length > 6000 && recorded.length < 12000, recorded.length + " bytes");
        // The input, then silence once it has ended.
        assertArrayEquals(Arrays.copyOf(pcm(input, DEFAULT_FORMAT), recorded.length), recorded);
        // The last-modified time must lie within 500 ms of the moment record was pressed.
        assertEquals(beforeRecord, saved.lastModified(), 500);
    }

    @Test
    void saveAsMp3WritesMp3ThatLoadsAndPlaysWithItsRateAndChannels() throws Exception {
        start();
        File saved = recordAndSave("memo.mp3", 1000);
        byte[] mp3 = Files.readAllBytes(saved.toPath());
        // An MP3 stream starts either with an ID3 tag or with a frame sync whose first byte is
        // 0xff.
        assertTrue(new String(mp3, 0, 3).equals("ID3") || (mp3[0] & 0xff) == 0xff, "not an MP3 stream");
        // Selecting the saved file loaded it through the MP3 decoder.
        try (AudioInputStream played = AudioSystem.getAudioInputStream(play())) {
            assertEquals("8000.0 Hz, 16 bit, 1 channels", layout(played.getFormat()));
            // The frame length divided by 8000 frames a second gives the duration in seconds:
            // about 1 s, within 0.3 s.
            assertEquals(1.0, played.getFrameLength() / 8000.0, 0.3);
        }
        // The microphone is opened again in the loaded MP3's format.
        File again = recordAndSave("again.wav", 1000);
        // The format is 16-bit here, where the first recording was the 8-bit default.
        assertEquals("8000.0 Hz, 16 bit, 1 channels", layout(AudioSystem.getAudioFileFormat(again).getFormat()));
    }

    @Test
    void openWavThenPlayMuteAndUnmute() throws Exception {
        start();
        press("openAudio");
        choose(input);
        // Waits until the opened file is both selected in the list and ready to play.
        waitFor(() -> input.equals(list().getSelectedValue()) && button("play").isEnabled());
        // A WAV file is loaded in the current format.
        byte[] expected = pcm(input, DEFAULT_FORMAT);
        // pcm converts both sides to the same format, so loading in the current format means
        // byte-for-byte equality.
        assertArrayEquals(expected, pcm(play(), DEFAULT_FORMAT));

        press("mute");
        assertEquals("Restore the sound", button("mute").getToolTipText());
        byte[] muted = pcm(play(), DEFAULT_FORMAT);
        assertEquals(expected.length, muted.length);
        // A new byte array is all zeros, so muted playback must write silence of exactly the same
        // length.
        assertArrayEquals(new byte[muted.length], muted);

        press("mute");
        assertEquals("Mute the sound", button("mute").getToolTipText());
        assertArrayEquals(expected, pcm(play(), DEFAULT_FORMAT));
    }

    @Test
    void toHtmlEmbedsTheAudioAsWavOrMp3() throws Exception {
        // The File argument lists the tone file, which select then picks at index 0.
        start("-File=" + input);
        select(0);
        press("toHtml");
        JTextArea area = waitFor(() -> inDialogs(JTextArea.class));
        assertTrue(onEdt(area::getText).startsWith(
                "<audio controls=\"controls\" autobuffer=\"autobuffer\" autoplay=\"autoplay\">\n  <source src=\"data:audio/wav;base64,"));
        // The base64 payload decodes to a file whose first four bytes are RIFF, the start of a WAV
        // file.
        assertEquals("RIFF", new String(embedded(onEdt(area::getText)), 0, 4));
        JComboBox<?> combo = inDialogs(JComboBox.class);
        onEdt(() -> {
            // Choosing MP3 in the dialog's combo rewrites the text area's tag while the dialog
            // stays open.
            combo.setSelectedItem("MP3");
            return null;
        });
        assertTrue(onEdt(area::getText).contains("data:audio/mp3;base64,"));
        byte[] mp3 = embedded(onEdt(area::getText));
        assertTrue(new String(mp3, 0, 3).equals("ID3") || (mp3[0] & 0xff) == 0xff, "not an MP3 stream");
        answer("OK");
    }

    @Test
    void selectedAudioSourceIsKeptAcrossRestart() throws Exception {
        start();
        press("selectAudioSource");
        JComboBox<?> sources = waitFor(() -> inDialogs(JComboBox.class));
        assertEquals(List.of("Stub microphone 1", "Stub microphone 2"), onEdt(() -> items(sources)));
        onEdt(() -> {
            sources.setSelectedItem("Stub microphone 2");
            return null;
        });
        answer("OK");
        // Closing stores the chosen source in the parameters file, which the next start reads.
        close();

        start();
        press("selectAudioSource");
        JComboBox<?> again = waitFor(() -> inDialogs(JComboBox.class));
        assertEquals("Stub microphone 2", onEdt(again::getSelectedItem));
        answer("Cancel");
        // The chosen source records.
        File saved = recordAndSave("source.wav", 500);
        // More than 3000 bytes from 500 ms shows the source delivered data; at 8000 bytes a
        // second, about 4000 are expected.
        assertTrue(saved.length() > 3000);
    }

    @Test
    void listDeletesOnYesOrNoKeepsOnCancelAndMovesWithinItsEnds() throws Exception {
        // A folder of its own, so that only the three copies are listed.
        Path folder = Files.createDirectory(dir.resolve("list"));
        for (String name : new String[] {"a.wav", "b.wav", "c.wav"}) {
            Files.copy(input.toPath(), folder.resolve(name));
        }
        start("-File=" + folder);
        List<Object> files = entries();
        assertEquals(3, files.size());

        int down = InputEvent.CTRL_DOWN_MASK;
        select(0);
        // Ctrl+Up on the first entry leaves the order as it is.
        key(KeyEvent.VK_UP, down);
        assertEquals(files, entries());
        key(KeyEvent.VK_DOWN, down);
        // Ctrl+Down swapped the first two entries, and the selection followed the moved entry to
        // index 1.
        assertEquals(List.of(files.get(1), files.get(0), files.get(2)), entries());
        assertEquals(1, (int) onEdt(list()::getSelectedIndex));
        select(2);
        key(KeyEvent.VK_DOWN, down);
        // At the last index Ctrl+Down changes nothing; Ctrl+Up then swaps the last two, so [1, 0,
        // 2] becomes [1, 2, 0].
        key(KeyEvent.VK_UP, down);
        assertEquals(List.of(files.get(1), files.get(2), files.get(0)), entries());

        select(0);
        key(KeyEvent.VK_DELETE, 0);
        // Cancel keeps the entry, and the same key then asks again.
        answer("Cancel");
        assertEquals(3, entries().size());
        key(KeyEvent.VK_DELETE, 0);
        answer("No");
        // No takes the entry out of the list only; the file stays on disk.
        assertEquals(List.of(files.get(2), files.get(0)), entries());
        assertTrue(((File) files.get(1)).exists());
        select(0);
        key(KeyEvent.VK_DELETE, 0);
        // Yes removes the entry and also deletes its file.
        answer("Yes");
        assertEquals(List.of(files.get(0)), entries());
        assertFalse(((File) files.get(2)).exists());
    }

    @Test
    void dropAddsWavAndMp3RefusesOthersAndDragGivesTheSelectedFile() throws Exception {
        start();
        TransferHandler dropHandler = frame.getTransferHandler();
        for (String name : new String[] {"notes.txt", "memo.WAV", "song.mp3"}) {
            File file = dir.resolve(name).toFile();
            // The files need not exist, since only names are checked: memo.WAV passes because
            // names are lowercased before the suffix test, and notes.txt is refused.
            assertEquals(!name.endsWith(".txt"), onEdt(() -> dropHandler.importData(
                    new TransferHandler.TransferSupport(frame, FileListTransferable.createTransferable(file)))));
        }
        assertEquals(List.of(dir.resolve("memo.WAV").toFile(), dir.resolve("song.mp3").toFile()), entries());

        select(1);
        Clipboard clipboard = new Clipboard("drag");
        onEdt(() -> {
            // Exporting to a private clipboard runs the same export that a drag starts, with no
            // mouse involved.
            list().getTransferHandler().exportToClipboard(list(), clipboard, TransferHandler.COPY);
            return null;
        });
        // Index 1 holds song.mp3, and the export gives exactly that one file.
        assertEquals(List.of(dir.resolve("song.mp3").toFile()), clipboard.getData(DataFlavor.javaFileListFlavor));
    }

    @Test
    void fileArgumentAndRecentFilesKeptAcrossExitAndStart() throws Exception {
        Path folder = Files.createDirectory(dir.resolve("folder"));
        Files.copy(input.toPath(), folder.resolve("a.wav"));
        // Empty files: the folder is listed by name, not by content.
        Files.createFile(folder.resolve("B.MP3"));
        Files.createFile(folder.resolve("notes.txt"));
        // A file in a subfolder must not be listed.
        Files.copy(input.toPath(), Files.createDirectory(folder.resolve("sub")).resolve("c.wav"));
        start("-File=" + folder);
        // Compared as a set, because the folder's listing order isn't asserted.
        assertEquals(Set.of(folder.resolve("a.wav").toFile(), folder.resolve("B.MP3").toFile()), Set.copyOf(entries()));
        close();

        // A listed file that is gone by the next start is dropped; a File argument naming a file
        // follows the recent ones.
        Files.delete(folder.resolve("B.MP3"));
        start("-File=" + input);
        assertEquals(List.of(folder.resolve("a.wav").toFile(), input), entries());
    }

    @Test
    void autoStartRecordsAndAnUnsavedRecordingIsOfferedAgain() throws Exception {
        // AutoStart starts recording at launch, so record is disabled and stop is enabled.
        start("-AutoStart=true");
        assertFalse(button("record").isEnabled());
        assertTrue(button("stopAudio").isEnabled());
        Thread.sleep(500);
        press("stopAudio");
        // Cancelling the save chooser leaves the recording unsaved.
        choose(null);
        // The save was cancelled, so opening a file asks again first.
        press("openAudio");
        // Answering No to the question lets the open chooser appear, which is then cancelled.
        answer("No");
        choose(null);
        assertTrue(button("record").isEnabled());
    }

    @Test
    void wavFormatGivenMalformedAndUnreadable() throws Exception {
        assertEquals("16000.0 Hz, 16 bit, 2 channels", layout(recordedFormat("16000,16,2,true,false")));
        // Two parts instead of five fall back to 8000 Hz, 8-bit mono.
        assertEquals(layout(DEFAULT_FORMAT), layout(recordedFormat("16000,16")));

        // A number that doesn't parse leaves no line to record from, which the user is told.
        start("-WavFormat=x,16,1,true,false");
        press("record");
        assertTrue(inDialogsWait(JLabel.class, "No audio source can record. Select one in File > Select audio source."));
        answer("OK");
        assertTrue(button("record").isEnabled());
        assertFalse(button("stopAudio").isEnabled());
    }

    @Test
    void rendererShowsNameDateAndDuration() throws Exception {
        start();
        File memo = dir.resolve("Memo.WAV").toFile();
        File old = dir.resolve("old.mp3").toFile();
        long now = System.currentTimeMillis();
        // 10 · 24 · 3600 · 1000 = 864000000 ms, ten days.
        long tenDaysAgo = now - 10 * 24 * 3600 * 1000L;
        // 75 · 8000 = 600000 and 5 · 8000 = 40000 bytes; at 8000 bytes a second these are 75 s,
        // shown as 1 mn 15 s, and 5 s.
        sized(memo, 75 * 8000, now);
        sized(old, 5 * 8000, tenDaysAgo);
        // Memo.WAV is expected without its extension and with a Today prefix; old.mp3 keeps its
        // full name and shows both date and time.
        assertEquals(List.of("Memo", "Today, " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now)),
                "1 mn 15 s"), rendered(memo));
        assertEquals(List.of("old.mp3", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(tenDaysAgo)), "5 s"), rendered(old));
    }

    /**
     * Starts with that WavFormat, records for 500 ms and returns the format of the saved WAV file.
     */
    private AudioFormat recordedFormat(String wavFormat) throws Exception {
        start("-WavFormat=" + wavFormat);
        File saved = recordAndSave(wavFormat + ".wav", 500);
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(saved)) {
            // The header's frame count must match the data actually read: bytes = frames × frame
            // size, for example 4-byte frames for 16-bit stereo.
            assertEquals(stream.readAllBytes().length, stream.getFrameLength() * stream.getFormat().getFrameSize());
            return stream.getFormat();
        }
    }

    /** Records for the time, stops and saves to the file named, which the list then selects. */
    private File recordAndSave(String name, int millis) throws Exception {
        press("record");
        Thread.sleep(millis);
        // Stopping opens the save chooser that choose answers; the wait then covers both the save
        // and the list update.
        press("stopAudio");
        File saved = dir.resolve(name).toFile();
        choose(saved);
        waitFor(() -> saved.equals(list().getSelectedValue()));
        return saved;
    }

    private static void sized(File file, int length, long lastModified) throws Exception {
        try (RandomAccessFile access = new RandomAccessFile(file, "rw")) {
            // setLength creates or extends the file to length bytes, all zero.
            access.setLength(length);
        }
        file.setLastModified(lastModified);
    }

    private List<String> rendered(File file) throws Exception {
        // Asks the renderer directly for index 0, unselected and unfocused, and collects the texts
        // of every label in it in order; the file needn't be in the list.
        return onEdt(() -> find(list().getCellRenderer().getListCellRendererComponent(list(), file, 0, false, false),
                JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList()));
    }

    /** Starts the program, after closing the window of an earlier start without exiting. */
    private void start(String... args) throws Exception {
        // The frame is disposed without closing it, which avoids exit and the storing of the
        // parameters.
        if (frame != null) {
            onEdt(() -> {
                frame.dispose();
                return null;
            });
        }
        Dictaphone.main(args);
        // The frame is built later on the event thread, so the test waits for it; after
        // disposeWindows and the dispose above, the only showing frame is the new one.
        frame = waitFor(() -> (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().orElse(null));
    }

    /** Closes the window as the user does, which stores the parameters and calls System.exit. */
    private void close() throws Exception {
        // The SecurityException from System.exit escapes dispatchEvent inside the callable, and
        // onEdt's FutureTask wraps it in an ExecutionException.
        ExecutionException exit = assertThrows(ExecutionException.class, () -> onEdt(() -> {
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        }));
        assertInstanceOf(SecurityException.class, exit.getCause());
        // exit has already disposed the frame, so start must not dispose it again.
        frame = null;
    }

    /** Clicks the tool bar button or menu item of the action; a dialog it opens stays open. */
    private void press(String actionName) throws Exception {
        AbstractButton button = button(actionName);
        // invokeLater rather than onEdt: a modal dialog opened by the click would keep onEdt's get
        // waiting until its timeout.
        SwingUtilities.invokeLater(button::doClick);
        // Returns once the click has run, or once a modal dialog it opened is running its own
        // event loop.
        onEdt(() -> null);
    }

    private AbstractButton button(String actionName) throws Exception {
        // Matches on the action command that QuickAction sets from the name; tool bar buttons and
        // menu items share one Action, so either may be found. Throws when none has that command.
        return onEdt(() -> find(frame, AbstractButton.class).stream()
                .filter(b -> b.getAction() != null && actionName.equals(b.getAction().getValue(Action.ACTION_COMMAND_KEY)))
                .findFirst().orElseThrow());
    }

    private void key(int keyCode, int modifiers) throws Exception {
        JList list = list();
        // Runs the action the list binds to the key stroke, without focus or a real key event;
        // invokeLater is used as in press, because Delete opens a dialog.
        SwingUtilities.invokeLater(() -> list.getActionForKeyStroke(KeyStroke.getKeyStroke(keyCode, modifiers))
                .actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, "")));
        onEdt(() -> null);
    }

    private void select(int index) throws Exception {
        onEdt(() -> {
            list().setSelectedIndex(index);
            return null;
        });
    }

    private JList list() throws Exception {
        return onEdt(() -> find(frame, JList.class).get(0));
    }

    private List<Object> entries() throws Exception {
        return onEdt(() -> {
            List<Object> entries = new ArrayList<>();
            for (int i = 0; i < list().getModel().getSize(); i++) {
                entries.add(list().getModel().getElementAt(i));
            }
            return entries;
        });
    }

    /** Plays what is loaded and returns the file the stand-in speaker wrote. */
    private File play() throws Exception {
        File played = dir.resolve("played.wav").toFile();
        // The file is deleted first, so exists proves that this play wrote it.
        played.delete();
        press("play");
        // Play is enabled again once playback has ended.
        waitFor(() -> button("play").isEnabled());
        assertTrue(played.exists());
        return played;
    }

    /** Presses the button with the text in the open dialog. */
    private void answer(String text) throws Exception {
        // The match on the button text is exact and covers every showing dialog.
        JButton button = waitFor(() -> dialogs().flatMap(d -> find(d, JButton.class).stream())
                .filter(b -> text.equals(b.getText())).findFirst().orElse(null));
        onEdt(() -> {
            button.doClick();
            return null;
        });
    }

    /** Approves file in the open file chooser, or cancels it when file is null. */
    private void choose(File file) throws Exception {
        JFileChooser chooser = waitFor(() -> inDialogs(JFileChooser.class));
        onEdt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                // approveSelection makes the dialog return APPROVE_OPTION, so showFileChooser
                // hands back the chooser; cancelSelection makes it give null.
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
            return null;
        });
    }

    private static Stream<Window> dialogs() {
        // getWindows also returns hidden and disposed windows, so only showing dialogs count.
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing());
    }

    private static <T extends Component> T inDialogs(Class<T> type) {
        // Returns the first match in any showing dialog, or null, so that waitFor keeps polling.
        return dialogs().flatMap(d -> find(d, type).stream()).findFirst().orElse(null);
    }

    private boolean inDialogsWait(Class<JLabel> type, String text) throws Exception {
        return waitFor(() -> dialogs().flatMap(d -> find(d, type).stream()).anyMatch(l -> text.equals(l.getText())));
    }

    /** The components of type under root, menus' items included, in their order. */
    private static <T extends Component> List<T> find(Component root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // A JMenu's items live in its popup, not among its children, so getMenuComponents is
        // needed to reach them; the search visits root before its children.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component child : children) {
            found.addAll(find(child, type));
        }
        return found;
    }

    private static List<Object> items(JComboBox<?> combo) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    private static byte[] embedded(String tag) {
        // Captures everything after base64, up to the next double quote, which ends the src
        // attribute.
        Matcher matcher = Pattern.compile("base64,([^\"]*)\"").matcher(tag);
        assertTrue(matcher.find());
        return Base64.getDecoder().decode(matcher.group(1));
    }

    private static byte[] pcm(File file, AudioFormat format) throws Exception {
        // Converting through AudioSystem to one format lets files of different rates and sample
        // sizes be compared byte for byte.
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(format, AudioSystem.getAudioInputStream(file))) {
            return stream.readAllBytes();
        }
    }

    /** WAV files keep 8-bit samples unsigned, so formats are compared by rate, size and channels. */
    private static String layout(AudioFormat format) {
        return format.getSampleRate() + " Hz, " + format.getSampleSizeInBits() + " bit, " + format.getChannels() + " channels";
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // On the event thread, queueing the call and waiting for it would deadlock, so it runs
        // directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return call.call();
        }
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeLater(task);
        // A 20 s limit; an exception thrown by the call arrives as the cause of an
        // ExecutionException.
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Polls on the event thread until the call gives something other than null or false. */
    private static <T> T waitFor(Callable<T> call) throws Exception {
        // Polls for up to 20 s, every 50 ms, and runs each try on the event thread.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = onEdt(call);
            // Both null and Boolean.FALSE mean not yet, so the same wait serves components and
            // conditions.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        // fail always throws; its generic return type only lets it stand as the method's result.
        return fail("timed out");
    }
}

/*
 * Drives MainFrame through its own Swing controls. Each test opens a frame on the event thread,
 * finds buttons by their text and the reader table by type through a depth-first walk of the
 * component tree, and clicks or ticks them on the event thread. It then checks the table rows, the
 * dialog message and the whitelist file written. The readers listed are the sub-folders of the
 * folder named by the standin.readers property, so a test changes the list by adding a folder.
 * Every frame opened is disposed after each test.
 */
package kz.dorrelio.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Runs MainFrame's jobs through its own controls, with the stand-in's readers (see the pom's Surefire settings). */
class MainFrameTest {

    /**
     * This is the message both save tests expect in the dialog after a successful save.
     */
    private static final String SAVED = "Сохранение прошло успешно";
    private final Path readers = Paths.get(System.getProperty("standin.readers"));
    /**
     * open() adds every frame it creates here, so that disposeFrames can close them all after each
     * test.
     */
    private final List<MainFrame> frames = new ArrayList<>();

    @AfterEach
    void disposeFrames() throws Exception {
        // invokeAndWait makes each dispose finish on the event thread before the next test starts.
        for (MainFrame frame : frames) SwingUtilities.invokeAndWait(frame::dispose);
    }

    @Test
    void listsEveryReaderUntickedAndRefreshes() throws Exception {
        MainFrame frame = open();
        String[] names = readers.toFile().list();
        // The names are sorted because the table is expected to list the readers in name order.
        Arrays.sort(names);
        assertEquals(Arrays.asList(names), rows(frame));
        JTable table = find(frame, JTable.class, null);
        // Column 1 holds the tick box, and every row must start as Boolean false.
        for (int i = 0; i < table.getRowCount(); i++) assertEquals(false, table.getValueAt(i, 1));

        // The new folder becomes a new reader once the list is refreshed. The finally block
        // removes it so that other tests see the original set.
        Path added = Files.createDirectory(readers.resolve("Added Reader 00 00"));
        try {
            SwingUtilities.invokeAndWait(find(frame, AbstractButton.class, "Обновить")::doClick);
            assertTrue(rows(frame).contains("Added Reader 00 00"));
            // Checking the size as well shows the refresh replaced the rows rather than appending
            // to the old ones. For example, 3 folders must give 4 rows.
            assertEquals(names.length + 1, rows(frame).size());
        } finally {
            Files.delete(added);
        }
    }

    @Test
    void listsOnlyReadersWithACard() throws Exception {
        MainFrame frame = open();
        SwingUtilities.invokeAndWait(
                find(frame, AbstractButton.class, "Отображать только со вставленными картами")::doClick);
        // Only these two reader folders hold a card file, so the filtered table must show exactly
        // them, in name order.
        assertEquals(Arrays.asList("ACS ACR38U 00 00", "Generic USB Smart Card Reader 00 00"), rows(frame));
    }

    @Test
    void savesTickedReadersForTheCurrentUser() throws Exception {
        // The per-user file lives under APPDATA. It is deleted first so that the refused save
        // below can be shown to write nothing.
        Path appData = Files.createDirectories(Paths.get(System.getenv("APPDATA")));
        File file = appData.resolve("id2.conf.readers.whitelist").toFile();
        file.delete();
        MainFrame frame = open();
        AbstractButton save = find(frame, AbstractButton.class, "Сохранить для текущего пользователя");

        // With no reader ticked, saving is refused with this message and no file appears.
        assertEquals("Нужно выбрать минимум 1 карт-ридер из списка", clickAndCloseDialog(save));
        assertFalse(file.exists());

        tick(frame, 1);
        assertEquals(SAVED, clickAndCloseDialog(save));
        // The file holds each ticked reader's name followed by CRLF. Ticking row 1 alone gives
        // that name plus "\r\n".
        assertEquals(rows(frame).get(1) + "\r\n", Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    void savesForAllUsersOnlyWhenTheSharedFolderIsWritable() throws Exception {
        // The shared folder is relative to the working directory. Deleting the file first lets the
        // folder itself be deleted, so the first frame sees no folder and must disable the button.
        File conf = new File("../../conf");
        File file = new File(conf, "readers.whitelist");
        file.delete();
        conf.delete();
        assertFalse(find(open(), AbstractButton.class, "Сохранить для всех пользователей").isEnabled());

        assertTrue(conf.mkdir());
        MainFrame frame = open();
        AbstractButton save = find(frame, AbstractButton.class, "Сохранить для всех пользователей");
        assertTrue(save.isEnabled());
        tick(frame, 0);
        tick(frame, 2);
        assertEquals(SAVED, clickAndCloseDialog(save));
        // Rows 0 and 2 are both ticked, so two lines are written in row order, each ending in
        // CRLF.
        assertEquals(rows(frame).get(0) + "\r\n" + rows(frame).get(2) + "\r\n",
                Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * The frame is built and shown on the event thread. The one-slot array carries it out of the
     * lambda, and invokeAndWait ensures it is set before it is read.
     */
    private MainFrame open() throws Exception {
        MainFrame[] frame = new MainFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new MainFrame();
            frame[0].setVisible(true);
        });
        frames.add(frame[0]);
        return frame[0];
    }

    private static List<String> rows(MainFrame frame) {
        JTable table = find(frame, JTable.class, null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getRowCount(); i++) rows.add((String) table.getValueAt(i, 0));
        return rows;
    }

    private static void tick(MainFrame frame, int row) throws Exception {
        // The tick goes through the table model on the event thread, as a user's click would. The
        // row index follows the table's current order.
        SwingUtilities.invokeAndWait(() -> find(frame, JTable.class, null).setValueAt(true, row, 1));
    }

    /** Clicks the button, then closes the dialog it opens and returns that dialog's message. */
    private static String clickAndCloseDialog(AbstractButton button) throws Exception {
        // invokeLater is used because the click opens a modal dialog, and invokeAndWait would then
        // block until that dialog closed.
        SwingUtilities.invokeLater(button::doClick);
        // The loop polls every 50 ms for up to 10 s. If no dialog shows in that time, the test
        // fails.
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; Thread.sleep(50)) {
            for (Window window : Window.getWindows()) {
                // Window.getWindows can still list dialogs that were disposed earlier, so only a
                // showing one counts.
                if (window instanceof JDialog && window.isShowing()) {
                    String message = find((JDialog) window, JOptionPane.class, null).getMessage().toString();
                    SwingUtilities.invokeAndWait(window::dispose);
                    // This empty task runs only after the events queued ahead of it. That way the
                    // click handler has gone on past the closed dialog before the caller checks
                    // the file.
                    SwingUtilities.invokeAndWait(() -> { });
                    return message;
                }
            }
        }
        throw new AssertionError("no dialog opened");
    }

    /**
     * Searches depth-first and returns the first match, or null if none is found. Text is compared
     * only when it is not null.
     */
    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component child : parent.getComponents()) {
            // When text is given, the match is cast to AbstractButton, so text may only be passed
            // for button types.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

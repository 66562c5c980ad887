/*
 * Tests run the real main window on the Swing event thread while the test thread waits and polls.
 * start() opens it through main and finds it among the showing frames, and click() queues a button
 * press without blocking. dialog() then polls the showing dialogs until the expected component
 * appears, and answer() or choose() closes that dialog on the event thread. Private fields and
 * methods of the frame are reached by reflection through field() and call(), and onEdt() runs such
 * reads on the event thread and hands their result back. The ports the window sees come from the
 * gnu.io.rxtx.SerialPorts property, which start() sets before main runs; startWithModule() also
 * puts an XBeeModule on a pseudo-terminal, and stop() disposes both after each test.
 */
package tellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.XBeeModule;

/**
 * Drives the window that main opens, as a user does: clicks its buttons and menu items, answers
 * its dialogs and reads the form.
 */
public class JMainFrameTest {

    /**
     * The profile the window shows at start, as properties text; it is compared with profile()
     * only after both are parsed, so key order and layout do not matter.
     */
    private static final String DEFAULTS = "NI=\nCH=13\nID=10000\nMY=2\nBD=38400\nD0=0\nD1=0\nD2=0\nD3=0\n"
            + "D4=0\nD5=0\nIT=2\nIR=0\nSM=0\nSP=0";
    /* What fill() puts in the form, with the sleep period of 3000 ms in the module's units of 10 ms. */
    private static final String FILLED = "NI=node7\nCH=15\nID=4660\nMY=7\nBD=9600\nD0=0\nD1=0\nD2=2\nD3=0\n"
            + "D4=0\nD5=2\nIT=5\nIR=100\nSM=2\nSP=300";

    /**
     * A fresh folder for each test holds the fake port files, the pseudo-terminal links and saved
     * profiles, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by start() once the window shows; stays null if it never appeared, which stop() allows
     * for.
     */
    private JMainFrame frame;
    /**
     * Only set by startWithModule(), and closed in stop().
     */
    private XBeeModule module;

    @Test
    public void startShowsTheDefaultProfileAndTheSettingsPorts() throws Exception {
        // Empty files serve as ports here, and the expected list keeps the order in which they are
        // named in the property.
        String a = tmp.newFile("ttyA").getPath();
        String b = tmp.newFile("ttyB").getPath();
        start(a, b);
        assertEquals("XBee Manager", frame.getTitle());
        assertEquals(properties(DEFAULTS), profile());
        assertEquals(Arrays.asList(a, b), ports());
    }

    @Test
    public void refreshRebuildsThePortListFromThePortsFoundNow() throws Exception {
        start(tmp.newFile("ttyA").getPath());
        String b = tmp.newFile("ttyB").getPath();
        // Changing the setting after the window opened drops ttyA and adds a path that does not
        // exist, so the expected list shows both that the old list is replaced and that the
        // missing path is skipped.
        System.setProperty("gnu.io.rxtx.SerialPorts", b + File.pathSeparator + tmp.getRoot() + "/gone");
        click("jButtonRefreshSerial");
        // The refresh shows no dialog, so one empty task run after the queued click means its
        // handler has finished.
        sync();
        assertEquals(Arrays.asList(b), ports());
    }

    @Test
    public void aSavedProfileOpensAgainIntoEveryField() throws Exception {
        start();
        fill();
        click("jButtonFileSave");
        JFileChooser chooser = dialog(JFileChooser.class);
        // The suggested name follows the NI value node7 that fill() entered.
        assertEquals("node7.xbp", chooser.getSelectedFile().getName());
        File file = new File(tmp.getRoot(), "node7.xbp");
        choose(file);
        assertTrue(file.exists());

        // Resetting the form means the final check can only pass if opening the file restored the
        // values.
        showDefaults();
        click("jMenuItemFileOpen");
        FileFilter filter = dialog(JFileChooser.class).getFileFilter();
        assertTrue(filter.accept(new File("node7.xbp")));
        assertTrue("folders can be opened", filter.accept(tmp.getRoot()));
        // A name that merely contains .xbp, without ending in it, is refused.
        assertFalse(filter.accept(new File("node7.xbp.txt")));
        assertFalse(filter.accept(new File("node7.properties")));
        choose(file);
        // The whole profile must match, so a field lost either on save or on open fails here.
        assertEquals(properties(FILLED), profile());
    }

    @Test
    public void saveLeavesAnExistingFileOnNoAndReportsAFailedWrite() throws Exception {
        start();
        File file = tmp.newFile("old.xbp");
        // Known content lets the test see whether the file was overwritten.
        Files.write(file.toPath(), "keep".getBytes());
        click("jMenuItemFileSave");
        choose(file);
        // Answering No to the overwrite question must leave the file as it was.
        assertTrue(answer(JOptionPane.NO_OPTION).contains("old.xbp already exists"));
        assertEquals("keep", new String(Files.readAllBytes(file.toPath())));

        click("jButtonFileSave");
        // The folder gone does not exist, so the write fails and an error message is expected.
        choose(new File(tmp.getRoot(), "gone/new.xbp"));
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Failed to save profile"));
    }

    @Test
    public void uploadFailsWhenTheModuleIsNotInApiMode() throws Exception {
        // The module starts with AP=0, in which it drops every byte except "+++" and AT lines, so
        // the upload is expected to fail.
        startWithModule(0);
        click("jButtonUpload");
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Failed to upload profile"));
    }

    @Test
    public void setApiModeSwitchesTheModuleToApiMode() throws Exception {
        startWithModule(0);
        click("jButtonATMode");
        sync();
        // The module reads the line from the port on its own thread.
        for (int i = 0; i < 100 && module.register("AP") != 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, module.register("AP"));
        // A failure would show as an error dialog, so none may be showing.
        for (Window w : Window.getWindows()) {
            assertFalse("no error dialog", w instanceof JDialog && w.isShowing());
        }
    }

    @Test
    public void uploadSendsEverySettingToTheModule() throws Exception {
        // AP=2 is API mode with escaping; the earlier test shows that AP=0 makes the upload fail.
        startWithModule(2);
        fill();
        click("jMenuItemUpload");
        assertEquals("Upload finished.", answer(JOptionPane.OK_OPTION));
        // Registers hold plain numbers, so the spinners arrive unchanged, BD holds 9600 as picked
        // in the combo box, D5 holds 2 for the ticked box and SP holds 3000 ms divided by 10.
        assertEquals(15, module.register("CH"));
        assertEquals(4660, module.register("ID"));
        assertEquals(9600, module.register("BD"));
        assertEquals(2, module.register("D5"));
        assertEquals(300, module.register("SP"));
    }

    @Test
    public void retrieveBringsBackTheUploadedProfile() throws Exception {
        startWithModule(2);
        fill();
        click("jButtonUpload");
        answer(JOptionPane.OK_OPTION);
        // Clearing the form first means the matching profile can only have come from the module.
        showDefaults();
        click("jMenuItemRetrieve");
        assertEquals("Download finished.", answer(JOptionPane.OK_OPTION));
        assertEquals(properties(FILLED), profile());
    }

    @After
    public void stop() throws Exception {
        if (frame != null) {
            // Disposing on the event thread and waiting for it keeps this window out of the next
            // test, whose start() looks for any showing JMainFrame.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
        if (module != null) {
            // Stops socat, which ends the pseudo-terminal pair.
            module.close();
        }
    }

    /** Opens the window through main, with the given ports as the serial setting. */
    private void start(String... ports) throws Exception {
        System.setProperty("gnu.io.rxtx.SerialPorts", String.join(File.pathSeparator, ports));
        // main hands back no reference to the window, so the loop polls the frames every 50 ms for
        // up to 20 s.
        JMainFrame.main(new String[0]);
        for (int i = 0; i < 400 && frame == null; i++) {
            Thread.sleep(50);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JMainFrame && f.isShowing()) {
                    frame = (JMainFrame) f;
                }
            }
        }
        assertNotNull("the window opens", frame);
    }

    private void startWithModule(int ap) throws Exception {
        // XBeeModule links this path to a pseudo-terminal and waits for it to exist, so start()
        // finds it in the setting.
        String port = tmp.getRoot() + "/ttyXB";
        module = new XBeeModule(port, ap);
        start(port);
    }

    private void fill() throws Exception {
        // Widgets are changed on the event thread, as Swing requires. Every value set differs from
        // DEFAULTS, so a field that is neither saved nor sent shows up; the two ticked boxes
        // become D2=2 and D5=2, and Pin Doze becomes SM=2.
        onEdt(() -> {
            ((JTextField) field("jTextFieldNI")).setText("node7");
            ((JSpinner) field("jSpinnerCH")).setValue(15);
            ((JSpinner) field("jSpinnerPAN")).setValue(4660);
            ((JSpinner) field("jSpinnerMyID")).setValue(7);
            ((JComboBox<?>) field("jComboBoxBaudrateXBee")).setSelectedItem("9600");
            ((JCheckBox) field("jCheckBoxD2")).setSelected(true);
            ((JCheckBox) field("jCheckBoxD5")).setSelected(true);
            ((JSpinner) field("jSpinnerIT")).setValue(5);
            ((JSpinner) field("jSpinnerIR")).setValue(100);
            ((JComboBox<?>) field("jComboBoxSM")).setSelectedItem("Pin Doze");
            ((JSpinner) field("jSpinnerSP")).setValue(3000);
            // A Callable must return something; nothing is read here.
            return null;
        });
    }

    /** Puts the bundled default profile back in the form. */
    private void showDefaults() throws Exception {
        // Calls the frame's setProperties with its own defaultProperties field, and the check
        // after it makes sure the reset took effect.
        onEdt(() -> call("setProperties", field("defaultProperties")));
        assertEquals(properties(DEFAULTS), profile());
    }

    private Properties profile() throws Exception {
        // getProperties reads the form, so it must run on the event thread.
        return (Properties) onEdt(() -> call("getProperties"));
    }

    private List<Object> ports() throws Exception {
        return onEdt(() -> {
            JComboBox<?> box = (JComboBox<?>) field("jComboBoxSerialPort");
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < box.getItemCount(); i++) {
                items.add(box.getItemAt(i));
            }
            return items;
        });
    }

    /** Clicks a button or menu item without waiting for its handler. */
    private void click(String name) throws Exception {
        // invokeLater rather than invokeAndWait: a handler that opens a modal dialog would block
        // the caller until the dialog closed, and the test itself has to answer that dialog.
        SwingUtilities.invokeLater(((AbstractButton) field(name))::doClick);
    }

    /** Waits until the event thread has run what was queued before, a handler that shows no dialog among it. */
    private void sync() throws Exception {
        // An empty task runs only after everything queued before it; a handler stuck in a modal
        // dialog keeps it waiting, so after such a click dialog() is used instead.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Answers the open message or question and returns its text. */
    private String answer(int option) throws Exception {
        JOptionPane pane = dialog(JOptionPane.class);
        // Setting the pane's value closes its dialog with that option, as pressing the button
        // would.
        SwingUtilities.invokeAndWait(() -> pane.setValue(option));
        // Gives the event thread time to process what closing the dialog queued before the message
        // is read.
        sync();
        return pane.getMessage().toString();
    }

    /** Picks the file in the open file chooser. */
    private void choose(File file) throws Exception {
        JFileChooser chooser = dialog(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // approveSelection closes the chooser as if Save or Open had been pressed, so the
            // waiting handler receives this file.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        sync();
    }

    /** Waits up to 20 s for a dialog that holds a component of the type. */
    private <T extends Component> T dialog(Class<T> type) throws Exception {
        // 400 tries of 50 ms make up the 20 s.
        for (int i = 0; i < 400; i++) {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs count, so a dialog that was closed but is still listed
                // among the windows is not found again.
                T found = w instanceof JDialog && w.isShowing() ? find(w, type) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    private static <T extends Component> T find(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            // The search is depth-first: a component of the type is returned before its children
            // are searched, and the first match in component order wins.
            T found = type.isInstance(c) ? type.cast(c) : c instanceof Container ? find((Container) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        // Null when no component of the type is found anywhere below parent.
        return null;
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields that JMainFrame declares itself, not inherited ones;
        // setAccessible lets private ones be read.
        Field f = JMainFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(frame);
    }

    private Object call(String name, Object... args) throws Exception {
        // Overloads are not told apart: the first declared method with the name is invoked, so
        // args must fit that one.
        for (Method m : JMainFrame.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(frame, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        // The FutureTask keeps the result or the exception; get() returns the result, or rethrows
        // the exception on the test thread wrapped in ExecutionException.
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        return future.get();
    }

    private static Properties properties(String text) throws Exception {
        Properties p = new Properties();
        // Reads the newline-separated key=value lines the same way a properties file is read.
        p.load(new StringReader(text));
        return p;
    }
}

/*
 * Drives the drawing program end to end inside the test JVM: each test launches it with
 * Tableau.main, finds its frame and canvas, then acts through menu items, buttons and dispatched
 * mouse and key events, and reads results from the canvas's image and stroke. Every read or change
 * of Swing state goes through edt, which runs the work on the event thread and hands back its
 * value. An action that opens a modal dialog is instead queued with invokeLater, so the event
 * thread can wait inside the dialog while the test thread polls for it with awaitWindow and
 * answers it. The quit test runs this class's own main in a child JVM and checks only how that
 * process ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test starts the program through Tableau.main and uses it through its real menus, buttons and
 * modal dialogs, which the test thread answers while the event thread waits in them.
 */
public class TableauTest {
    /**
     * JUnit gives each test a fresh directory for the files it opens and saves, and deletes it
     * afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private JFrame frame;
    /**
     * The first Tableau found in the frame's component tree, set again by start before every test.
     */
    private Tableau canvas;

    @Before
    public void start() throws Exception {
        // The window may show only after main returns, so awaitFrame polls for it instead of
        // reading it at once.
        Tableau.main(new String[0]);
        frame = awaitFrame();
        canvas = edt(() -> all(frame, Tableau.class).get(0));
    }

    @After
    public void close() throws Exception {
        // Disposes every window, including a dialog a failed test left open, so the next test's
        // awaitWindow cannot match a stale one.
        edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
            return null;
        });
    }

    @Test
    public void mainShowsCanvasMenusAndStrokeButton() throws Exception {
        assertEquals(new Dimension(500, 500), edt(canvas::getSize));
        JMenuBar bar = frame.getJMenuBar();
        assertEquals("File", bar.getMenu(0).getText());
        assertEquals("Tools", bar.getMenu(1).getText());
        assertTrue(edt(() -> button(frame, "Stroke").isShowing()));
    }

    @Test
    public void dragPaintsTheCurrentColourUntilRelease() throws Exception {
        drag(10, 10, 100, 10);
        assertEquals(Color.BLACK.getRGB(), image().getRGB(50, 10));
        mouse(MouseEvent.MOUSE_DRAGGED, 100, 100);
        // The release must end drawing: (100,50) lies on the line from the last point (100,10) to
        // (100,100), and 0 means that pixel is still fully transparent.
        assertEquals(0, image().getRGB(100, 50));
    }

    @Test
    public void openReplacesTheImageOrSaysWhyNot() throws Exception {
        File png = dir.newFile("red.png");
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        red.setRGB(5, 5, Color.RED.getRGB());
        ImageIO.write(red, "png", png);
        menu("Ouvrir", png);
        assertEquals(40, image().getWidth());
        assertEquals(Color.RED.getRGB(), image().getRGB(5, 5));

        // The two failures get different messages: a .txt name is refused outright, while a .png
        // name whose bytes are not an image gets a message that names the file.
        menu("Ouvrir", dir.newFile("notes.txt"));
        assertEquals("this is not a valid image file", message());
        File fake = dir.newFile("fake.png");
        Files.write(fake.toPath(), "no image".getBytes());
        menu("Ouvrir", fake);
        assertEquals("Impossible to open the file " + fake, message());
    }

    @Test
    public void saveWritesTheDrawingOrSaysWhyNot() throws Exception {
        drag(10, 10, 100, 10);
        File png = new File(dir.getRoot(), "drawing.png");
        menu("Sauvegarder", png);
        edt(() -> null); // the save ends on the event thread after the chooser closes
        assertEquals(Color.BLACK.getRGB(), ImageIO.read(png).getRGB(50, 10));

        menu("Sauvegarder", new File(dir.getRoot(), "drawing.txt"));
        assertEquals("this is not a valid image file", message());
        // The canvas image has an alpha channel, which no JPEG writer takes.
        File jpg = new File(dir.getRoot(), "drawing.jpg");
        menu("Sauvegarder", jpg);
        assertEquals("Impossible to save to the file " + jpg, message());
        assertFalse(jpg.exists());
    }

    @Test
    public void foregroundColourIsUsedByTheNextStrokeAndCancelKeepsIt() throws Exception {
        // Cancel after choosing blue must leave red as the drawing colour.
        pickColour("Foreground Color", Color.RED, "ColorChooser.okText");
        pickColour("Foreground Color", Color.BLUE, "ColorChooser.cancelText");
        drag(10, 10, 100, 10);
        assertEquals(Color.RED.getRGB(), image().getRGB(50, 10));
    }

    @Test
    public void backgroundColourIsPaintedBehindTheDrawing() throws Exception {
        drag(10, 10, 100, 10);
        pickColour("Background Color", Color.GREEN, "ColorChooser.okText");
        BufferedImage shot = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        edt(() -> {
            canvas.paint(shot.getGraphics());
            return null;
        });
        // Green shows at the centre and the black line stays on top, yet the image itself stays
        // transparent there, so the background is painted only behind it.
        assertEquals(Color.GREEN.getRGB(), shot.getRGB(250, 250));
        assertEquals(Color.BLACK.getRGB(), shot.getRGB(50, 10));
        assertEquals(0, image().getRGB(250, 250));
    }

    @Test
    public void strokeDialogSetsWidthJoinAndCap() throws Exception {
        JFormattedTextField width = openStroke();
        type(width, "7");
        clickClose(width);
        // The typed width counts once the dialog's close button is clicked.
        assertEquals(7f, stroke().getLineWidth(), 0);

        // A join or a cap counts at once, even when the dialog is closed by its frame.
        pickAndCloseByFrame(0, "JOIN_ROUND");
        pickAndCloseByFrame(1, "CAP_BUTT");
        assertEquals(BasicStroke.JOIN_ROUND, stroke().getLineJoin());
        assertEquals(BasicStroke.CAP_BUTT, stroke().getEndCap());
        assertEquals(7f, stroke().getLineWidth(), 0);

        // A negative width goes back to the starting one.
        JFormattedTextField negative = openStroke();
        type(negative, "-3");
        assertEquals(7f, edt(() -> ((Number) negative.getValue()).floatValue()), 0);
        clickClose(negative);
        assertEquals(7f, stroke().getLineWidth(), 0);

        // A width alone is dropped when the dialog is closed by its frame.
        type(width = openStroke(), "12");
        closeByFrame(width);
        assertEquals(7f, stroke().getLineWidth(), 0);
    }

    @Test
    public void keysOnTheCloseButtonAndCtrlL() throws Exception {
        // Queued rather than run with edt, because Ctrl+L opens the modal stroke dialog and would
        // block the event thread.
        SwingUtilities.invokeLater(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_L, KeyEvent.CHAR_UNDEFINED)));
        JFormattedTextField width = await(JFormattedTextField.class);
        type(width, "5");
        pressOnClose(width, KeyEvent.VK_ESCAPE);
        assertFalse(edt(dialogOf(width)::isShowing));
        // Escape closes the dialog without applying the typed 5, so the width stays at its
        // starting value of 1.
        assertEquals(1f, stroke().getLineWidth(), 0);

        type(width = openStroke(), "5");
        pressOnClose(width, KeyEvent.VK_ENTER);
        assertEquals(5f, stroke().getLineWidth(), 0);
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        // The child uses the same JVM's launcher and class path, so it can load both Tableau and
        // this class.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "TableauTest")
                .inheritIO().start();
        try {
            // waitFor returns false when the child is still alive after 30 seconds, which fails
            // with "still running".
            assertTrue("still running", child.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
        } finally {
            // In finally, so a child that hangs or fails an assertion does not outlive the test.
            child.destroyForcibly();
        }
    }

    /** The child JVM of quitEndsTheProgram: starts the program and picks File > Quit. */
    public static void main(String[] args) throws Exception {
        Tableau.main(args);
        JFrame frame = awaitFrame();
        // File's first item is the one this child relies on to quit.
        SwingUtilities.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
    }

    // ---- Helpers ----

    private static <T> T edt(Callable<T> call) throws Exception {
        // Carries the value out of the event-thread task back to the calling thread.
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                // Checked exceptions are wrapped; invokeAndWait then reports the failure to the
                // caller as an InvocationTargetException. The helper must not be called from the
                // event thread itself.
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /**
     * Depth-first and in component order, not counting root itself; callers that take get(0) or
     * get(list) rely on this order.
     */
    private static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    private static AbstractButton button(Container root, String text) {
        for (AbstractButton b : all(root, AbstractButton.class))
            if (text.equals(b.getText())) return b;
        // A missing button fails the test with its text rather than returning null.
        throw new AssertionError("no button " + text);
    }

    private static JFrame awaitFrame() throws Exception {
        return (JFrame) awaitWindow(JFrame.class, Tableau.class);
    }

    /** Waits up to 10 s for a showing window of the given kind holding a component of the given type. */
    private static Window awaitWindow(Class<? extends Window> kind, Class<?> type) throws Exception {
        // Polls for up to 10 seconds, every 20 ms; each check runs on the event thread because it
        // walks live windows and their components.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Window found = edt(() -> {
                for (Window w : Window.getWindows())
                    if (kind.isInstance(w) && w.isShowing() && !all(w, type).isEmpty()) return w;
                return null;
            });
            if (found != null) return found;
            Thread.sleep(20);
        }
        throw new AssertionError("no window with a " + type.getSimpleName());
    }

    /** Waits for a modal dialog holding a component of the given type, and returns that component. */
    private static <T> T await(Class<T> type) throws Exception {
        Window dialog = awaitWindow(Dialog.class, type);
        return edt(() -> all(dialog, type).get(0));
    }

    private static Window dialogOf(Component c) {
        return SwingUtilities.getWindowAncestor(c);
    }

    /** Clicks a menu item later, since it may block the event thread in a modal dialog. */
    private void click(String item) throws Exception {
        // Only the first two menus are searched, File and Tools.
        AbstractButton b = edt(() -> {
            for (int i = 0; i < 2; i++)
                for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
                    if (item.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
            return null;
        });
        // doClick may wait in a modal dialog until the test thread answers it, so running it
        // through invokeAndWait would never return.
        SwingUtilities.invokeLater(b::doClick);
    }

    private void menu(String item, File file) throws Exception {
        click(item);
        JFileChooser chooser = await(JFileChooser.class);
        edt(() -> {
            chooser.setSelectedFile(file);
            // Acts as if the approve button were pressed, so the program's chooser call returns
            // with this file selected.
            chooser.approveSelection();
            return null;
        });
    }

    /** Reads the message box's text and presses its button. */
    private String message() throws Exception {
        JOptionPane pane = await(JOptionPane.class);
        return edt(() -> {
            // The box's first button is pressed to dismiss it; the message is then read from the
            // same pane.
            all(pane, JButton.class).get(0).doClick();
            return (String) pane.getMessage();
        });
    }

    private void pickColour(String item, Color colour, String buttonKey) throws Exception {
        click(item);
        JColorChooser chooser = await(JColorChooser.class);
        edt(() -> {
            chooser.setColor(colour);
            // Button text comes from UIManager so the test matches the look and feel's OK or
            // Cancel label.
            button(dialogOf(chooser), UIManager.getString(buttonKey)).doClick();
            return null;
        });
    }

    private JFormattedTextField openStroke() throws Exception {
        AbstractButton stroke = edt(() -> button(frame, "Stroke"));
        SwingUtilities.invokeLater(stroke::doClick);
        // The stroke dialog's formatted field is its width field.
        return await(JFormattedTextField.class);
    }

    /** Picks an entry of the join (0) or cap (1) list, then closes the dialog by its frame. */
    private void pickAndCloseByFrame(int list, String entry) throws Exception {
        JFormattedTextField width = openStroke();
        edt(() -> {
            // The combo boxes are taken in tree order, join first and cap second, and entries are
            // the constant names the lists show.
            all(dialogOf(width), JComboBox.class).get(list).setSelectedItem(entry);
            return null;
        });
        closeByFrame(width);
    }

    private static void type(JFormattedTextField field, String text) throws Exception {
        edt(() -> {
            field.setText(text);
            // setText only edits the text; commitEdit parses it and sets the field's value,
            // throwing if the text cannot be parsed.
            field.commitEdit();
            return null;
        });
    }

    private static void clickClose(Component c) throws Exception {
        edt(() -> {
            button(dialogOf(c), "close").doClick();
            return null;
        });
    }

    private static void closeByFrame(Component c) throws Exception {
        edt(() -> {
            Window w = dialogOf(c);
            // Acts as if the user clicked the dialog's own close control, which takes a different
            // path than the close button.
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            return null;
        });
    }

    private static void pressOnClose(Component c, int key) throws Exception {
        edt(() -> {
            AbstractButton close = button(dialogOf(c), "close");
            // Dispatched straight to the button, so no keyboard focus is needed.
            close.dispatchEvent(new KeyEvent(close, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key,
                    KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    private BasicStroke stroke() throws Exception {
        // Reads the stroke the canvas draws with, as set on its buffer's graphics.
        return edt(() -> (BasicStroke) canvas.bufferGraphics.getStroke());
    }

    private BufferedImage image() throws Exception {
        // Reflection with setAccessible reaches the canvas's image field directly.
        Field f = Tableau.class.getDeclaredField("bufferedImage");
        f.setAccessible(true);
        return edt(() -> (BufferedImage) f.get(canvas));
    }

    private void mouse(int id, int x, int y) throws Exception {
        edt(() -> {
            // Button 1 down with a click count of 1, at canvas coordinates (x, y).
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                    x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Press, drag and release, as a user draws one line. */
    private void drag(int x1, int y1, int x2, int y2) throws Exception {
        // One press, one drag and one release: drag(10, 10, 100, 10) draws the horizontal line
        // through (50, 10) that several tests check.
        mouse(MouseEvent.MOUSE_PRESSED, x1, y1);
        mouse(MouseEvent.MOUSE_DRAGGED, x2, y2);
        mouse(MouseEvent.MOUSE_RELEASED, x2, y2);
    }
}

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


/**
 * Hosts ryHyperMenu as a browser does: a displayed Frame holds it, and this stub and context
 * answer its parameters, images and sounds and record what it opens, shows and plays. The applet's
 * calls run on the event thread, one task at a time, like the painting.
 */
class AppletHost implements AppletStub, AppletContext {

    static final int WIDTH = 150, HEIGHT = 240;
    static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    final Map<String, String> params = new HashMap<>();
    final Map<String, Image> images = new HashMap<>();
    final List<String> shown = new ArrayList<>(), played = new ArrayList<>();
    String status;
    final URL documentBase;
    final ryHyperMenu applet = new ryHyperMenu();
    final Frame frame = new Frame();

    /** Base parameters, then the given name/value pairs; a null value removes the parameter. */
    AppletHost(String documentBase, String... nameValues) throws Exception {
        this.documentBase = new URL(documentBase);
        params.put("Copyright", "HyperMenu (c) 2001 Brightleaf Software [www.brightleaf.example]");
        params.put("ShowLoad", "yes");
        params.put("ScrollDelay", "1");
        for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
        applet.setStub(this);
        frame.setLayout(null);
        applet.setBounds(0, 0, WIDTH, HEIGHT);
        frame.add(applet);
        frame.setSize(WIDTH, HEIGHT);
        frame.setVisible(true);
    }

    void onEdt(Runnable task) throws Throwable {
        try {
            EventQueue.invokeAndWait(task);
        }
        catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** init and start, then the first paint in the same task; returns what it painted. */
    BufferedImage start() throws Throwable {
        return shot(() -> {
            applet.init();
            applet.start();
        });
    }

    BufferedImage shot() throws Throwable {
        return shot(() -> {});
    }

    /** Runs the task, then a paint in the same event, and returns what that paint drew. */
    BufferedImage shot(Runnable task) throws Throwable {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            task.run();
            applet.paint(image.getGraphics());
        });
        return image;
    }

    /** Waits until no menu animation runs. */
    void settle() throws InterruptedException {
        Thread.sleep(50);
        for (int i = 0; i < 500 && animations() > 0; i++) Thread.sleep(10);
    }

    /** How many threads run a menu animation now. */
    static int animations() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("ryHyperMenu") && frame.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    void move(int x, int y) throws Throwable {
        onEdt(() -> applet.mouseMove(null, x, y));
    }

    void click(int x, int y) throws Throwable {
        onEdt(() -> {
            applet.mouseMove(null, x, y);
            applet.mouseDown(null, x, y);
            applet.mouseUp(null, x, y);
        });
    }

    /** Centre row of entry e of button b (both from 1) while b's submenu is open. */
    int entryY(int b, int e) {
        FontMetrics fm = applet.getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
        int row = fm.getHeight() + fm.getDescent() + fm.getLeading();
        return 21 * b + 2 + row * (e - 1) + row / 2;
    }

    static int rgb(BufferedImage image, int x, int y) {
        return image.getRGB(x, y) & 0xFFFFFF;
    }

    /** Whether the colour stands anywhere in the rows y0 to y1 (exclusive). */
    static boolean hasColor(BufferedImage image, int color, int y0, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < WIDTH; x++) if (rgb(image, x, y) == color) return true;
        }
        return false;
    }

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return documentBase; }
    public URL getCodeBase() { return documentBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    private static String fileName(URL url) {
        return url.getFile().substring(url.getFile().lastIndexOf('/') + 1);
    }

    public AudioClip getAudioClip(URL url) {
        String name = fileName(url);
        return new AudioClip() {
            public void play() { played.add(name); }
            public void loop() {}
            public void stop() {}
        };
    }

    public Image getImage(URL url) { return images.get(fileName(url)); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.<Applet>singletonList(applet)); }
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { shown.add(url + " " + target); }
    public void showStatus(String text) { status = text; }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

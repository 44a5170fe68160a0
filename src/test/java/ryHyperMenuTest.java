/*
 * Drives ryHyperMenu through AppletHost. Each test builds one or more hosts from parameter pairs,
 * runs init and start on the event thread, feeds it mouse events, waits for slide animations with
 * settle, and then checks pixels of a paint, the documents it asked to show and the sounds it
 * played. Every host goes into one list so that the teardown can dispose its frame. The teardown
 * also fails the test if any thread threw an uncaught exception, so a crash inside an animation
 * thread counts as a failure too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;


/**
 * The menu used as a host runs it: on an unregistered page, behind the 4 s notice.
 */
public class ryHyperMenuTest {

    /**
     * PAGE is a local file page and WEB_PAGE an http page; the licence test uses only the web
     * page, and the JavaScript test runs both and compares them.
     */
    static final String PAGE = "file:/tmp/menu/index.html", WEB_PAGE = "http://www.example.org/menu/index.html";

    /**
     * Kept per test so close can dispose every frame, including hosts made inside assertThrows
     * lambdas.
     */
    private final List<AppletHost> hosts = new ArrayList<>();

    private AppletHost host(String documentBase, String... nameValues) throws Exception {
        AppletHost host = new AppletHost(documentBase, nameValues);
        hosts.add(host);
        return host;
    }

    /**
     * The list is cleared before the assertion, so exceptions from one test never fail the next;
     * comparing its toString with "[]" puts the throwables into the failure message.
     */
    @After
    public void close() {
        for (AppletHost host : hosts) host.frame.dispose();
        String thrown = AppletHost.uncaught.toString();
        AppletHost.uncaught.clear();
        assertEquals("[]", thrown);
    }

    @Test
    public void drawsButtonsOnlyWithTheCopyright() throws Throwable {
        // Buttons are 21 rows high, so row 10 is inside button 1 and row 31 inside button 2. Row
        // 60 lies below both buttons and keeps the image's black default.
        BufferedImage image = host(PAGE, "ButtonColor", "C0C0C0", "LabelColor", "FF0000", "1-Label", "Home", "2-Label", "News").start();
        assertEquals(0xC0C0C0, AppletHost.rgb(image, 140, 10));
        assertEquals(0xC0C0C0, AppletHost.rgb(image, 140, 31));
        assertTrue(AppletHost.hasColor(image, 0xFF0000, 0, 21));
        assertTrue(AppletHost.hasColor(image, 0xFF0000, 21, 42));
        assertEquals(0x000000, AppletHost.rgb(image, 140, 60));

        assertThrows(SecurityException.class, () -> host(PAGE, "Copyright", null, "1-Label", "Home").start());
        assertThrows(SecurityException.class, () -> host(PAGE, "Copyright", "HyperMenu", "1-Label", "Home").start());
    }

    @Test
    public void noticeThenSplashThenMenuUnlessShowLoad() throws Throwable {
        // Removing the base ShowLoad gives the sequence of notice, then a LoadBgColor splash on
        // the start paint, then the buttons on the next paint. The second host keeps ShowLoad and
        // draws its button on the very first paint.
        AppletHost host = host(PAGE, "ShowLoad", null, "LoadBgColor", "0000FF", "ButtonColor", "C0C0C0", "1-Label", "Home");
        // On X11 init paints the notice at once; this paint, before start, has no menu to draw.
        assertEquals(0x000000, AppletHost.rgb(host.shot(host.applet::init), 140, 10));
        // The notice appears on the real screen, not in the shot image, so it is read back with a
        // Robot capture of the applet's on-screen bounds.
        Rectangle onScreen = new Rectangle(host.applet.getLocationOnScreen(), host.applet.getSize());
        assertTrue(AppletHost.hasColor(new Robot().createScreenCapture(onScreen), 0xFFFFFF, 0, 70));
        assertEquals(0x0000FF, AppletHost.rgb(host.shot(host.applet::start), 140, 100));
        assertEquals(0xC0C0C0, AppletHost.rgb(host.shot(), 140, 10));

        BufferedImage image = host(PAGE, "LoadBgColor", "0000FF", "ButtonColor", "C0C0C0", "1-Label", "Home").start();
        assertEquals(0xC0C0C0, AppletHost.rgb(image, 140, 10));
    }

    @Test
    public void refusedLicencesLeaveTheAppletUnregistered() throws Throwable {
        // Four cases: no licence, a foreign Base, a two-part Key, and a matching Base with a
        // four-part Key. Every one of them must leave both the applet info and the status text
        // unregistered.
        String[][] licences = {{}, {"Base", "other.example.com", "Key", "1-2-3-4"}, {"Base", "www.example.org", "Key", "1-2"},
            {"Base", "www.example.org", "Key", "1-2-3-4"}};
        for (String[] licence : licences) {
            AppletHost host = host(WEB_PAGE, licence);
            host.onEdt(() -> {
                host.applet.init();
                // mouseEnter is what makes the applet write its status text through showStatus.
                host.applet.mouseEnter(null, 10, 10);
            });
            assertTrue(host.applet.getAppletInfo().contains("UNREGISTERED HyperMenu"));
            assertTrue(host.status.startsWith("UNREGISTERED HyperMenu"));
        }
    }

    @Test
    public void leafButtonsOpenTheirUrlsAndPlaySounds() throws Throwable {
        // Button 1 keeps its own Target, button 2 falls back to DefaultTarget, and button 3's "$"
        // URL opens nothing. Each click still plays a down sound and an up sound, so six sounds
        // are expected for three clicks.
        AppletHost host = host(PAGE, "DefaultTarget", "content", "SoundButtonDown", "down.au", "SoundButtonUp", "up.au",
            "1-Label", "A", "1-URL", "a.html", "1-Target", "main", "2-Label", "B", "2-URL", "b.html", "3-Label", "C", "3-URL", "$");
        host.start();
        host.click(10, 10);
        host.click(10, 31);
        host.click(10, 52);
        host.settle();
        assertEquals(Arrays.asList("file:/tmp/menu/a.html main", "file:/tmp/menu/b.html content"), host.shown);
        assertEquals(Arrays.asList("down.au", "up.au", "down.au", "up.au", "down.au", "up.au"), host.played);
    }

    @Test
    public void submenuSlidesOpenOpensEntriesAndCloses() throws Throwable {
        // Entry 2 is "-" and acts as a separator: it has a URL, yet clicking it opens nothing and
        // plays no sound. Entry 3 has no target and no DefaultTarget is set, so it is expected
        // with "_top".
        AppletHost host = host(PAGE, "ButtonColor", "C0C0C0", "MenuColor", "00FF00", "SoundEntryDown", "down.au", "SoundEntryUp", "up.au",
            "1-Label", "Docs", "1-Entry1", "Alpha", "1-URL1", "alpha.html", "1-Target1", "side", "1-Entry2", "-", "1-URL2", "sep.html",
            "1-Entry3", "Gamma", "1-URL3", "gamma.html", "2-Label", "Next");
        host.start();
        host.click(10, 10);
        host.settle();
        // entryY(1, 4) is the centre of a fourth row that does not exist, so below + 4 lands past
        // the three entries. While the submenu is open that row holds button 2; once it closes,
        // the row is black.
        int below = host.entryY(1, 4);
        BufferedImage open = host.shot();
        assertEquals(0x00FF00, AppletHost.rgb(open, 140, host.entryY(1, 2)));
        assertEquals(0xC0C0C0, AppletHost.rgb(open, 140, below + 4));

        host.click(10, host.entryY(1, 1));
        host.click(10, host.entryY(1, 2));
        host.click(10, host.entryY(1, 3));
        assertEquals(Arrays.asList("file:/tmp/menu/alpha.html side", "file:/tmp/menu/gamma.html _top"), host.shown);
        assertEquals(Arrays.asList("down.au", "up.au", "down.au", "up.au"), host.played);

        host.click(10, 10);
        host.settle();
        BufferedImage closed = host.shot();
        assertEquals(0xC0C0C0, AppletHost.rgb(closed, 140, 31));
        assertEquals(0x000000, AppletHost.rgb(closed, 140, below + 4));

        // a click during a slide replaces it: the earlier run stops, and the new one ends open
        AppletHost twice = host(PAGE, "ScrollDelay", "20", "ButtonColor", "C0C0C0", "MenuColor", "00FF00",
            "1-Label", "Docs", "1-Entry1", "Alpha", "1-Entry2", "Beta", "2-Label", "More", "2-Entry1", "Gamma");
        twice.start();
        // ScrollDelay 20 slows the slide enough that the click on button 1 arrives while button
        // 2's submenu is still moving.
        twice.click(10, 31);
        Thread.sleep(100);
        twice.click(10, 10);
        Thread.sleep(100);
        // animations counts threads that have ryHyperMenu.run on their stack, so exactly one means
        // the earlier slide thread has ended.
        assertEquals(1, AppletHost.animations());
        twice.settle();
        BufferedImage replaced = twice.shot();
        assertEquals(0x00FF00, AppletHost.rgb(replaced, 140, twice.entryY(1, 2)));
        // Button 1 has two entries, so entryY(1, 3) + 4 falls on button 2, which has been pushed
        // down by the open submenu.
        assertEquals(0xC0C0C0, AppletHost.rgb(replaced, 140, twice.entryY(1, 3) + 4));
    }

    @Test
    public void hoveredEntryRevealsItsPopup() throws Throwable {
        // The 1-1- keys give entry 1 of button 1 a popup with two entries of its own.
        AppletHost host = host(PAGE, "MenuColor", "00FF00", "1-Label", "Docs", "1-Entry1", "Alpha",
            "1-1-Entry1", "One", "1-1-URL1", "one.html", "1-1-Target1", "pane", "1-1-Entry2", "Two");
        host.start();
        host.click(10, 10);
        host.settle();
        int inPopup = host.entryY(1, 3);
        // The paint in the same event as the hover still shows black where the popup will be; the
        // popup appears only after its animation settles.
        assertEquals(0x000000, AppletHost.rgb(host.shot(() -> host.applet.mouseMove(null, 10, host.entryY(1, 1))), 17, inPopup));
        host.settle();
        // a lowered popup fills its inside darker than the menu colour
        assertEquals(0x00B200, AppletHost.rgb(host.shot(), 17, inPopup));

        // x 23 and a row below entry 1 fall inside the revealed popup, on its first entry.
        host.click(23, host.entryY(1, 2) + 3);
        assertEquals(Arrays.asList("file:/tmp/menu/one.html pane"), host.shown);

        // a button clicked while a popup is revealed still slides its own submenu open
        AppletHost quick = host(PAGE, "ScrollDelay", "20", "MenuColor", "00FF00", "1-Label", "Docs", "1-Entry1", "Alpha",
            "1-1-Entry1", "One", "2-Label", "More", "2-Entry1", "Gamma");
        quick.start();
        quick.click(10, 10);
        quick.settle();
        quick.shot(() -> quick.applet.mouseMove(null, 10, quick.entryY(1, 1)));
        // With button 1's one-entry submenu open, entryY(1, 2) + 4 lands on button 2, so this
        // click targets a button while the popup is still showing.
        quick.click(10, quick.entryY(1, 2) + 4);
        quick.settle();
        assertEquals(0x00FF00, AppletHost.rgb(quick.shot(), 140, quick.entryY(2, 1)));
    }

    @Test
    public void selectedButtonAndEntryOpenAfterTheFirstPaint() throws Throwable {
        // SelectedButton and SelectedEntry count from 1 and open button 1 with entry 2
        // highlighted, without any click.
        AppletHost host = host(PAGE, "SelectedButton", "1", "SelectedEntry", "2", "EntrySelColor", "FF00FF",
            "1-Label", "Docs", "1-Entry1", "Alpha", "1-Entry2", "Beta", "2-Label", "Next");
        host.start();
        host.settle();
        BufferedImage image = host.shot();
        // Halfway back from entry 2's centre towards entry 1's centre gives the top of entry 2's
        // row. The selection colour must appear from that row and not between it and the bottom of
        // button 1.
        int rowTop = host.entryY(1, 2) - (host.entryY(1, 2) - host.entryY(1, 1)) / 2;
        assertFalse(AppletHost.hasColor(image, 0xFF00FF, 21, rowTop));
        assertTrue(AppletHost.hasColor(image, 0xFF00FF, rowTop, host.entryY(1, 3)));
    }

    @Test
    public void transparentButtonsAndMenusShowTheTiledBackground() throws Throwable {
        AppletHost host = host(PAGE, "BgImage", "tile.gif", "TransparentButtons", "yes", "TransparentMenus", "yes",
            "1-Label", "Docs", "1-Entry1", "Alpha", "2-Label", "Next");
        // getImage looks up images by file name only, so the key matches the BgImage value.
        host.images.put("tile.gif", filled(8, 8, 0x123456));
        host.start();
        host.click(10, 10);
        host.settle();
        BufferedImage image = host.shot();
        assertEquals(0x123456, AppletHost.rgb(image, 140, 10));
        assertEquals(0x123456, AppletHost.rgb(image, 140, host.entryY(1, 1)));

        // transparent menus without a BgImage still slide open
        AppletHost plain = host(PAGE, "ButtonColor", "C0C0C0", "TransparentMenus", "yes", "1-Label", "Docs", "1-Entry1", "Alpha", "2-Label", "Next");
        plain.start();
        plain.click(10, 10);
        plain.settle();
        // entryY(1, 2) + 4 is past the single entry, on button 2, so finding ButtonColor there
        // proves the submenu took up its space.
        assertEquals(0xC0C0C0, AppletHost.rgb(plain.shot(), 140, plain.entryY(1, 2) + 4));
    }

    @Test
    public void buttonImagesStandOnTheSideAwayFromTheLabel() throws Throwable {
        AppletHost host = host(PAGE, "ButtonImages", "arrows.gif", "1-Label", "Docs", "1-Entry1", "Alpha", "2-Label", "Leaf", "2-URL", "x.html");
        // A strip of six 10-pixel frames, each a distinct colour, so the frame a button picks can
        // be read from a single pixel.
        int[] frames = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF};
        BufferedImage strip = new BufferedImage(60, 10, BufferedImage.TYPE_INT_RGB);
        Graphics g = strip.getGraphics();
        for (int k = 0; k < 6; k++) {
            g.setColor(new Color(frames[k]));
            g.fillRect(10 * k, 0, 10, 10);
        }
        host.images.put("arrows.gif", strip);
        BufferedImage image = host.start();
        assertEquals(0xFF0000, AppletHost.rgb(image, 140, 10));
        assertEquals(0xFFFF00, AppletHost.rgb(image, 140, 31));
        // The frame is drawn at the right of the button, so the left edge at x 4 is not frame 0.
        assertNotEquals(0xFF0000, AppletHost.rgb(image, 4, 10));
    }

    @Test
    public void metallicButtonsAreLighterAtTheirEdges() throws Throwable {
        BufferedImage image = host(PAGE, "Metallic", "yes", "ButtonColor", "808080", "1-Label", "A").start();
        // Only the blue channel is compared; with a grey ButtonColor the edges must be more than
        // 40 levels brighter than the centre.
        int middle = AppletHost.rgb(image, 75, 2) & 0xFF;
        assertTrue((AppletHost.rgb(image, 2, 2) & 0xFF) > middle + 40);
        assertTrue((AppletHost.rgb(image, 147, 2) & 0xFF) > middle + 40);
    }

    @Test
    public void hoveredItemsAreTransmittedToSatellites() throws Throwable {
        AppletHost host = host(PAGE, "Name", "m", "Satellites", "yes", "1-Label", "A", "2-Label", "B", "2-Entry1", "Alpha");
        host.start();
        host.move(10, 31);
        assertEquals("m2", ryRadar.name);
        host.click(10, 31);
        host.settle();
        host.move(10, host.entryY(2, 1));
        assertEquals("m2-1", ryRadar.name);
        // Leaving the applet transmits "-^-", which the satellites read as nothing hovered.
        host.onEdt(() -> host.applet.mouseExit(null, 200, 10));
        assertEquals("-^-", ryRadar.name);

        AppletHost unnamed = host(PAGE, "Satellites", "yes", "1-Label", "A");
        unnamed.start();
        // ryRadar.name is static and shared by every test, so a sentinel is set first to show that
        // a menu without Name transmits nothing.
        ryRadar.name = "untouched";
        unnamed.move(10, 10);
        assertEquals("untouched", ryRadar.name);
    }

    @Test
    public void javascriptUrlsRunOnlyOnTrustedPages() throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // JSObject's window prints each script to System.out, so the output is captured to count
        // how many pages actually ran it.
        System.setOut(new PrintStream(printed, true));
        try {
            for (String page : new String[] {PAGE, WEB_PAGE}) {
                AppletHost host = host(page, "1-Label", "Say", "1-URL", "javascript:go()");
                host.start();
                host.click(10, 10);
                assertEquals("[]", host.shown.toString());
            }
        }
        finally {
            System.setOut(out);
        }
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of occurrences. Exactly one occurrence means exactly one of the two pages ran
        // the script.
        assertEquals(1, printed.toString().split("JavaScript: go\\(\\)", -1).length - 1);
    }

    @Test
    public void draggingOffAPressedEntryCancelsIt() throws Throwable {
        AppletHost host = host(PAGE, "1-Label", "Docs", "1-Entry1", "Alpha", "1-URL1", "alpha.html", "1-Entry2", "Beta");
        host.start();
        host.click(10, 10);
        host.settle();
        int entry = host.entryY(1, 1), off = host.entryY(1, 2);
        // All events go in one task, so no animation or repaint can come between the press, the
        // drags and the release.
        host.onEdt(() -> {
            host.applet.mouseMove(null, 10, entry);
            host.applet.mouseDown(null, 10, entry);
            host.applet.mouseDrag(null, 10, off);
            host.applet.mouseDrag(null, 10, off + 1);
            host.applet.mouseUp(null, 10, off + 1);
        });
        assertEquals("[]", host.shown.toString());
    }

    /**
     * Builds a single-colour image to serve as a BgImage tile.
     */
    private static BufferedImage filled(int width, int height, int color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, height);
        return image;
    }

}

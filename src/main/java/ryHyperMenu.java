/*
 * Builds a vertical stack of menu buttons from applet parameters. Pressing a button slides its
 * submenu in under it and pushes the lower buttons down, and hovering a submenu entry that has its
 * own entry list grows a popup below that entry. init reads the colours and sets registered, and
 * start either shows a loading splash or calls complete, which parses every other parameter into
 * arrays indexed by button and entry. The mouse handlers only change the hover, press, open and
 * selection indices and request repaints, while paint composes everything into offImage.
 * startAnimation hands the moving parts (button y positions, slideX and the popup reveal sizes) to
 * run on animThread; selections open URLs or evaluate JavaScript, and hover changes may be sent
 * through ryRadar.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import netscape.javascript.JSObject;


/**
 * Implements Runnable so that run can serve as the body of animThread, the thread that moves
 * buttons and slides submenus while the mouse handlers keep working.
 */
public class ryHyperMenu extends Applet implements Runnable {

    /**
     * Offscreen buffer the size of the applet; paint draws every layer here first and copies it to
     * the screen in one drawImage call.
     */
    private Image offImage;
    private int appWidth, appHeight;
    /**
     * Target frame used whenever a button, entry or popup entry has no Target parameter of its
     * own; complete sets it, defaulting to "_top".
     */
    private String defaultTarget;
    private Thread animThread;
    /**
     * Most of these come from hex parameters; dimmerColor and dimmedEntryColor are averages of two
     * of them, and buttonLight and menuLight are the base colours brightened three times for the
     * metallic gradient.
     */
    private Color bgColor, buttonColor, menuColor, labelColor, labelFocusColor, labelPressColor, labelSelColor, entryColor, entryFocusColor, entryPressColor, entrySelColor, dimmerColor, dimmedEntryColor, buttonLight, menuLight;
    private Font labelFont, entryFont, labelFontBold, entryFontBold;
    private FontMetrics labelMetrics, entryMetrics;
    /**
     * Each flag is set from a yes/no parameter; any other value leaves the field at its Java
     * default of false.
     */
    private boolean labelFocusBold, labelSelBold, labelSelReact, entryFocusBold, entrySelBold;
    /**
     * labelAlign and entryAlign use 0 for left, 1 for center and 2 for right; scrollAmount is
     * pixels moved per animation step and scrollDelay the milliseconds slept between steps.
     */
    private int buttonHeight, scrollAmount, scrollDelay, labelAlign, entryAlign;
    /**
     * The six arrow images are equal-width cells cut from one strip; arrowPlain being null is the
     * signal that no arrows are drawn at all.
     */
    private Image bgImage, arrowPlain, arrowHover, arrowSelected, arrowLeaf, arrowHoverSelected, arrowOpen, buttonBgImage, menuImage;
    private AudioClip soundButtonDown, soundButtonUp, soundEntryDown, soundEntryUp;
    private boolean menu3D, useHandCursor;
    /**
     * 0 draws every button raised, 1 only the hovered one, and 2 draws flat buttons.
     */
    private int button3D;
    /**
     * buttonRects has one rectangle per button, and their y values move during animation.
     * entryRects is shared by all submenus, holds maxEntries rows in submenu-local coordinates,
     * and has its x and width rewritten whenever entries are drawn.
     */
    private Rectangle[] buttonRects, entryRects;
    private String[] buttonLabels, buttonUrls, buttonTargets, popupLabels;
    /**
     * Indexed [button][entry] and sized to the largest entry count, so slots past a button's
     * entryCounts value hold null labels.
     */
    private String[][] entryLabels, entryUrls, entryTargets;
    private boolean[][] entryHasPopup;
    /**
     * submenuHeights is 0 for a button without entries, and that 0 is what run and drawArrows use
     * to treat the button as a plain link.
     */
    private int[] entryCounts, submenuHeights;

    // status flags
    private boolean buttonHover = false, buttonPressed = false, submenuVisible = false, busy = false, entryPressed = false, modernJvm, pendingSelection = false, fullRepaint, runSynchronously, popupPressed = false, revealing = false, submenuLowered, submenuButtonized = true, useDimmer, metallic = false, stopFlag = false, transparentButtons = false, transparentMenus = false, hideButtonBorders = false, hideMenuBorders = false, registered, showUnregistered = false, trusted, loading;

    // current menu states
    private int hoverButton = -1, selectedButton = -1, selectedEntry = -1, openButton = -1, slideX, subTop, subBottom, pressX, pressY = -10, hoverEntry = -1, pendingButton, pendingEntry, hoverPopupEntry = -1, submenuOffset, revealWidth, revealHeight, revealX;

    // satellite menus
    String menuName;
    /**
     * True only when the Name parameter is non-empty and Satellites is "yes"; together with
     * trusted it gates every ryRadar.transmitName call.
     */
    private boolean satellites = false;
    /**
     * Applet-coordinate bounds of the popup, reset to (-1,-1,-1,-1) when there is none;
     * Rectangle.inside returns false for negative sizes, so no point hits an empty popup.
     */
    private Rectangle popupRect;

    // loading splash
    private Color loadBgColor, loadTextColor;
    /**
     * Two lines drawn on the loading splash at y 20 and 35; loadText2 defaults to the empty
     * string.
     */
    private String loadText1, loadText2;


    /**
     * Sets registered from the page address and the Base and Key parameters; init then uses
     * registered to choose the unregistered notice and the trusted flag.
     */
    private void checkBase() {
        String dbase = getDocumentBase().toString().toLowerCase();
        boolean okay = false;

        // local copies under hypermenu/docs/ always count as registered
        if (dbase.startsWith("file:") && dbase.indexOf("hypermenu/docs/") >= 0) {
            // Returns before Base and Key are read, so such a page needs neither parameter.
            registered = true;
            return;
        }
        // Without a Base parameter the applet is unregistered and Key is never checked.
        String base = getParameter("Base");
        if (base == null) {
            base = "";
            registered = false;
            return;
        }
        String[] validBases;
        String givenBase = "";
        if (base.indexOf("|") >= 0) {
            StringTokenizer st = new StringTokenizer(base, "|");
            validBases = new String[st.countTokens()];
            for (int i = 0; i < validBases.length; i++) {
                String token = st.nextToken();
                if (!token.startsWith("http")) validBases[i] = "http://"+token;
                else validBases[i] = token;
                givenBase += validBases[i];
                if (dbase.indexOf(token) >= 0 || dbase.startsWith("file:")) okay = true;
            }
        }
        else {
            String token = base;
            if (!base.startsWith("http")) givenBase = "http://"+base;
            else givenBase = base;
            if (dbase.indexOf(token) >= 0 || dbase.startsWith("file:")) okay = true;
        }
        // A page that matches no base stays unregistered whatever the key says.
        if (!okay) {
            registered = false;
            return;
        }
        else {
            // checkKey reads four dash-separated tokens, so a Key with fewer parts throws
            // NoSuchElementException here, which counts as unregistered.
            try {
                registered = checkKey(givenBase);
            }
            catch (NoSuchElementException e) {
                // Key parameter has too few parts
                registered = false;
            }
            return;
        }
    }

    /**
     * Splits the Key parameter on "-" and compares each of the first four tokens, as decimal text,
     * with a number derived from givenBase: the first from its length, the others from how often
     * 'e', 'w' and 's' occur in it. All four must match; a missing Key returns false.
     */
    private boolean checkKey(String givenBase) throws NoSuchElementException {
        String key = getParameter("Key");
        if (key == null) {
            key = "";
            return false;
        }
        StringTokenizer st = new StringTokenizer(key, "-");
        String key1 = st.nextToken();
        String key2 = st.nextToken();
        String key3 = st.nextToken();
        String key4 = st.nextToken();
        if (!key1.equals(Integer.toString((((givenBase.length() * 8829) + 15 - 10355) * 16)))) return false;
        if (!key2.equals(Integer.toString(countChar(givenBase, 'e') * 799))) return false;
        if (!key3.equals(Integer.toString(countChar(givenBase, 'w') * 718))) return false;
        if (!key4.equals(Integer.toString(countChar(givenBase, 's') * 503))) return false;
        return true;
    }

    /**
     * Counts exact, case-sensitive matches of c in s, so an empty string gives 0.
     */
    private int countChar(String s, char c) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) count++;
        }
        return count;
    }

    /**
     * Reads a colour as a hex RGB string, for example "C00000", which parses to 12582912 and gives
     * red 192, green 0, blue 0 once passed to new Color(int). Text that isn't hex throws
     * NumberFormatException out of the caller; a missing parameter gives the backup colour's RGB.
     */
    private int colorParam(String paramName, Color backupColor) {
        String param = getParameter(paramName);
        if (param != null) return Integer.valueOf(param, 16).intValue();
        else return backupColor.getRGB();
    }

    /**
     * Returns the parameter text, or backupString when the parameter is absent; a null backup is
     * passed through, which the URL fields rely on to mean "no link".
     */
    private String stringParam(String paramName, String backupString) {
        String param = getParameter(paramName);
        if (param == null) param = backupString;
        return param;
    }

    /**
     * Returns one of two credit strings, the one with the unregistered marker when registered is
     * false; init prints it to the console.
     */
    public String getAppletInfo() {
        if (!registered) return "\n\nUNREGISTERED HyperMenu v2.01 by Sam Carter\nCopyright \u00a9 1999-2001 Brightleaf Software [www.brightleaf.example]\n\n";
        return "\n\nHyperMenu v2.01 by Sam Carter\nCopyright \u00a9 1999-2001 Brightleaf Software [www.brightleaf.example]\n\n";
    }

    /**
     * Averages each channel with integer division, for example (192,192,192) and (96,96,96) give
     * (144,144,144); init uses it for the dimmed label and entry colours.
     */
    private Color blendColors(Color c1, Color c2) {
        return new Color((c1.getRed() + c2.getRed())/2, (c1.getGreen() + c2.getGreen())/2, (c1.getBlue() + c2.getBlue())/2);
    }


    /**
     * checkBase runs first because registered decides both the unregistered notice and trusted.
     * checkCopyright throws SecurityException on a wrong parameter, which ends init before any
     * colour is set.
     */
    public void init() {
        checkBase();
        checkCopyright();
        System.out.println(getAppletInfo());
        if (!registered) showUnregistered = true;
        // trusted gates JavaScript evaluation and satellite broadcasts; it holds for registered
        // pages and for any page loaded from a file URL.
        trusted = registered || getDocumentBase().toString().toLowerCase().startsWith("file:");
        appWidth = size().width;
        appHeight = size().height;
        // The offscreen buffer is sized once from the applet size here, so a later resize is not
        // reflected in the drawing.
        offImage = createImage(appWidth, appHeight);
        offGraphics = offImage.getGraphics();

        bgColor = new Color(colorParam("BgColor", new Color(0, 0, 0)));
        buttonColor = new Color(colorParam("ButtonColor", new Color(192, 192, 192)));
        // Without a MenuColor parameter, submenus use the button colour.
        menuColor = new Color(colorParam("MenuColor", buttonColor));
        labelColor = new Color(colorParam("LabelColor", new Color(96, 96, 96)));
        labelFocusColor = new Color(colorParam("LabelFocusColor", new Color(192, 0, 0)));
        // The press colours default to darker versions of the focus colours, so those focus
        // colours have to be read first.
        labelPressColor = new Color(colorParam("LabelPressColor", labelFocusColor.darker()));
        labelSelColor = new Color(colorParam("LabelSelColor", new Color(192, 0, 192)));
        entryColor = new Color(colorParam("EntryColor", new Color(96, 96, 96)));
        entryFocusColor = new Color(colorParam("EntryFocusColor", new Color(192, 0, 0)));
        entryPressColor = new Color(colorParam("EntryPressColor", entryFocusColor.darker()));
        entrySelColor = new Color(colorParam("EntrySelColor", new Color(192, 0, 192)));

        // for dimming options
        dimmerColor = blendColors(buttonColor, labelColor);
        dimmedEntryColor = blendColors(menuColor, entryColor);

        setBackground(bgColor);

        // for metallicity
        buttonLight = buttonColor.brighter().brighter().brighter();
        menuLight = menuColor.brighter().brighter().brighter();
    }


    /**
     * Runs before any parameter other than those in init is parsed, so only the splash settings
     * are read here; everything else waits for complete.
     */
    public void start() {

        // loading splash settings
        loading = getParameter("ShowLoad") == null;
        loadBgColor = new Color(colorParam("LoadBgColor", Color.black));
        loadTextColor = new Color(colorParam("LoadTextColor", Color.green));
        loadText1 = stringParam("LoadText1", "Loading HyperMenu...");
        loadText2 = stringParam("LoadText2", "");

        if (loading) {
            // paint sees loading, draws the splash and then calls complete itself, so the splash
            // is on screen while the parameters are parsed and images load.
            repaint();
        }
        else complete();
    }


    /**
     * Parses every menu parameter, loads images and sounds, and builds the button and entry
     * arrays. It finishes by clearing loading and requesting a repaint; paint draws no menu until
     * buttonRects exists.
     */
    public void complete() {

        defaultTarget = stringParam("DefaultTarget", "_top");
        String fontString = stringParam("LabelFont", "Dialog,plain,12");
        // Font strings are "name,style,size", for example "Dialog,plain,12". A missing part throws
        // NoSuchElementException, a non-numeric size throws NumberFormatException, and an unknown
        // style stays plain.
        StringTokenizer fontTokenizer = new StringTokenizer(fontString, ",");
        String fontName = fontTokenizer.nextToken();
        String fontStyle = fontTokenizer.nextToken();
        int fontMode = Font.PLAIN;
        if (fontStyle.equalsIgnoreCase("plain")) fontMode = Font.PLAIN;
        if (fontStyle.equalsIgnoreCase("bold")) fontMode = Font.BOLD;
        if (fontStyle.equalsIgnoreCase("italic")) fontMode = Font.ITALIC;
        if (fontStyle.equalsIgnoreCase("bolditalic")) fontMode = Font.BOLD | Font.ITALIC;
        int fontSize = Integer.parseInt(fontTokenizer.nextToken());
        labelFont = new Font(fontName, fontMode, fontSize);
        labelMetrics = getFontMetrics(labelFont);
        // The bold variant is always plain BOLD, so a bold-italic base font loses its italic when
        // drawn bold.
        labelFontBold = new Font(fontName, Font.BOLD, fontSize);
        fontString = stringParam("EntryFont", "Dialog,plain,12");
        fontTokenizer = new StringTokenizer(fontString, ",");
        fontName = fontTokenizer.nextToken();
        fontStyle = fontTokenizer.nextToken();
        fontMode = Font.PLAIN;
        if (fontStyle.equalsIgnoreCase("plain")) fontMode = Font.PLAIN;
        if (fontStyle.equalsIgnoreCase("bold")) fontMode = Font.BOLD;
        if (fontStyle.equalsIgnoreCase("italic")) fontMode = Font.ITALIC;
        if (fontStyle.equalsIgnoreCase("bolditalic")) fontMode = Font.BOLD | Font.ITALIC;
        fontSize = Integer.parseInt(fontTokenizer.nextToken());
        entryFont = new Font(fontName, fontMode, fontSize);
        entryMetrics = getFontMetrics(entryFont);
        entryFontBold = new Font(fontName, Font.BOLD, fontSize);
        // modernJvm ends up true only on VMs that can use the Cursor class. It is first true for
        // two vendor prefixes; their 1.0.x versions also run the animation synchronously and are
        // then excluded by the 1.1 version check.
        modernJvm = System.getProperty("java.vendor").startsWith("Microsoft") || System.getProperty("java.vendor").startsWith("Sun Micro");
        String vNum = System.getProperty("java.version");
        if (modernJvm) {
            fullRepaint = false;
            // 1.0.x VMs run the animation synchronously
            if (vNum.equals("1.0.2") || vNum.equals("1.0.1") || vNum.equals("1.0.0")) runSynchronously = true;
            // Takes the first three characters of the version, for example "1.1.8" gives 1.1,
            // which passes; "1.0.2" gives 1.0, which fails and falls through to the next block
            // with fullRepaint set.
            modernJvm = (Float.valueOf(System.getProperty("java.version").substring(0, 3)).floatValue() >= 1.1F);
        }
        // Any VM not accepted above repaints the whole applet on every slide step. A third vendor
        // prefix can still count as modern when its version has two dots and the text after the
        // first two characters is at least 1.5, for example "1.1.5" gives 1.5.
        if (!modernJvm) {
            fullRepaint = true;
            modernJvm = System.getProperty("java.vendor").startsWith("Netscape");
            if (modernJvm) {
                if (vNum.lastIndexOf(".") == vNum.indexOf(".")) modernJvm = false; // vNum has a single dot
                else modernJvm = Float.valueOf(System.getProperty("java.version").substring(2)).floatValue() >= 1.5F;
            }
        }
        // Only "yes" and "no" are recognised; any other value leaves useHandCursor and menu3D at
        // false.
        String cursorParam = stringParam("UseHandCursor", "yes");
        if (cursorParam.equalsIgnoreCase("yes")) useHandCursor = true;
        if (cursorParam.equalsIgnoreCase("no")) useHandCursor = false;
        cursorParam = stringParam("Menu3D", "yes");
        if (cursorParam.equalsIgnoreCase("yes")) menu3D = true;
        if (cursorParam.equalsIgnoreCase("no")) menu3D = false;
        String button3DParam = stringParam("Button3D", "yes");
        if (button3DParam.equalsIgnoreCase("yes")) button3D = 0;
        if (button3DParam.equalsIgnoreCase("focus")) button3D = 1;
        if (button3DParam.equalsIgnoreCase("no")) button3D = 2;
        // A non-numeric ButtonHeight falls back to 21 instead of stopping init.
        String bheight = stringParam("ButtonHeight", "21");
        try {
            buttonHeight = Integer.parseInt(bheight);
        }
        catch (Exception e) {
            buttonHeight = 21;
        }

        // metallicity
        String mParam = stringParam("Metallic", "no");
        if (mParam.equalsIgnoreCase("yes")) metallic = true;
        if (mParam.equalsIgnoreCase("no")) metallic = false;

        // Border hiding is read only when the matching transparency is on, so HideButtonBorders or
        // HideMenuBorders alone has no effect.
        String tbParam = stringParam("TransparentButtons", "no");
        if (tbParam.equalsIgnoreCase("yes")) transparentButtons = true;
        if (transparentButtons) hideButtonBorders = stringParam("HideButtonBorders", "no").equalsIgnoreCase("yes");
        tbParam = stringParam("TransparentMenus", "no");
        if (tbParam.equalsIgnoreCase("yes")) transparentMenus = true;
        if (transparentMenus) hideMenuBorders = stringParam("HideMenuBorders", "no").equalsIgnoreCase("yes");

        if (metallic) {
            // metallic button background built from two mirrored halves
            Image buttonLtoR = new ryMetallic(appWidth/2, buttonHeight, buttonLight, buttonColor, createImage(appWidth/2, buttonHeight)).Ƌ();
            Image buttonRtoL = new ryMetallic(appWidth/2, buttonHeight, buttonColor, buttonLight, createImage(appWidth/2, buttonHeight)).Ƌ();
            buttonBgImage = createImage(appWidth, buttonHeight);
            Graphics g = buttonBgImage.getGraphics();
            g.drawImage(buttonLtoR, 0, 0, this);
            g.drawImage(buttonRtoL, appWidth/2, 0, this);
        }
        String subParam = stringParam("SubmenuOffset", "10");
        try {
            submenuOffset = Integer.parseInt(subParam);
        }
        catch (Exception e) {
            submenuOffset = 10;
        }
        // Values under 10, including negative ones, are raised to 10; this offset moves the popup
        // sideways from its entry.
        if (submenuOffset < 10) submenuOffset = 10;

        // scroll amount (default 6) and scroll delay (default 10)
        String param;
        try {
            param = stringParam("ScrollAmount", "6");
            // stringParam returns the default when the parameter is absent, so param is never null
            // here; only non-numeric text reaches the catch.
            if (param != null) scrollAmount = Integer.parseInt(param);
        }
        catch (Exception e) {
            scrollAmount = 6;
        }
        try {
            param = stringParam("ScrollDelay", "10");
            if (param != null) scrollDelay = Integer.parseInt(param);
        }
        catch (Exception e) {
            scrollDelay = 10;
        }

        String boldParam = stringParam("LabelFocusBold", "yes");
        if (boldParam.equalsIgnoreCase("yes")) labelFocusBold = true;
        if (boldParam.equalsIgnoreCase("no")) labelFocusBold = false;
        boldParam = stringParam("LabelSelBold", "yes");
        if (boldParam.equalsIgnoreCase("yes")) labelSelBold = true;
        if (boldParam.equalsIgnoreCase("no")) labelSelBold = false;
        boldParam = stringParam("EntryFocusBold", "yes");
        if (boldParam.equalsIgnoreCase("yes")) entryFocusBold = true;
        if (boldParam.equalsIgnoreCase("no")) entryFocusBold = false;
        boldParam = stringParam("EntrySelBold", "yes");
        if (boldParam.equalsIgnoreCase("yes")) entrySelBold = true;
        if (boldParam.equalsIgnoreCase("no")) entrySelBold = false;
        // Unknown alignment words leave the field at its default 0, which is left alignment.
        String align = stringParam("LabelAlign", "left");
        if (align.equalsIgnoreCase("left")) labelAlign = 0;
        if (align.equalsIgnoreCase("center")) labelAlign = 1;
        if (align.equalsIgnoreCase("right")) labelAlign = 2;
        align = stringParam("EntryAlign", "left");
        if (align.equalsIgnoreCase("left")) entryAlign = 0;
        if (align.equalsIgnoreCase("center")) entryAlign = 1;
        if (align.equalsIgnoreCase("right")) entryAlign = 2;


        // Selected label still reacts to the mouse?
        String react = stringParam("LabelSelReact", "yes");
        if (react.equalsIgnoreCase("yes")) labelSelReact = true;
        if (react.equalsIgnoreCase("no")) labelSelReact = false;

        // Popup menus drawn lowered?
        react = stringParam("SubmenuLowered", "yes");
        if (react.equalsIgnoreCase("yes")) submenuLowered = true;
        if (react.equalsIgnoreCase("no")) submenuLowered = false;

        // Popup menu entry acts like a button when selecting?
        react = stringParam("SubmenuButtonized", "yes");
        if (react.equalsIgnoreCase("yes")) submenuButtonized = true;
        if (react.equalsIgnoreCase("no")) submenuButtonized = false;

        // Dimmed effects?
        react = stringParam("UseDimmer", "yes");
        if (react.equalsIgnoreCase("yes")) useDimmer = true;
        if (react.equalsIgnoreCase("no")) useDimmer = false;

        // Satellite menu support
        menuName = stringParam("Name", "");
        if (!menuName.equals("")) if (stringParam("Satellites", "no").equalsIgnoreCase("yes")) satellites = true;
        else satellites = false;
        else satellites = false;

        // Buttons are counted from "1-Label" upward and counting stops at the first missing
        // number, so "1-Label", "2-Label", "4-Label" gives two buttons.
        int count = 0;

        while (getParameter((count+1)+"-Label") != null) {
            count++;
        }

        buttonRects = new Rectangle[count];
        buttonLabels = new String[count];
        buttonUrls = new String[count];
        buttonTargets = new String[count];
        submenuHeights = new int[count];
        entryCounts = new int[count];
        int maxEntries = 0;

        for (int n = 0; n < buttonRects.length; n++) {
            // Each button starts in its stacked row at y = buttonHeight * n and spans the full
            // applet width.
            buttonRects[n] = new Rectangle(0, buttonHeight * n, appWidth, buttonHeight);
            buttonLabels[n] = getParameter((n+1)+"-Label");
            buttonUrls[n] = stringParam((n+1)+"-URL", null);
            // Targets fall back to defaultTarget, while a missing URL stays null so the button
            // only opens and closes its submenu.
            buttonTargets[n] = stringParam((n+1)+"-Target", defaultTarget);
            entryCounts[n] = 0;
            int r = 0;
            // Entries are counted the same way, from "n-Entry1" up to the first gap.
            while (getParameter((n+1)+"-Entry"+(r+1)) != null) {
                entryCounts[n]++;
                r++;
            }
            if (entryCounts[n] > maxEntries) maxEntries = entryCounts[n];
        }

        // Every row is sized to the longest submenu; with 3 and 5 entries both rows get 5 slots
        // and the shorter one ends in nulls.
        entryLabels = new String[count][maxEntries];
        entryUrls = new String[count][maxEntries];
        entryTargets = new String[count][maxEntries];
        entryHasPopup = new boolean[count][maxEntries];
        entryRects = new Rectangle[maxEntries];

        for (int n = 0; n < count; n++) {
            for (int r = 0; r < maxEntries; r++) {
                entryLabels[n][r] = getParameter((n+1)+"-Entry"+(r+1));
                entryUrls[n][r] = stringParam((n+1)+"-URL"+(r+1), null);
                entryTargets[n][r] = stringParam((n+1)+"-Target"+(r+1), defaultTarget);
                // Each entry row is height + descent + leading tall, starts 2 pixels down and 5
                // in, and is stacked under the previous one. The same rectangle is recreated for
                // every button because entryRects is shared.
                entryRects[r] = new Rectangle(5, 2 + (entryMetrics.getHeight() + entryMetrics.getDescent() + entryMetrics.getLeading()) * r, appWidth-6, entryMetrics.getHeight() + entryMetrics.getDescent() + entryMetrics.getLeading());
                // An entry has a popup list when a parameter "<button>-<entry>-Entry1" exists and
                // the label is not a separator. Such entries are never pressed and open no URL.
                // Hovering them shows the popup instead.
                if (getParameter((n+1)+"-"+(r+1)+"-Entry1") != null && !entryLabels[n][r].equals("-") && !entryLabels[n][r].equals("&sp")) entryHasPopup[n][r] = true;
                else entryHasPopup[n][r] = false;
            }
            // Height is 4 pixels of border plus one row per entry, for example 4 + 3 * 19 = 61.
            // Without the next line a button with no entries would get a 4-pixel submenu and not
            // act as a plain link.
            submenuHeights[n] = 4 + entryCounts[n] * (entryMetrics.getHeight() + entryMetrics.getDescent() + entryMetrics.getLeading());
            if (entryCounts[n] == 0) submenuHeights[n] = 0;
        }

        String imageParam = getParameter("BgImage");
        // A background image that cannot be built or fails to load within 10 seconds is dropped,
        // and paint then uses only bgColor.
        if (imageParam != null) {
            try {
                bgImage = getImage(new URL(getDocumentBase(), imageParam));
            }
            catch (Exception e) {
                bgImage = null;
            }
            if (bgImage == null) ;
            else {
                MediaTracker mt = new MediaTracker(this);
                mt.addImage(bgImage, 0);
                try {
                    boolean complete = mt.waitForID(0, 10000L);
                    if (!complete) bgImage = null;
                }
                catch (Exception e) {
                    bgImage = null;
                }
            }
        }
        imageParam = stringParam("ButtonImages", null);
        // The ButtonImages strip is waited for up to 10 seconds; any failure leaves arrowPlain
        // null, which turns drawArrows into a no-op.
        if (imageParam != null) {
            Image arrows = null;
            MediaTracker mt = new MediaTracker(this);
            try {
                arrows = getImage(new URL(getDocumentBase(), imageParam));
                mt.addImage(arrows, 1);
                boolean complete = mt.waitForID(1, 10000L);
                if (!complete) {
                    arrows = null;
                    arrowPlain = null;
                }
            }
            catch (Exception e) {
                arrows = null;
                arrowPlain = null;
            }
            if (arrows != null) {
                // The strip is split into six equal cells: plain, hover, selected, leaf,
                // hover-selected and open. For a 60-pixel strip each cell is 10 pixels and the
                // leaf cell starts at x 30.
                int w = arrows.getWidth(this)/6;
                int h = arrows.getHeight(this);
                CropImageFilter cif = new CropImageFilter(0, 0, w, h);
                arrowPlain = createImage(new FilteredImageSource(arrows.getSource(), cif));
                cif = new CropImageFilter(w, 0, w, h);
                arrowHover = createImage(new FilteredImageSource(arrows.getSource(), cif));
                cif = new CropImageFilter(w*2, 0, w, h);
                arrowSelected = createImage(new FilteredImageSource(arrows.getSource(), cif));
                cif = new CropImageFilter(w*3, 0, w, h);
                arrowLeaf = createImage(new FilteredImageSource(arrows.getSource(), cif));
                cif = new CropImageFilter(w*4, 0, w, h);
                arrowHoverSelected = createImage(new FilteredImageSource(arrows.getSource(), cif));
                cif = new CropImageFilter(w*5, 0, w, h);
                arrowOpen = createImage(new FilteredImageSource(arrows.getSource(), cif));
                // The cropped images load asynchronously, so they are tracked under their own id
                // and awaited before first use; a timeout disables the arrows.
                mt.addImage(arrowPlain, 2);
                mt.addImage(arrowHover, 2);
                mt.addImage(arrowSelected, 2);
                mt.addImage(arrowLeaf, 2);
                mt.addImage(arrowHoverSelected, 2);
                mt.addImage(arrowOpen, 2);
                try {
                    boolean complete = mt.waitForID(2, 10000L);
                    if (!complete) arrowPlain = null;
                }
                catch (Exception e) {
                    arrowPlain = null;
                }
            }
        }
        // Each sound is optional; if the URL cannot be built, a MalformedURLException leaves the
        // clip null and its play call is skipped.
        try {
            soundButtonDown = getAudioClip(new URL(getDocumentBase(), getParameter("SoundButtonDown")));
        }
        catch (MalformedURLException e) {}
        try {
            soundButtonUp = getAudioClip(new URL(getDocumentBase(), getParameter("SoundButtonUp")));
        }
        catch (MalformedURLException e) {}
        try {
            soundEntryDown = getAudioClip(new URL(getDocumentBase(), getParameter("SoundEntryDown")));
        }
        catch (MalformedURLException e) {}
        try {
            soundEntryUp = getAudioClip(new URL(getDocumentBase(), getParameter("SoundEntryUp")));
        }
        catch (MalformedURLException e) {}
        // Selections are 1-based in the parameters, so the default "0" becomes -1, meaning none;
        // SelectedEntry is read only when a button is preselected.
        String tempParam = stringParam("SelectedButton", "0");
        int selButton = -1, selEntry = -1;
        try {
            selButton = Integer.parseInt(tempParam) - 1;
        }
        catch (Exception e) {
            selButton = -1;
        }
        if (selButton <= -1) {
            // no preselected button
        }
        else {
            tempParam = stringParam("SelectedEntry", "0");
            try {
                selEntry = Integer.parseInt(tempParam) - 1;
            }
            catch (Exception e) {
                selEntry = -1;
            }
        }
        // The selection is deferred, because paint applies it only after the first full frame has
        // been drawn with the parsed buttons.
        if (selButton > -1) {
            pendingButton = selButton;
            pendingEntry = selEntry;
            pendingSelection = true;
        }

        // init popup menu stuff:
        popupRect = new Rectangle(-1, -1, -1, -1);

        // done loading!
        loading = false;
        // loading is already false when this repaint runs, so paint draws the menu instead of
        // calling complete again.
        repaint();
    }


    /**
     * Checks the popup first and returns from it, then tracks which button is hovered, then
     * leaving the button area, then leaving the submenu band, and finally the submenu entries.
     * Entry and popup tests use local coordinates, shifted by subTop or by popupRect's origin.
     */
    public boolean mouseMove(Event evt, int x, int y) {

        // disabled while loading or showing the unregistered notice:
        if (loading || showUnregistered) return true;

        // While the pointer is inside the popup, button and entry hover stay as they are, so the
        // entry that owns the popup keeps its highlight.
        if (submenuVisible && popupRect.inside(x, y)) {
            x -= popupRect.x;
            y -= popupRect.y;
            for (int n = 0; n < popupRects.length; n++) {
                // Separator rows ("-" and "&sp") can never be hovered or pressed.
                if (popupLabels[n].equals("-") || popupLabels[n].equals("&sp")) ;
                else {
                    if (hoverPopupEntry == -1 && popupRects[n].inside(x, y)) {
                        hoverPopupEntry = n;
                        repaintNow();
                        setHandCursor(true);
                        if (trusted && (satellites) && hoverPopupEntry > -1) {
                            try {
                                // Satellite names are 1-based, for example menuName "main",
                                // selectedButton 1, hoverEntry 2 and popup entry 0 give
                                // "main2-3-1". The button number comes from selectedButton, not
                                // openButton.
                                ryRadar.transmitName(menuName+(selectedButton+1) + "-" + (hoverEntry+1) + "-" + (hoverPopupEntry + 1));
                            }
                            catch (Exception e) {
                                // probably no LiveConnect; not essential anyway.
                            }
                        }
                        break;
                    }
                    else if (hoverPopupEntry > -1 && popupRects[n].inside(x, y)) {
                        if (n == hoverPopupEntry) ;
                        else {
                            hoverPopupEntry = n;
                            repaintNow();
                            setHandCursor(true);
                            if (trusted && (satellites) && hoverPopupEntry > -1) {
                                try {
                                    ryRadar.transmitName(menuName+(selectedButton+1) + "-" + (hoverEntry+1) + "-" + (hoverPopupEntry + 1));
                                }
                                catch (Exception e) {
                                    // probably no LiveConnect; not essential anyway.
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Runs after the loop, so moving from one popup entry into a gap or a separator clears
            // the hover and broadcasts "-^-", the name used for nothing hovered.
            if (hoverPopupEntry > -1 && !popupRects[hoverPopupEntry].inside(x, y)) {
                hoverPopupEntry = -1;
                repaintNow();
                setHandCursor(false);
                if (trusted && (satellites)) {
                    try {
                        ryRadar.transmitName("-^-");
                    }
                    catch (Exception e) {
                        // probably no LiveConnect; not essential anyway.
                    }
                }

            }
            return true;
        }
        else if (!popupRect.inside(x, y)) {
            hoverPopupEntry = -1;
            if (y > buttonRects[buttonRects.length-1].y + buttonRects[buttonRects.length-1].height) {
                repaintNow();
            }
            if (submenuVisible) {
                repaint();
            }
        }

        // track which button the mouse is over
        for (int n = 0; n < buttonRects.length; n++) {
            // On entering a button only that button is repainted. A button without entries acts as
            // a link and gets the hand cursor; one with a submenu keeps the default cursor.
            if (hoverButton == -1 && buttonRects[n].inside(x, y)) {
                hoverButton = n;
                buttonHover = true;
                repaint(buttonRects[hoverButton].x, buttonRects[hoverButton].y, buttonRects[hoverButton].width, buttonRects[hoverButton].height);
                if (entryCounts[hoverButton] == 0) setHandCursor(true);
                else setHandCursor(false);
                break;
            }
            else if (hoverButton > -1 && buttonRects[n].inside(x, y)) {
                if (n == hoverButton) ;
                else {
                    hoverButton = n;
                    buttonHover = true;
                    // Moving between buttons repaints the whole column from the top down to the
                    // bottom of the last button, covering both the old and the new hover.
                    repaint(buttonRects[0].x, buttonRects[0].y, buttonRects[0].width, buttonRects[buttonRects.length-1].y + buttonRects[buttonRects.length-1].height);
                    if (entryCounts[hoverButton] == 0) setHandCursor(true);
                    else setHandCursor(false);
                    break;
                }
            }
        }

        // The hovered button's name is broadcast on every mouse move, not only when the hover
        // changes.
        if (trusted && (satellites) && hoverButton > -1) {
            try {
                ryRadar.transmitName(menuName+(hoverButton + 1));
            }
            catch (Exception e) {
                // probably no LiveConnect; not essential anyway.
            }
        }

        // is it outside the region?
        if (hoverButton > -1 && y > buttonRects[buttonRects.length-1].y + buttonRects[buttonRects.length-1].height) {
            int button = hoverButton;
            hoverButton = -1;
            buttonHover = false;
            repaint(buttonRects[button].x, buttonRects[button].y, buttonRects[button].width, buttonRects[button].height);
            setHandCursor(false);
            if (trusted && (satellites)) {
                try {
                    ryRadar.transmitName("-^-");
                }
                catch (Exception e) {
                    // probably no LiveConnect; not essential anyway.
                }
            }
        }
        // left the open submenu band
        if (submenuVisible && hoverEntry > -1 && (y < subTop || y > subBottom)) {
            hoverEntry = -1;
            repaint(0, subTop, appWidth, subBottom - subTop);
            setHandCursor(false);
            if (trusted && (satellites)) {
                try {
                    ryRadar.transmitName("-^-");
                }
                catch (Exception e) {
                    // probably no LiveConnect; not essential anyway.
                }
            }
        }
        if (submenuVisible && y >= subTop && y <= subBottom) {

            // pointer is over the open submenu
            if (this.hoverButton > -1) {
                int hoverBackup = this.hoverButton;
                this.hoverButton = -1;
                repaint(buttonRects[hoverBackup].x, buttonRects[hoverBackup].y, buttonRects[hoverBackup].width, buttonRects[hoverBackup].height);
                if (trusted && (satellites)) {
                    try {
                        ryRadar.transmitName("-^-");
                    }
                    catch (Exception e) {
                        // probably no LiveConnect; not essential anyway.
                    }
                }
                setHandCursor(false);
                repaintNow();
            }
            // While busy the submenu is moving, so entry rectangles don't match the screen and
            // entry hover is not tracked.
            if (busy) return true;
            y -= subTop;
            for (int n = 0; n < entryCounts[openButton]; n++) {
                if (entryLabels[openButton][n].equals("-") || entryLabels[openButton][n].equals("&sp"));
                else {
                    if (hoverEntry > -1 && entryRects[n].inside(x, y)) {
                        if (n == hoverEntry) ;
                        else {
                            hoverEntry = n;
                            // A new entry hover resets the popup, so paint sees zero reveal sizes
                            // and starts a fresh reveal animation for that entry. Entries that
                            // open a popup don't get the hand cursor because they can't be
                            // pressed.
                            resetPopup();
                            sendEntryName();
                            repaint(0, subTop, appWidth, subBottom - subTop);
                            if (entryHasPopup[openButton][hoverEntry] == false) setHandCursor(true);
                            repaintNow();
                            break;
                        }
                    }
                    else if (hoverEntry == -1 && entryRects[n].inside(x, y)) {
                        hoverEntry = n;
                        resetPopup();
                        sendEntryName();
                        repaint(0, subTop, appWidth, subBottom - subTop);
                        if (entryHasPopup[openButton][hoverEntry] == false) setHandCursor(true);
                        repaintNow();
                        break;
                    }
                }
            }
            // Runs after the loop, so moving into a separator or the padding between rows clears
            // the entry hover.
            if (hoverEntry > -1 && !entryRects[hoverEntry].inside(x, y)) {
                hoverEntry = -1;
                resetPopup();
                repaint(0, subTop, appWidth, subBottom - subTop);
                setHandCursor(false);
                repaintNow();
                if (trusted && (satellites)) {
                    try {
                        ryRadar.transmitName("-^-");
                    }
                    catch (Exception e) {
                        // probably no LiveConnect; not essential anyway.
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Only asks for a repaint; the painting itself happens later on the AWT thread.
     */
    private void repaintNow() {
        repaint();
    }

    /**
     * Broadcasts "menuName<button>-<entry>" in 1-based numbers, for the selected button and the
     * hovered entry.
     */
    private void sendEntryName() {
        if (hoverEntry > -1) {
            if (trusted && (satellites)) {
                try {
                    ryRadar.transmitName(menuName+(selectedButton+1) + "-" + (hoverEntry+1));
                }
                catch (Exception e) {
                    // probably no LiveConnect; not essential anyway.
                }
            }
        }
    }

    /**
     * Zero reveal sizes are the signal paint uses to start the popup reveal again, and the -1
     * rectangle stops hits on the old popup.
     */
    private void resetPopup() {
        popupRect = new Rectangle(-1, -1, -1, -1);
        revealWidth = 0;
        revealHeight = 0;
    }


    /**
     * A popup press takes priority and returns at once; otherwise a press on the hovered button
     * wins over an entry press. Only entries without a popup can be pressed, and y is moved into
     * submenu-local coordinates for that test.
     */
    public boolean mouseDown(Event evt, int x, int y) {

        // popup menu:
        if (submenuVisible && popupRect.inside(x, y) && hoverPopupEntry > -1 && popupRects[hoverPopupEntry].inside(x - popupRect.x, y - popupRect.y)) {
            popupPressed = true;
            repaintNow();
            if (soundEntryDown != null) soundEntryDown.play();
            return true;
        }

        // any down button presses?
        if (hoverButton > -1 && buttonRects[hoverButton].inside(x, y)) {
            buttonPressed = true;
            repaint(buttonRects[hoverButton].x, buttonRects[hoverButton].y, buttonRects[hoverButton].width, buttonRects[hoverButton].height);
            if (soundButtonDown != null) soundButtonDown.play();
        }

        // any down menu entry presses?
        else {
            y -= subTop;
            if (submenuVisible && hoverEntry > -1 && entryRects[hoverEntry].inside(x, y)) {
                if (entryHasPopup[openButton][hoverEntry]);
                else {
                    entryPressed = true;
                    repaint(0, subTop, appWidth, subBottom - subTop);
                    if (soundEntryDown != null) soundEntryDown.play();
                }
            }
        }
        return true;
    }


    /**
     * buttonPressed is cleared first so that every branch below, and any release outside, shows
     * the button raised again.
     */
    public boolean mouseUp(Event evt, int x, int y) {
        buttonPressed = false;

        // popup menu:
        if (submenuVisible && popupRect.inside(x, y) && hoverPopupEntry > -1 && popupRects[hoverPopupEntry].inside(x - popupRect.x, y - popupRect.y)) {
            // A popup release marks the parent entry as selected and opens that popup entry's own
            // URL parameter.
            popupPressed = false;
            selectedEntry = hoverEntry;
            repaintNow();
            if (soundEntryUp != null) soundEntryUp.play();
            openEntryUrl(openButton, hoverEntry, hoverPopupEntry);
            return true;
        }

        // any up button presses?
        if (hoverButton > -1 && buttonRects[hoverButton].inside(x, y)) {
            repaint(buttonRects[hoverButton].x, buttonRects[hoverButton].y, buttonRects[hoverButton].width, buttonRects[hoverButton].height);
            if (soundButtonUp != null) soundButtonUp.play();

            // check open/close state
            if (hoverButton == openButton && entryCounts[hoverButton] != 0) {
                openButton = -1;
                selectedButton = -1;
                hoverEntry = -1;
                selectedEntry = -1;
            }
            else {
                openButton = hoverButton;
                selectedButton = hoverButton;
                // Asks for a repaint within 50 ms so the new selection shows before the animation
                // starts.
                repaint(50L);
                if (buttonUrls[hoverButton] != null) openUrl(buttonUrls[hoverButton], buttonTargets[hoverButton]);
            }
            // The release point is stored so that run can tell whether the pointer is still over
            // the hovered button once the buttons have moved.
            pressX = x;
            pressY = y;
            hoverEntry = -1;
            selectedEntry = -1;
            // a popup reveal still under way gives way to the slide
            revealing = false;
            startAnimation();
        }

        // any menu entries?
        else if (submenuVisible && this.entryPressed) {
            this.entryPressed = false;
            repaint(0, subTop, appWidth, subBottom - subTop);
            // The release sound plays only if the pointer is still on the pressed entry, but the
            // URL opens in any case, since a drag off the entry has already cleared entryPressed.
            if (soundEntryUp != null && entryRects[hoverEntry].inside(x, y - subTop)) soundEntryUp.play();
            if (entryUrls[openButton][hoverEntry] != null) openUrl(entryUrls[openButton][hoverEntry], entryTargets[openButton][hoverEntry]);

            selectedEntry = hoverEntry;
        }
        return true;
    }


    /**
     * Cancels a press by calling mouseExit when the drag leaves the applet's horizontal range, the
     * top, the bottom of the menu, or the hovered entry's band while not in the popup.
     */
    public boolean mouseDrag(Event evt, int x, int y) {

        // outside of menu in button area or submenu?
        if ((x < 4 || x > appWidth) || y < 0 || y > buttonRects[buttonRects.length-1].y + buttonRects[buttonRects.length-1].height || (hoverEntry > -1 && !popupRect.inside(x, y) && (y < subTop || y > subBottom))) {
            mouseExit(evt, x, y);
        }
        else {
            // mouseExit ignores its coordinates, so the shifted y has no effect; leaving the
            // pressed entry clears every hover and press.
            if (this.entryPressed && !entryRects[hoverEntry].inside(x, y - subTop)) mouseExit(evt, x, y - subTop);
            else if (popupPressed && !popupRects[hoverPopupEntry].inside(x - popupRect.x, y - popupRect.y)) {
                hoverPopupEntry = -1;
                popupPressed = false;
                repaintNow();
                setHandCursor(false);
                if (trusted && (satellites)) {
                    try {
                        ryRadar.transmitName("-^-");
                    }
                    catch (Exception e) {
                        // probably no LiveConnect; not essential anyway.
                    }
                }
            }
            else if (popupPressed && !popupRect.inside(x, y)) mouseExit(evt, x, y);
        }
        return true;
    }


    /**
     * Clears all hover and press state but keeps openButton, selectedButton and selectedEntry, so
     * the open submenu and selection survive the pointer leaving.
     */
    public boolean mouseExit(Event evt, int x, int y) {
        buttonHover = false;
        buttonPressed = false;
        popupPressed = false;
        entryPressed = false;
        hoverButton = -1;
        hoverEntry = -1;
        hoverPopupEntry = -1;
        repaintNow();
        setHandCursor(false);
        if (trusted && (satellites)) {
            try {
                ryRadar.transmitName("-^-");
            }
            catch (Exception e) {
                // probably no LiveConnect; not essential anyway.
            }
        }
        return true;
    }

    /**
     * Shows the unregistered notice in the status bar on every entry; registered pages clear the
     * status text instead.
     */
    public boolean mouseEnter(Event evt, int x, int y) {
        if (registered) showStatus("");
        else if (!registered) showStatus("UNREGISTERED HyperMenu by Brightleaf Software [www.brightleaf.example]");
        return true;
    }


    /**
     * Draws everything into offImage and copies it to the screen. Layers go in order: notice or
     * splash, background, buttons, arrows, submenu, popup. The pending selection is applied only
     * after a complete frame.
     */
    public void paint(Graphics g) {

        // The notice is copied to the screen and the painting thread then sleeps for 4 seconds
        // before drawing the menu, so the applet does not respond during that time.
        if (showUnregistered) {
            offGraphics.setColor(Color.black);
            offGraphics.fillRect(0, 0, size().width, size().height);
            offGraphics.setColor(Color.white);
            offGraphics.setFont(new Font("Dialog", Font.PLAIN, 12));
            FontMetrics fm = getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
            offGraphics.drawString("UNREGISTERED", (size().width - fm.stringWidth("UNREGISTERED"))/2, 20);
            offGraphics.drawString("HyperMenu", (size().width - fm.stringWidth("HyperMenu"))/2, 35);
            offGraphics.drawString("by Brightleaf Software", (size().width - fm.stringWidth("by Brightleaf Software"))/2, 50);
            offGraphics.drawString("www.brightleaf.example", (size().width - fm.stringWidth("www.brightleaf.example"))/2, 65);
            g.drawImage(offImage, 0, 0, this);
            Thread.currentThread();
            try {
                Thread.sleep(4000L);
            }
            catch (InterruptedException e) {;}
            showUnregistered = false;
        }

        // complete runs inside this paint call after the splash reaches the screen, and its
        // closing repaint brings the real menu.
        if (loading) {
            offGraphics.setColor(loadBgColor);
            offGraphics.fillRect(0, 0, appWidth, appHeight);
            offGraphics.setColor(loadTextColor);
            offGraphics.setFont(new Font("Dialog", Font.PLAIN, 12));
            offGraphics.drawString(loadText1, 10, 20);
            offGraphics.drawString(loadText2, 10, 35);
            g.drawImage(offImage, 0, 0, this);
            complete();
            return;
        }
        // a paint before complete() has built the menu shows only the notice
        if (buttonRects == null) return;
        offGraphics.setColor(bgColor);
        offGraphics.fillRect(0, 0, appWidth, appHeight);
        if (bgImage != null) drawBgImage(offGraphics);
        for (int n = 0; n < buttonRects.length; n++) {
            // A pressed button moves its label 2 pixels down, which together with the lowered 3D
            // rectangle gives the pushed-in look.
            boolean pressed = (n == hoverButton && buttonPressed);
            int in = 0;
            if (pressed) in = 2;
            offGraphics.setColor(buttonColor);
            offGraphics.setFont((n == hoverButton && labelFocusBold || n == selectedButton && labelSelBold ? labelFontBold : labelFont));
            FontMetrics fm = offGraphics.getFontMetrics();
            if (metallic && !transparentButtons) {
                // In 3D mode the gradient strip is drawn scaled to the applet width under a raised
                // or lowered outline; otherwise it is drawn at its own size with no outline.
                if (button3D == 0 || (button3D == 1 && n == hoverButton)) offGraphics.drawImage(buttonBgImage, buttonRects[n].x, buttonRects[n].y, appWidth, buttonRects[n].height, this);
                else offGraphics.drawImage(buttonBgImage, buttonRects[n].x, buttonRects[n].y, this);
                if (button3D == 0 || (button3D == 1 && n == hoverButton)) offGraphics.draw3DRect(buttonRects[n].x, buttonRects[n].y, buttonRects[n].width - 1, buttonRects[n].height - 1, !pressed);
            }
            else {
                if (!transparentButtons) {
                    if (button3D == 0 || (button3D == 1 && n == hoverButton)) offGraphics.fill3DRect(buttonRects[n].x, buttonRects[n].y, buttonRects[n].width, buttonRects[n].height, !pressed);
                    else offGraphics.fillRect(buttonRects[n].x, buttonRects[n].y, buttonRects[n].width, buttonRects[n].height);
                }
                else if (transparentButtons && !hideButtonBorders) {
                    if (button3D == 0 || (button3D == 1 && n == hoverButton)) offGraphics.draw3DRect(buttonRects[n].x, buttonRects[n].y, buttonRects[n].width - 1, buttonRects[n].height, !pressed);
                    else offGraphics.drawRect(buttonRects[n].x, buttonRects[n].y, buttonRects[n].width - 1, buttonRects[n].height);
                }
            }
            // Colour precedence: press or focus colour for the hovered button, then the dimmer
            // colour while the hovered entry has a popup, then the selection colour, which
            // overrides both.
            offGraphics.setColor((buttonHover && n == hoverButton ? (buttonPressed ? labelPressColor : labelFocusColor) : labelColor));
            if (useDimmer && hoverEntry > -1 && openButton > -1 && entryHasPopup[openButton][hoverEntry]) offGraphics.setColor(dimmerColor);
            if (labelSelReact && n == selectedButton && n != hoverButton || !labelSelReact && n == selectedButton) offGraphics.setColor(buttonPressed ? labelSelColor.darker() : labelSelColor);
            // Centred by default, for example applet width 150 and label width 60 give x 45; left
            // and right alignment use a 5-pixel margin instead.
            int x = (appWidth - fm.stringWidth(buttonLabels[n])) / 2;
            if (labelAlign == 0) x = 5;
            if (labelAlign == 2) x = appWidth - fm.stringWidth(buttonLabels[n]) - 5;
            offGraphics.drawString(buttonLabels[n], x, in + buttonRects[n].y + fm.getAscent() + (buttonRects[n].height - fm.getHeight()) / 2);
        }
        drawArrows();
        // The submenu is redrawn with hover and press colours only when no animation is running;
        // during a slide the image from prepareSubmenu is shown as it is.
        if (openButton > -1 && submenuVisible && !busy) {

            // draw that menu now!
            menuGraphics.setColor(menuColor);
            if (!transparentMenus) {
                if (menu3D) menuGraphics.fill3DRect(0, 0, menuImage.getWidth(this), menuImage.getHeight(this), true);
                else menuGraphics.fillRect(0, 0, menuImage.getWidth(this), menuImage.getHeight(this));
            }
            else {
                if (bgImage != null) drawBgImage(menuGraphics);
                if (!hideMenuBorders) {
                    int limitY = 0;
                    if (hideButtonBorders) limitY = 1;
                    if (menu3D) menuGraphics.draw3DRect(0, 0, menuImage.getWidth(this) - 1, menuImage.getHeight(this) - limitY, true);
                    else menuGraphics.drawRect(0, 0, menuImage.getWidth(this) - 1, menuImage.getHeight(this) - limitY);
                }
            }
            if (metallic && !transparentMenus) {
                menuGraphics.drawImage(createSubmenuBackground(), 0, 0, this);
                if (menu3D) menuGraphics.draw3DRect(0, 0, menuImage.getWidth(this) - 1, menuImage.getHeight(this) - 1, true);
            }
            // Entry widths and x positions are measured again with the font actually used, such as
            // bold on hover, so hit tests in the mouse handlers match what is drawn.
            for (int n = 0; n < entryCounts[openButton]; n++) {
                int pressIn = 0;
                if (n == hoverEntry && entryPressed) pressIn = 2;
                if (entryLabels[openButton][n].equals("-") || entryLabels[openButton][n].equals("&sp")) {
                    menuGraphics.setColor(menuColor);
                    menuGraphics.draw3DRect(10, entryRects[n].y + entryRects[n].height/2, appWidth - 21, 1, false);
                }
                else {
                    menuGraphics.setFont(entryFont);
                    menuGraphics.setColor((n == hoverEntry ? (entryPressed ? entryPressColor : entryFocusColor) : entryColor));
                    if (useDimmer && hoverEntry > -1 && entryHasPopup[openButton][hoverEntry] && n != hoverEntry) menuGraphics.setColor(dimmedEntryColor);
                    if (n == selectedEntry && (!(n == hoverEntry && entryPressed))) menuGraphics.setColor(entrySelColor);
                    menuGraphics.setFont((n == hoverEntry && entryFocusBold || n == selectedEntry && entrySelBold ? entryFontBold : entryFont));
                    FontMetrics fm = menuGraphics.getFontMetrics();
                    entryRects[n].width = fm.stringWidth(entryLabels[openButton][n]);
                    if (entryAlign == 1) entryRects[n].x = (appWidth - entryRects[n].width) / 2;
                    if (entryAlign == 2) entryRects[n].x = appWidth - entryRects[n].width - 5;
                    menuGraphics.drawString(entryLabels[openButton][n], entryRects[n].x, pressIn + entryRects[n].y + entryMetrics.getAscent() + (entryRects[n].height - entryMetrics.getHeight()) / 2);
                    // The small triangles mark the entry whose popup is open: on the right for
                    // left and centre alignment and on the left for centre and right, so centred
                    // entries get both.
                    if (n == hoverEntry && entryHasPopup[openButton][n]) {

                        // arrow markers beside an entry that opens a popup menu
                        int[] xpoints1 = new int[3];
                        int[] ypoints1 = new int[3];
                        int[] xpoints2 = new int[3];
                        int[] ypoints2 = new int[3];

                        xpoints1[0] = entryRects[n].x + entryRects[n].width + 7;
                        xpoints1[1] = entryRects[n].x + entryRects[n].width + 10;
                        xpoints1[2] = entryRects[n].x + entryRects[n].width + 14;
                        xpoints2[0] = entryRects[n].x - 6;
                        xpoints2[1] = entryRects[n].x - 10;
                        xpoints2[2] = entryRects[n].x - 13;
                        ypoints1[0] = entryRects[n].y + entryRects[n].height/2;
                        ypoints1[1] = entryRects[n].y + entryRects[n].height/2 + 4;
                        ypoints1[2] = entryRects[n].y + entryRects[n].height/2;
                        ypoints2[0] = entryRects[n].y + entryRects[n].height/2;
                        ypoints2[1] = entryRects[n].y + entryRects[n].height/2 + 4;
                        ypoints2[2] = entryRects[n].y + entryRects[n].height/2;
                        if (entryAlign < 2) menuGraphics.fillPolygon(xpoints1, ypoints1, 3);
                        if (entryAlign > 0) menuGraphics.fillPolygon(xpoints2, ypoints2, 3);
                    }
                }
            }
        }
        if (submenuVisible) {
            // slideX is negative while the submenu slides, which draws the image partly off the
            // left edge.
            offGraphics.drawImage(menuImage, slideX, subTop, this);
            if (hideMenuBorders && !hideButtonBorders) {
                offGraphics.setColor(menuColor);
                offGraphics.drawLine(slideX, subTop, appWidth, subTop);
            }
        }

        // popup menu of the hovered entry
        if (submenuVisible && hoverEntry > -1 && entryHasPopup[openButton][hoverEntry]) {
            if (revealWidth == 0 && revealHeight == 0) {
                revealing = true;
                startAnimation();
            }
            Image im = createPopupImage();
            offGraphics.drawImage(im, revealX, subTop + entryRects[hoverEntry].y + entryRects[hoverEntry].height, revealWidth, revealHeight, this);
        }
        else resetPopup();

        g.drawImage(offImage, 0, 0, this);

        // apply the selection given in the parameters
        if (pendingSelection) {
            pendingSelection = false;
            setSelection(pendingButton, pendingEntry);
        }
    }


    /**
     * Popup entry bounds in popup-local coordinates, rebuilt by each createPopupImage call and
     * read by the mouse handlers only once popupRect holds a real rectangle.
     */
    private Rectangle[] popupRects;

    /**
     * Builds the popup image for the hovered entry from the "<button>-<entry>-EntryN" parameters
     * and, as a side effect, sets popupLabels, popupRects and popupRect. paint calls it only when
     * entryHasPopup is true, which requires Entry1, so at least one popup row exists.
     */
    private synchronized Image createPopupImage() {
        String param;
        int maxEntries = 0, maxWidth = 0;
        String maxEntry = "";
        int strWidth = 0;
        // Collects entries up to the first missing number and remembers the widest label as
        // measured in the plain entry font.
        while ((param = getParameter((this.openButton+1)+"-"+(this.hoverEntry+1)+"-Entry"+(maxEntries+1))) != null) {
            strWidth = entryMetrics.stringWidth(param);
            if (strWidth > maxWidth) {
                maxWidth = strWidth;
                maxEntry = param;
            }
            maxEntries++;
        }
        popupLabels = new String[maxEntries];
        popupRects = new Rectangle[maxEntries];
        FontMetrics fm = getFontMetrics((entryFocusBold ? entryFontBold : entryFont));
        // popup is as wide as its widest entry
        int imageWidth = Math.min(appWidth-20, fm.stringWidth(maxEntry) + 10);

        for (int k = 0; k < maxEntries; k++) {
            popupLabels[k] = getParameter((this.openButton+1)+"-"+(this.hoverEntry+1)+"-Entry"+(k+1));
            popupRects[k] = new Rectangle(5, 2 + (entryMetrics.getHeight() + entryMetrics.getDescent() + entryMetrics.getLeading()) * k, entryMetrics.stringWidth(popupLabels[k]), entryMetrics.getHeight() + entryMetrics.getDescent() + entryMetrics.getLeading());
            if (entryAlign == 1) popupRects[k].x = (imageWidth - popupRects[k].width)/2;
            if (entryAlign == 2) popupRects[k].x = imageWidth - popupRects[k].width - 5;
        }
        // Height is the last row's top plus one row and 4 pixels of border; for three 19-pixel
        // rows that is 40 + 19 + 4 = 63.
        Image popupImage = createImage(imageWidth, popupRects[maxEntries-1].y + popupRects[0].height + 4);
        Graphics g = popupImage.getGraphics();
        g.setColor(menuColor);
        if (metallic) {
            // The full-width submenu gradient is shifted left by half the spare width, so the
            // popup shows the middle part of the gradient.
            g.drawImage(createSubmenuBackground(), -((appWidth - imageWidth)/2), 0, appWidth, popupImage.getHeight(this), this);
            g.draw3DRect(0, 0, popupImage.getWidth(this)-1, popupImage.getHeight(this)-1, !submenuLowered);
        }
        else g.fill3DRect(0, 0, popupImage.getWidth(this), popupImage.getHeight(this), !submenuLowered);
        for (int n = 0; n < maxEntries; n++) {
            int in = 0;
            if (n == hoverPopupEntry && popupPressed) in = 2;
            if (popupLabels[n].equals("-") || popupLabels[n].equals("&sp")) {
                g.setColor((submenuLowered ? menuColor.darker() : menuColor));
                g.draw3DRect(10, popupRects[n].y + popupRects[n].height/2, imageWidth - 21, 1, false);
            }
            else {
                g.setFont((n == hoverPopupEntry && entryFocusBold ? entryFontBold : entryFont));
                fm = g.getFontMetrics();
                popupRects[n].width = fm.stringWidth(popupLabels[n]);
                if (entryAlign == 2) popupRects[n].x = imageWidth - 5 - popupRects[n].width;
                if (entryAlign == 1) popupRects[n].x = (imageWidth - popupRects[n].width)/2;
                // When lowered and buttonized, the hovered popup row gets its own raised box that
                // sinks when pressed, the same way a button does.
                if (submenuLowered && submenuButtonized && n == hoverPopupEntry) {
                    g.setColor((popupPressed ? menuColor.brighter() : menuColor));
                    if (metallic) {
                        Image overlay = createImage(imageWidth-4, popupRects[n].height+1);
                        overlay.getGraphics().drawImage(createSubmenuBackground(), -((appWidth - imageWidth - 4)/2), 0, this);
                        g.drawImage(overlay, 2, popupRects[n].y, this);
                        g.draw3DRect(2, popupRects[n].y, imageWidth-4, popupRects[n].height+1, !popupPressed);
                    }
                    else g.fill3DRect(2, popupRects[n].y, imageWidth-4, popupRects[n].height+1, !popupPressed);
                    g.setColor((n == hoverPopupEntry ? (popupPressed ? entryPressColor : entryFocusColor) : entryColor));
                    g.drawString(popupLabels[n], popupRects[n].x, in + popupRects[n].y + fm.getAscent() + (popupRects[n].height - fm.getHeight()) / 2);
                }
                else {
                    g.setColor((n == hoverPopupEntry ? (popupPressed ? entryPressColor : entryFocusColor) : entryColor));
                    g.drawString(popupLabels[n], popupRects[n].x, in + popupRects[n].y + fm.getAscent() + (popupRects[n].height - fm.getHeight()) / 2);
                }
            }
        }
        // The popup sits right under its entry. Left alignment moves it submenuOffset to the right
        // of the entry; right alignment puts its right edge submenuOffset left of the entry's
        // right edge. For example an entry at x 80 with width 65, offset 10 and width 90 gives x
        // 45.
        popupRect = new Rectangle(entryRects[hoverEntry].x + submenuOffset, subTop + entryRects[hoverEntry].y + entryRects[hoverEntry].height, popupImage.getWidth(this), popupImage.getHeight(this));
        if (entryAlign == 1) popupRect.x = (appWidth - imageWidth)/2;
        if (entryAlign == 2) popupRect.x = entryRects[hoverEntry].x + entryRects[hoverEntry].width - submenuOffset - imageWidth;
        return popupImage;
    }


    // metallic submenu background built from two mirrored halves
    private Image createSubmenuBackground() {
        // Builds the gradient for the open button's submenu height, so openButton must not be -1.
        // A new image is built on every call, and a buttonized metallic popup builds several per
        // paint.
        Image subLtoR = new ryMetallic(appWidth/2, submenuHeights[openButton], menuLight, menuColor, createImage(appWidth/2, submenuHeights[openButton])).Ƌ();
        Image subRtoL = new ryMetallic(appWidth/2, submenuHeights[openButton], menuColor, menuLight, createImage(appWidth/2, submenuHeights[openButton])).Ƌ();
        Image background = createImage(appWidth, submenuHeights[openButton]);
        Graphics g = background.getGraphics();
        g.drawImage(subLtoR, 0, 0, this);
        g.drawImage(subRtoL, appWidth/2, 0, this);
        return background;
    }


    /**
     * offGraphics draws into offImage for the applet's whole life; menuGraphics is replaced by
     * prepareSubmenu each time a submenu is opened.
     */
    private Graphics offGraphics, menuGraphics;


    /**
     * Called by run before the slide-in, so the moving image already holds the background, entries
     * and separators; it shows the selected entry but not the hover, which paint adds once busy is
     * false.
     */
    private synchronized void prepareSubmenu() {
        menuImage = createImage(appWidth, submenuHeights[openButton]);
        menuGraphics = menuImage.getGraphics();
        menuGraphics.setColor(menuColor);
        if (!transparentMenus) {
            if (menu3D) menuGraphics.fill3DRect(0, 0, menuImage.getWidth(this), menuImage.getHeight(this), true);
            else menuGraphics.fillRect(0, 0, menuImage.getWidth(this), menuImage.getHeight(this));
        }
        else {
            if (bgImage != null) drawBgImage(menuGraphics);
            if (!hideMenuBorders) {
                int limitY = 0;
                if (hideButtonBorders) limitY = 1;
                if (menu3D) menuGraphics.draw3DRect(0, 0, menuImage.getWidth(this) - 1, menuImage.getHeight(this) - limitY, true);
                else menuGraphics.drawRect(0, 0, menuImage.getWidth(this) - 1, menuImage.getHeight(this) - limitY);
            }
        }
        if (metallic && !transparentMenus) {
            menuGraphics.drawImage(createSubmenuBackground(), 0, 0, this);
            if (menu3D) menuGraphics.draw3DRect(0, 0, menuImage.getWidth(this) - 1, menuImage.getHeight(this) - 1, true);
        }
        menuGraphics.setFont(entryFont);
        for (int n = 0; n < entryCounts[openButton]; n++) {
            menuGraphics.setFont((n == hoverEntry && entryFocusBold || n == selectedEntry && entrySelBold ? entryFontBold : entryFont));
            FontMetrics fm = menuGraphics.getFontMetrics();
            entryRects[n].width = fm.stringWidth(entryLabels[openButton][n]);
            if (entryAlign == 1) entryRects[n].x = (appWidth - entryRects[n].width) / 2;
            if (entryAlign == 2) entryRects[n].x = appWidth - entryRects[n].width - 5;
            if (!entryLabels[openButton][n].equals("-") && !entryLabels[openButton][n].equals("&sp")) {
                menuGraphics.setColor(entryColor);
                if (n == selectedEntry) menuGraphics.setColor(entrySelColor);
                menuGraphics.drawString(entryLabels[openButton][n], entryRects[n].x, entryRects[n].y + entryMetrics.getAscent() + (entryRects[n].height - entryMetrics.getHeight()) / 2);
            }
            else {
                menuGraphics.setColor(menuColor);
                menuGraphics.draw3DRect(10, entryRects[n].y + entryRects[n].height/2, appWidth - 22, 1, false);
            }
        }
    }


    /**
     * Always records the entry, but opens a submenu only when the button differs from the current
     * selection. hoverButton is set so the button shows as hovered, yet run clears it after
     * restacking unless the last press point lies on it, which the initial pressY of -10 never
     * does.
     */
    private synchronized void setSelection(int button, int entry) {
        selectedEntry = entry;
        if (button >= -1 && this.selectedButton != button) {
            selectedButton = button;
            openButton = button;
            hoverButton = selectedButton;
            startAnimation();
        }
    }


    /**
     * Arrows sit 4 pixels from each edge. Left-aligned labels move the left arrow off-screen and
     * right-aligned labels move the right one off, so only centred labels show both. Buttons
     * without a submenu use the leaf, open and hover-selected cells; the rest use plain, selected
     * and hover.
     */
    private void drawArrows() {
        if (arrowPlain == null) return;
        int xPlain = appWidth - 4 - arrowPlain.getWidth(this);
        int xLeaf = 4;
        if (labelAlign == 0) xLeaf = -10 - arrowPlain.getWidth(this);
        if (labelAlign == 2) xPlain = appWidth + 10;
        Image arrow;
        for (int n = 0; n < buttonRects.length; n++) {
            boolean pressed = (n == hoverButton && buttonPressed);
            int in = 0;
            if (pressed) in = 2;
            arrow = arrowPlain;
            if (submenuHeights[n] == 0) {
                arrow = arrowLeaf;
                if (n == hoverButton && n == selectedButton && labelSelReact) arrow = arrowHoverSelected;
                else if (n == selectedButton) arrow = arrowOpen;
                else if (n == hoverButton) arrow = arrowHoverSelected;
            }
            else if (labelSelReact && n == selectedButton && n != hoverButton || !labelSelReact && n == selectedButton) arrow = arrowSelected;
            else if (n == hoverButton) arrow = arrowHover;
            // All arrows are centred vertically by the leaf cell's height and share the pressed
            // button's 2-pixel shift.
            offGraphics.drawImage(arrow, xLeaf, in + buttonRects[n].y + (buttonRects[n].height - arrowLeaf.getHeight(this)) / 2, this);
            offGraphics.drawImage(arrow, xPlain, in + buttonRects[n].y + (buttonRects[n].height - arrowLeaf.getHeight(this)) / 2, this);
        }
    }

    /**
     * Tiles the image column by column: each column starts at y 0 and adds copies downward until
     * the next one would start at or past the applet height.
     */
    private void drawBgImage(Graphics g) {
        int y = 0;
        for (int x = 0; x < appWidth; x += bgImage.getWidth(this)) {
            g.drawImage(bgImage, x, y, this);
            while (y + bgImage.getHeight(this) < appHeight) {
                y += bgImage.getHeight(this);
                g.drawImage(bgImage, x, y, this);
            }
            y = 0;
        }
    }


    /**
     * Calls paint directly so the default update doesn't clear the applet first; paint covers the
     * whole area from offImage anyway.
     */
    public void update(Graphics g) {
        paint(g);
    }


    /**
     * Any running animation is marked stale before the new thread starts, and stopFlag is then
     * cleared for the new run; the old thread notices that animThread is no longer its own. On VMs
     * marked runSynchronously, run is also called right here on the caller's thread.
     */
    private void startAnimation() {
        if (animThread != null) stopAnimation();
        animThread = new Thread(this);
        stopFlag = false;
        busy = true;
        animThread.start();
        if (runSynchronously) run();
    }

    /**
     * Besides dropping the thread, it clears busy and repaints so paint draws the submenu with its
     * hover and press colours again.
     */
    private void stopAnimation() {
        if (animThread != null) {
            stopFlag = true;
            animThread = null;
            busy = false;
            repaint();
        }
    }

    /**
     * Applet stop: halts the animation at its next check but leaves busy and the other state
     * untouched.
     */
    public void stop() {
        if (animThread != null) {
            stopFlag = true;
            animThread = null;
        }
    }


    /**
     * Runs the whole menu animation in phases: reveal a popup, or else slide the current submenu
     * out to the left, move the buttons back to their stacked rows, push the buttons below the new
     * open button down, and slide the new submenu in. stopFlag is checked between the phases so a
     * newer animation can cut this one short; a run whose thread a newer animation has replaced
     * stops there too, though stopFlag is cleared again for the newer one.
     */
    public void run() {
        // The started thread owns this run; on runSynchronously VMs the direct call beside it counts
        // as that thread too.
        Thread self = runSynchronously ? animThread : Thread.currentThread();

        // reveal the popup menu step by step
        if (revealing) {
            // The reveal's start point depends on alignment: left grows rightward from
            // popupRect.x, right starts at the right edge and moves left as it widens, and centred
            // starts at full width and grows only in height.
            busy = true;
            if (entryAlign == 2) revealX = popupRect.x + popupRect.width;
            if (entryAlign == 1) {
                revealWidth = popupRect.width;
                revealX = popupRect.x;
            }
            if (entryAlign == 0) revealX = popupRect.x;
            revealHeight = 0;
            // Ten steps of a tenth each; a 90 by 63 popup gains 9 pixels of width per step and
            // reaches 54 pixels of height at the last step, before the exact size is set after the
            // loop.
            for (int i = 0; i < 10; i++) {
                if (revealWidth < popupRect.width) revealWidth += popupRect.width/10;
                revealHeight = i * (popupRect.height/10);
                if (revealX > popupRect.x) revealX -= popupRect.width/10;
                repaint();
                try { Thread.sleep(scrollDelay); }
                catch (InterruptedException e) {;}
            }
            // If a newer animation has taken over, this run ends without touching the reveal sizes
            // or busy.
            if (animThread != null && animThread != self) return;
            revealWidth = popupRect.width;
            revealHeight = popupRect.height;
            revealX = popupRect.x;
            repaint();
            revealing = false;
            busy = false;
            // stopAnimation nulls animThread, so the check just below always ends a reveal run
            // here and no slide phases run after it.
            stopAnimation();
        }

        if (stopFlag || animThread != self) return;

        // Moves the current submenu left by scrollAmount until it is fully off-screen; a width of
        // 150 at 6 pixels a step takes 25 steps.
        if (submenuVisible) while (slideX > -appWidth && stopFlag == false && animThread == self) {
            slideX -= scrollAmount;
            repaint(0, subTop, appWidth, menuImage.getHeight(this));
            try { Thread.sleep(scrollDelay); }
            catch (InterruptedException e) {;}
        }

        // Set even when a stop cut the slide short, so a stopped animation never leaves a
        // half-hidden submenu counted as visible.
        submenuVisible = false;
        if (stopFlag || animThread != self) return;

        // Moves each displaced button up by scrollAmount, clamped at its stacked row y =
        // buttonHeight * n, until no button moves.
        while (stopFlag == false && animThread == self) {
            boolean stepped = false;
            for (int n = 0; n < buttonRects.length; n++) {
                if (buttonRects[n].y > buttonHeight * n) {
                    buttonRects[n].y = Math.max(buttonRects[n].y - scrollAmount, buttonHeight * n);
                    stepped = true;
                }
            }
            if (stepped == false) break;
            repaint();
            try { Thread.sleep(scrollDelay); }
            catch (InterruptedException e) {;}
        }
        // After the buttons have moved, a hover that no longer lies under the stored press point
        // is dropped, so the highlight doesn't stay on a button that slid away.
        if (openButton > -1 && this.hoverButton > -1 && !buttonRects[hoverButton].inside(pressX, pressY)) {
            int button = hoverButton;
            this.hoverButton = -1;
            repaint(buttonRects[button].x, buttonRects[button].y, buttonRects[button].width, buttonRects[button].height);
            setHandCursor(false);
        }
        if (stopFlag || animThread != self) return;

        // Each button below the open one goes to subTop + submenu height + buttonHeight * (n -
        // openButton - 1). With a height of 21, button 0 open and a 61-pixel submenu, button 1
        // goes to 82 and button 2 to 103.
        if (openButton > -1 && openButton < buttonRects.length && submenuHeights[openButton] > 0) {
            prepareSubmenu();
            submenuVisible = false;
            // The new submenu starts one full width to the left, entirely hidden.
            slideX = -appWidth;
            subTop = buttonRects[openButton].y + buttonRects[openButton].height;
            subBottom = subTop + submenuHeights[openButton];
            while (stopFlag == false && animThread == self) {
                boolean stepped = false;
                for (int n = openButton + 1; n < buttonRects.length; n++) {
                    int endY = subTop + submenuHeights[openButton] +  buttonHeight * (n - (openButton + 1));
                    if (buttonRects[n].y < endY) {
                        buttonRects[n].y = Math.min(buttonRects[n].y + scrollAmount, endY);
                        stepped = true;
                    }
                }
                if (stepped == false) break;
                repaint(0, subTop, appWidth, appHeight);
                try { Thread.sleep(scrollDelay); }
                catch (InterruptedException e) {;}
            }
        }
        if (stopFlag || animThread != self) return;
        if (openButton > -1 && submenuHeights[openButton] > 0) {
            submenuVisible = true;
            while (slideX < 0 && stopFlag == false && animThread == self) {
                slideX += scrollAmount;
                // The last step is clamped so the submenu ends exactly at x 0 even when
                // scrollAmount doesn't divide the width.
                if (slideX > 0) slideX = 0;
                if (fullRepaint) repaint();
                else repaint(0, subTop, appWidth, menuImage.getHeight(this));
                try { Thread.sleep(scrollDelay); }
                catch (InterruptedException e) {;}
            }
        }
        // A run replaced by a newer animation leaves busy to that newer run, which clears it when
        // it finishes.
        if (animThread != null && animThread != self) return;
        busy = false;
        if (fullRepaint) repaint();
        stopAnimation();
    }

    /**
     * URLs starting with "$" do nothing. Text longer than 10 characters that starts with
     * "javascript" in any case is evaluated in the page, and anything else is resolved against the
     * document base and shown in the target frame. A URL that cannot be built is ignored.
     */
    private synchronized void openUrl(String urlString, String target) {
        URL url = null;
        if (urlString == null) return;
        if (urlString.startsWith("$")) return;
        if (urlString.length() > 10 && urlString.substring(0, 10).equalsIgnoreCase("javascript")) {
            evalJavascript(urlString);
            return;
        }
        try {
            url = new URL(getDocumentBase(), urlString);
        }
        catch (Exception e) {
            url = null;
        }
        if (url != null) getAppletContext().showDocument(url, target);
    }

    private synchronized void openEntryUrl(int button, int entry, int popupEntry) {
        // Popup entries use "<button>-<entry>-URL<n>" and "<button>-<entry>-Target<n>", all
        // 1-based, with the target defaulting to defaultTarget.
        String urlString = getParameter((button + 1) + "-" + (entry + 1) + "-URL" + (popupEntry + 1));
        if (urlString == null) return;
        openUrl(urlString, stringParam((button + 1) + "-" + (entry + 1) + "-Target" + (popupEntry + 1), defaultTarget));
    }

    /**
     * Runs only when trusted, and evaluates the text after the first colon in the page's window,
     * for example "javascript:go(2)" gives "go(2)".
     */
    private synchronized void evalJavascript(String urlString) {
        if (!trusted) return;
        if (urlString != null && urlString != "$" && !urlString.startsWith("$")) {
            JSObject.getWindow(this).eval(urlString.substring(urlString.indexOf(":")+1));
        }
    }

    /**
     * Changes the cursor only on VMs judged modern in complete and only when UseHandCursor allows
     * it; otherwise it does nothing.
     */
    private void setHandCursor(boolean mode) {
        if (modernJvm && useHandCursor)
            if (mode) setCursor(new Cursor(Cursor.HAND_CURSOR));
            else setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }


    private void checkCopyright() {
        if (getParameter("Copyright") == null) throw new SecurityException(" Copyright parameter missing or incorrect ");
        if (getParameter("Copyright").equals("HyperMenu \u00a9 2001 Brightleaf Software [www.brightleaf.example]")) return;
        if (getParameter("Copyright").equals("HyperMenu (c) 2001 Brightleaf Software [www.brightleaf.example]")) return;
        throw new SecurityException(" Copyright parameter missing or incorrect ");
    }

}

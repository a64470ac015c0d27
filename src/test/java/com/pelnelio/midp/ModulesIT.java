/*
 * Integration tests for what the modules show. A news page shows headings, paragraphs and a
 * resized picture. A recipes list shows categories and items, a dictionary searchlist asks for a
 * query, and the About screens show the suite and the module. Content is found with Phone.item,
 * which waits for a canvas result whose text matches, and the test then checks the item's class.
 * The icon test writes records into the record store itself, checks which copy ImageCache reads
 * back, and then loads icons from a port nobody answers, to show they come from the cache.
 */
package com.pelnelio.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import unnamed.CleanText;
import unnamed.ImageCache;
import unnamed.ListItem;
import unnamed.LoadListener;
import unnamed.Module;
import unnamed.ModuleClient;
import unnamed.Portal;
import unnamed.SearchResultsCanvas;
import unnamed.SingleLineText;
import unnamed.Suggestion;
import unnamed.Tab;
import unnamed.TrimmedLine;

public class ModulesIT {

    @Test
    public void aPageShowsItsHeadingsParagraphsAndAPictureResizedToTheScreen() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        // The news module holds a page.
        Phone.select(canvas, "news");
        Phone.command(canvas, "Select");
        assertTrue(Phone.item(canvas, "Harbour festival opens") instanceof CleanText);
        assertTrue(Phone.item(canvas, "Boats, music and food stalls fill the quay until Sunday evening.")
                instanceof SingleLineText);
        assertTrue(Phone.item(canvas, "Rail line extended") instanceof CleanText);
        // The picture's item is named by the module's host and port plus the picture path.
        ListItem picture = (ListItem) Phone.item(canvas, canvas.getSelectedModule().getHostAndPort()
                + "/pictures/harbour");
        // The icon is the loading image until the picture arrives. It must then be a real picture,
        // not the error image.
        Image image = Phone.await(() -> picture.icon != PelneLioGameMidlet.getLoadingImage() ? picture.icon : null);
        assertNotSame(PelneLioGameMidlet.getErrorImage(), image);
        // Fitted into the screen less 4 pixels, keeping the picture's 4:3 shape
        int width = canvas.getWidth() - 4;
        int height = canvas.getHeight() - 4;
        // One side meets the limit exactly and both sides fit within it, so the picture is scaled
        // as large as the screen allows.
        assertTrue(image.getWidth() == width || image.getHeight() == height);
        assertTrue(image.getWidth() <= width && image.getHeight() <= height);
        // The height is three quarters of the width, with one pixel allowed for rounding; for
        // example a width of 236 gives a height of 177.
        assertEquals(image.getWidth() * 3 / 4, image.getHeight(), 1);
        // A page leaves the canvas in scroll mode.
        assertEquals(SearchResultsCanvas.MODE_SCROLL, canvas.mode);
    }

    @Test
    public void aListShowsCategoriesAndItemsAndAnItemOpensItsPage() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Phone.select(canvas, "recipes");
        Phone.command(canvas, "Select");
        // Category headings are TrimmedLine items, and entries are Suggestion items that carry a
        // url and a category.
        assertTrue(Phone.item(canvas, "Desserts") instanceof TrimmedLine);
        Suggestion soup = (Suggestion) Phone.item(canvas, "Tomato soup");
        assertEquals("tomato", soup.url);
        assertEquals("Soups", soup.category);
        // Select opens the item at the cursor, so the cursor is moved to the soup's index first.
        canvas.setCursor(canvas.results.indexOf(soup));
        Phone.command(canvas, "Select");
        assertTrue(Phone.item(canvas, "Tomato soup") instanceof CleanText);
        Phone.item(canvas, "Soften onions, add tomatoes and stock, simmer 20 minutes, blend.");

        // Back returns to the list that was shown before the page.
        Phone.command(canvas, "Back");
        assertTrue(Phone.item(canvas, "Apple crumble") instanceof Suggestion);
    }

    @Test
    public void aSearchlistAsksForAQueryAndAResultOpensItsPage() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Phone.select(canvas, "dictionary");
        Phone.command(canvas, "Select");
        Form form = Phone.form("Dictionary - Search");
        ((TextField) form.get(0)).setString("WALK");
        Phone.command(form, "Search");
        assertTrue(Phone.item(canvas, "Verbs") instanceof TrimmedLine);
        Suggestion wander = (Suggestion) Phone.item(canvas, "wander");
        // The two results are the "Verbs" heading and the single match.
        assertEquals(2, canvas.results.size());
        canvas.setCursor(canvas.results.indexOf(wander));
        Phone.command(canvas, "Select");
        assertTrue(Phone.item(canvas, "wander") instanceof CleanText);
        Phone.item(canvas, "To walk slowly without a fixed aim.");
    }

    @Test
    public void moduleIconsAreScaledKeptInTheCacheAndReadBackFromIt() throws Exception {
        // The emulator is started first, because it provides the in-memory record stores.
        Phone.midlet();
        // Each module has a record store named by its path, and these are emptied so nothing from
        // an earlier test is read back.
        for (String path : new String[] {"news", "recipes", "dictionary", "weather"}) {
            try {
                RecordStore.deleteRecordStore(path);
            } catch (RecordStoreNotFoundException e) {
            }
        }
        // A red icon cached twice eight days ago is stale, and is fetched again
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        // The record holds the path, two ints, the time of writing, a count, and one ARGB pixel.
        record.writeUTF("recipes");
        record.writeInt(1);
        record.writeInt(1);
        // 8 * 24 * 3600 is computed as an int (691200), and multiplying by 1000L makes it a long
        // of 691,200,000 ms, which is eight days.
        record.writeLong(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        record.writeInt(1);
        record.writeInt(0xFFFF0000);
        RecordStore store = RecordStore.openRecordStore("recipes", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        String user = Portal.account();
        SearchResultsCanvas canvas = Phone.login(user, "secret");
        Module news = canvas.sections[0].modules[0];
        Module recipes = canvas.sections[0].modules[1];
        assertIcon(32, NEWS, Phone.await(() -> news.thumbnail));
        // The stale red record is not used; the icon has the server's colour.
        assertIcon(32, 0x3F9F3F, Phone.await(() -> recipes.thumbnail));
        // The cache keeps each icon as fetched; it is scaled when it is shown
        for (Module module : canvas.sections[0].modules) {
            // Icons are saved in the background, so this waits until each one can be read from the
            // cache.
            Phone.await(() -> ImageCache.loadImage(module.path, module.path));
        }
        // The cache holds the 64 by 64 image as fetched, while the module shows a 32 by 32 copy.
        assertIcon(64, NEWS, ImageCache.loadImage("news", "news"));

        // Of two copies of an icon the newer is read back, in whatever order the store holds them:
        // after nine records come and go, as expired icons do, this store lists the older first
        store = RecordStore.openRecordStore("weather", true);
        for (int i = 0; i < 9; i++) {
            // Each record added is deleted at once, which leaves the store empty but with its
            // record ids moved on.
            store.deleteRecord(store.addRecord(new byte[0], 0, 0));
        }
        store.closeRecordStore();
        ImageCache.saveImage("weather", "weather", icon(0xFF0000));
        ImageCache.saveImage("weather", "weather", icon(0xE0A020));
        // The amber icon was saved last, so it is the one read back, even though the store lists
        // it second.
        assertIcon(64, 0xE0A020, ImageCache.loadImage("weather", "weather"));

        // With no server to answer, the icons still come: from the cache
        int closed;
        // Port 0 takes a free port. Once the socket is closed, connecting to that port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Tab[] tabs = ModuleClient.listTabs(Portal.url(), user, "secret");
        // A one-element array lets the anonymous listener set a flag that the test can read.
        boolean[] failed = new boolean[1];
        ModuleClient.loadIcons(tabs, "http://127.0.0.1:" + closed, user, "secret", new LoadListener() {
            public void onItem(Object item) {
            }

            public void onError(Object item, Throwable e) {
                failed[0] = true;
            }

            public void onDone() {
            }
        });
        // This check runs right after the call, so it relies on loadIcons having finished loading,
        // from the cache, by the time it returns.
        assertFalse(failed[0]);
        assertIcon(32, NEWS, tabs[0].modules[0].thumbnail);
    }

    /** The news module's colour, which its icon shows. */
    private static final int NEWS = 0x2F5F8F;

    /**
     * Builds a 64 by 64 opaque image of one colour; 0xFF000000 sets the alpha to full.
     */
    private static Image icon(int colour) {
        int[] pixels = new int[64 * 64];
        Arrays.fill(pixels, 0xFF000000 | colour);
        return Image.createRGBImage(pixels, 64, 64, false);
    }

    /**
     * Checks that the icon is square at the given size and reads one pixel at (1, 1), masking off
     * the alpha before comparing the colour.
     */
    private static void assertIcon(int size, int colour, Image icon) {
        assertEquals(size, icon.getWidth());
        assertEquals(size, icon.getHeight());
        int[] pixel = new int[1];
        icon.getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(colour, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void aboutShowsTheSuiteVersionAndAModuleShowsItsIconLabelAndDescription() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Phone.command(canvas, "About");
        Form about = Phone.form("About");
        // The expected version comes from the suite.version system property set for the test run.
        assertTrue(Phone.text(about).contains("Version: " + System.getProperty("suite.version")));
        Phone.command(about, "Back");

        Module news = Phone.select(canvas, "news");
        // The test waits for the icon before opening the module, so the info form shows the loaded
        // image.
        Phone.await(() -> news.thumbnail);
        Phone.command(canvas, "Select");
        Phone.item(canvas, "Harbour festival opens");
        Phone.command(canvas, "About");
        // The module's info form is a different Form from the suite's About form.
        Form info = Phone.await(() -> Phone.current() != about && Phone.current() instanceof Form
                ? (Form) Phone.current() : null);
        // The form shows the same Image object as the module's thumbnail.
        assertEquals(news.thumbnail, ((ImageItem) info.get(0)).getImage());
        assertTrue(Phone.text(info).contains("Morning News"));
        assertTrue(Phone.text(info).contains("Headlines from the harbour town newsroom"));
    }
}

/*
 * Integration tests for editing tabs and modules on the main canvas. They add a tab, cancel and
 * confirm removals, show the progress alert while the server is silent, and check that the last
 * tab is never removed. They also paint the tab bar with a selection index that no longer fits,
 * and search the module catalogue to add a module and then remove it. The server URL is moved to a
 * silent socket for one step and put back in a finally block, so a failure there does not leave
 * the other tests pointing at the wrong server.
 */
package com.pelnelio.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.Portal;
import unnamed.SearchResultsCanvas;
import unnamed.Tab;

public class TabsIT {

    @Test
    public void addATabThenRemoveItButNeverTheLastOne() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Phone.command(canvas, "Add Tab");
        Form form = Phone.form("New Tab");
        ((TextField) form.get(0)).setString("Work & Play");
        // The new tab is added last and becomes the selected tab.
        Phone.command(form, "OK");
        Phone.await(() -> canvas.sections.length == 2 && canvas.currentSection() == canvas.sections[1]);
        // A name containing '&' has to come back from the server unchanged.
        assertEquals("Home, Work & Play", Phone.names(canvas.sections));

        // As the soft Menu gives it: back to the canvas, then the command, on the event thread
        Display display = Display.getDisplay(Phone.midlet());
        AtomicBoolean ran = new AtomicBoolean();
        // callSerially runs this on the event thread.
        display.callSerially(() -> {
            display.setCurrent(canvas);
            try {
                Phone.command(canvas, "Remove Tab");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // This is queued from inside the first runnable, so it runs only after that one has
            // finished.
            display.callSerially(() -> ran.set(true));
        });
        Phone.await(ran::get);
        // Removal first asks for confirmation.
        assertTrue(Phone.current() instanceof Alert);
        // Cancel leaves both tabs in place.
        Phone.command(Phone.alert("Remove tab and all modules?"), "Cancel");
        Phone.await(() -> Phone.current() == canvas);
        assertEquals("Home, Work & Play", Phone.names(canvas.sections));

        // The request runs off the event thread: its progress shows while the server is silent
        try (ServerSocket silent = new ServerSocket(0)) {
            Phone.midlet().serverUrl = "http://127.0.0.1:" + silent.getLocalPort();
            // This thread closes the socket after three seconds, which ends the hanging request
            // with an error.
            new Thread(() -> {
                try {
                    Thread.sleep(3000);
                    silent.close();
                } catch (Exception e) {
                }
            }).start();
            Phone.command(canvas, "Remove Tab");
            Phone.command(Phone.alert("Remove tab and all modules?"), "OK");
            // The progress alert shows while the request is waiting, which proves it runs off the
            // event thread.
            Phone.alert("Removing Tab");
        } finally {
            // Restored in finally, so later steps and tests use the real server again.
            Phone.midlet().serverUrl = Portal.url();
        }
        // The closed socket makes the remove request fail.
        Phone.alert("Error Occurred");

        Phone.command(canvas, "Remove Tab");
        Phone.command(Phone.alert("Remove tab and all modules?"), "OK");
        // The remaining tab becomes the selected one.
        Phone.await(() -> canvas.sections.length == 1 && canvas.currentSection() == canvas.sections[0]);
        assertEquals("Home", Phone.names(canvas.sections));

        Phone.command(canvas, "Remove Tab");
        Phone.command(Phone.alert("Remove tab and all modules?"), "OK");
        // Removing the only tab left fails, and Home stays.
        Phone.alert("Error Occurred");
        assertEquals("Home", Phone.names(canvas.sections));
    }

    @Test
    public void theTabsPaintWithTheSelectionPastTheirEndOrWithNoTab() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        Tab[] tabs = canvas.sections;
        try {
            // With two tabs, selectLastSection selects index 1.
            canvas.sections = new Tab[] {tabs[0], tabs[0]};
            canvas.selectLastSection();
            // A shorter array, as when a tab is removed
            canvas.sections = tabs;
            canvas.paint(g);
            // Painting with that index does not fail, and the current tab falls back to the first
            // one.
            assertSame(tabs[0], canvas.currentSection());

            canvas.sections = new Tab[0];
            // Painting an empty tab array does not fail either, and there is then no current tab.
            canvas.paint(g);
            assertNull(canvas.currentSection());
        } finally {
            // Restored in finally, so the shared canvas goes back to its real tabs for the tests
            // that follow.
            canvas.sections = tabs;
            canvas.selectLastSection();
        }
    }

    @Test
    public void searchTheCatalogueThenAddAndRemoveAModule() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Phone.command(canvas, "Add Module");
        Form form = Phone.form("Add Module");
        ((TextField) form.get(0)).setString("no such module");
        Phone.command(form, "Search");
        List none = Phone.await(() -> Phone.current() instanceof List ? (List) Phone.current() : null);
        assertEquals(0, none.size());
        // Nothing is selected, so nothing is added
        Phone.command(none, "Add");
        // With an empty list, Add leaves the list on screen.
        assertSame(none, Phone.current());

        Phone.command(none, "Back");
        form = Phone.form("Add Module");
        ((TextField) form.get(0)).setString("FORECAST");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        Phone.command(form, "Search");
        // The empty list from the last search may still be showing, so the wait is for a list that
        // has entries.
        List results = Phone.await(() -> Phone.current() instanceof List && ((List) Phone.current()).size() > 0
                ? (List) Phone.current() : null);
        assertEquals(1, results.size());
        // Each catalogue entry reads as the label, " - ", and the description.
        assertEquals("Weather - Forecast for the coming days", results.getString(0));
        results.setSelectedIndex(0, true);
        Phone.command(results, "Add");
        // The added module goes to the end of the current tab.
        Phone.await(() -> Phone.paths(canvas.currentSection()).equals("news recipes dictionary weather"));

        Phone.select(canvas, "weather");
        Phone.command(canvas, "Remove Module");
        // The module that is removed is the selected one, weather.
        Phone.await(() -> Phone.paths(canvas.currentSection()).equals("news recipes dictionary"));
    }
}

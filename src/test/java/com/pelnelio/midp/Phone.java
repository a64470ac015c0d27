/*
 * Starts the MIDlet once in the emulator and gives tests ways to drive it and wait on it. Tests
 * read the current screen from Display, invoke command listeners by reflection, and read the main
 * canvas from a private field. Screens change on other threads, so every wait goes through await,
 * which polls every 50 ms for up to 15 seconds. The midlet field is shared by all tests, and its
 * state carries over from one test to the next; loginForm resets the login so that each test can
 * start from the login screen.
 */
package com.pelnelio.midp;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Module;
import unnamed.Portal;
import unnamed.SearchResultsCanvas;
import unnamed.Tab;

/**
 * The MIDlet suite started once in MicroEmulator's headless mode, talking to the portal
 * stand-in, and driven through its own screens and command listeners.
 */
final class Phone {

    /**
     * Set once, by midlet(). Other helpers and tests read it directly and expect midlet() to have
     * run first.
     */
    static PelneLioGameMidlet midlet;

    /**
     * Synchronized, so that two first calls cannot start the emulator twice.
     */
    static synchronized PelneLioGameMidlet midlet() throws Exception {
        if (midlet == null) {
            // The suite's manifest serves as its descriptor, as it does when the jar is opened
            File manifest = File.createTempFile("suite", ".mf");
            manifest.deleteOnExit();
            try (JarFile jar = new JarFile(System.getProperty("suite.jar"))) {
                Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), manifest.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // The options use the test's class loader, keep record stores in memory (so they
            // vanish with the JVM), read properties from the manifest copy, and start the MIDlet
            // class.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                manifest.getPath(), PelneLioGameMidlet.class.getName()});
            // The emulator creates the MIDlet on its own thread, so this waits for it to appear.
            midlet = await(() -> (PelneLioGameMidlet) MIDletBridge.getCurrentMIDlet());
            // Points the MIDlet at the server used by the tests.
            midlet.serverUrl = Portal.url();
        }
        return midlet;
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits up to 15 seconds for the probe to answer other than null or false. */
    static <T> T await(Callable<T> probe) throws Exception {
        // The deadline is computed once, and the loop sleeps 50 ms after each failed probe, which
        // gives about 300 tries.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        // The timeout message names the title of the screen that is showing, to help find where
        // the flow stopped.
        Displayable screen = midlet == null ? null : current();
        throw new AssertionError("Timed out; the screen is " + (screen == null ? "none" : screen.getTitle()));
    }

    static Form form(String title) throws Exception {
        // This waits for a Form whose title matches exactly.
        return await(() -> current() instanceof Form && title.equals(current().getTitle()) ? (Form) current() : null);
    }

    static Alert alert(String text) throws Exception {
        // This matches any Alert whose text contains the given words.
        return await(() -> current() instanceof Alert && ((Alert) current()).getString().contains(text)
                ? (Alert) current() : null);
    }

    /** Gives the command with this label to the screen's listener, as a key press does. */
    static void command(Displayable screen, String label) throws Exception {
        // The command list and listener are read by reflection, so commands can be given without
        // key events. The listener runs on the calling thread.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            // The first command whose label matches is given.
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + screen.getTitle());
    }

    static SearchResultsCanvas canvas() throws Exception {
        // The main canvas is held in a private field of the MIDlet.
        Field canvas = PelneLioGameMidlet.class.getDeclaredField("mainCanvas");
        canvas.setAccessible(true);
        return (SearchResultsCanvas) canvas.get(midlet());
    }

    /** The main screen once it shows tabs other than the ones given. */
    static SearchResultsCanvas mainScreen(Tab[] before) throws Exception {
        SearchResultsCanvas canvas = canvas();
        // The canvas has to be showing, its tabs array has to be a new one, compared by reference,
        // and it has to be in menu mode.
        return await(() -> current() == canvas && canvas.sections != before
                && canvas.mode == SearchResultsCanvas.MODE_MENU ? canvas : null);
    }

    /** The login form, as at a first start: nothing saved or in memory. */
    static Form loginForm() throws Exception {
        PelneLioGameMidlet midlet = midlet();
        // The saved login, the in-memory name and password, and the signed-in flag are all cleared
        // before startApp.
        midlet.clearLogin();
        PelneLioGameMidlet.setUserNameOf(midlet, null);
        PelneLioGameMidlet.setPasswordOf(midlet, null);
        PelneLioGameMidlet.setSignedInOf(midlet, false);
        // The screen shown before startApp is captured, so a Login form that is already showing is
        // not taken for the new one.
        Displayable before = current();
        midlet.startApp();
        return await(() -> current() != before && current() instanceof Form
                && "Login".equals(current().getTitle()) ? (Form) current() : null);
    }

    static SearchResultsCanvas login(String user, String password) throws Exception {
        Form form = loginForm();
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString(password);
        // Captured before Login, so mainScreen waits for the tabs of this login.
        Tab[] before = canvas().sections;
        command(form, "Login");
        return mainScreen(before);
    }

    /** Moves the current tab's selection to the module. */
    static Module select(SearchResultsCanvas canvas, String path) {
        Tab tab = canvas.currentSection();
        // The loop stops after modules.length moves, so a path that is not there ends the loop and
        // returns whatever module is selected.
        for (int i = 0; i < tab.modules.length && !tab.getSelectedModule().path.equals(path); i++) {
            tab.selectNext();
        }
        return tab.getSelectedModule();
    }

    /** The canvas's item with this text, once the canvas is back from loading and has it. */
    static Object item(SearchResultsCanvas canvas, String text) throws Exception {
        return await(() -> {
            // While another screen, such as a loading one, is showing, the probe answers null and
            // await keeps polling.
            if (current() != canvas) {
                return null;
            }
            for (Object item : canvas.results.toArray()) {
                if (item.toString().equals(text)) {
                    return item;
                }
            }
            return null;
        });
    }

    /**
     * The texts of the StringItems are joined with no separator; other items are skipped.
     */
    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof StringItem) {
                text.append(((StringItem) form.get(i)).getText());
            }
        }
        return text.toString();
    }

    /**
     * Display names joined with ", ", for example "Home, Kept".
     */
    static String names(Tab[] tabs) {
        StringBuilder names = new StringBuilder();
        for (Tab tab : tabs) {
            names.append(names.length() > 0 ? ", " : "").append(tab.displayName);
        }
        return names.toString();
    }

    /**
     * Module paths joined with a single space, for example "news recipes dictionary".
     */
    static String paths(Tab tab) {
        StringBuilder paths = new StringBuilder();
        for (Module module : tab.modules) {
            paths.append(paths.length() > 0 ? " " : "").append(module.path);
        }
        return paths.toString();
    }
}

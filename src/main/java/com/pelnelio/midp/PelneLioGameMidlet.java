/*
 * Runs a MIDP client that signs a user in, fetches tabs of modules from a server through
 * ModuleClient, and lets the user add, remove, search and open those modules on one
 * SearchResultsCanvas. startApp builds the canvas and its listeners, then authenticate either
 * shows the login form or calls loadModules, whose result fills mainCanvas.sections before
 * showTabs puts up the menu. Credentials sit in the userName, password and signedIn fields; they
 * are read lazily from a three-record RecordStore and written back by saveLogin after a tab
 * listing succeeds. Network calls run on new threads or in BackgroundTask subclasses while alerts
 * show progress. The add and remove calls return the whole updated Tab array, which replaces
 * sections and is handed to loadImages for thumbnails.
 */
package com.pelnelio.midp;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import unnamed.BackgroundTask;
import unnamed.HttpRequest;
import unnamed.ImageScaler;
import unnamed.LoadListener;
import unnamed.Module;
import unnamed.ModuleClient;
import unnamed.RequestException;
import unnamed.SearchAction;
import unnamed.SearchResultsCanvas;
import unnamed.SearchResultsHandler;
import unnamed.SignInTask;
import unnamed.SingleLineText;
import unnamed.Suggestion;
import unnamed.Tab;

public class PelneLioGameMidlet extends MIDlet {

    /**
     * Base address passed to each ModuleClient call here except openUrl and fetchResizedImage,
     * which take their host from the module.
     */
    public String serverUrl = "http://app.mobile-portal.example";

    /**
     * Pixel width and height used to scale the loading image; getLoadingImage is the only reader.
     */
    private static int imageSize = 64;
    /**
     * Static so the static helpers can reach it; startApp sets it, so getDisplay returns null
     * until startApp has run.
     */
    private static Display display;
    /**
     * Does nothing on any command; installing it on an alert replaces the alert's default
     * listener, so the alert stays up until code changes or replaces it.
     */
    public static CommandListener emptyCommandListener = new CommandListener() {
        public void commandAction(Command command, Displayable displayable) {
        }
    };
    /**
     * Cached credentials; null means not yet read from the login store, and the getters retry the
     * store while they stay null.
     */
    private String userName = null;
    private String password = null;
    /**
     * Boolean rather than boolean so null can mean the signed-in flag has not been read yet.
     */
    private Boolean signedIn = null;
    /**
     * Snapshot of the canvas results and cursor taken by showModule when a list entry is opened,
     * so backFromListCommand can put the list back in place.
     */
    private Object[] savedItems;
    private int savedIndex;
    /**
     * The three images are loaded lazily by their static getters and cached here.
     */
    private static Image errorImage;
    private static Image loadingImage;
    private static Image defaultImage;
    private SearchResultsCanvas mainCanvas;
    private static String exitLabel = "Exit";
    private static String cancelLabel = "Cancel";
    private static String addLabel = "Add";
    private static String okLabel = "OK";
    /**
     * Commands are told apart by identity in mainCommandListener, so the two Select, two Back and
     * two About commands are separate objects with the same label: the first of each pair acts on
     * the tab menu, the second on a list or module.
     */
    private Command exitCommand = new Command(exitLabel, Command.EXIT, 0);
    private Command addModuleCommand = new Command("Add Module", Command.ITEM, 2);
    private Command removeModuleCommand = new Command("Remove Module", Command.ITEM, 3);
    private Command addTabCommand = new Command("Add Tab", Command.ITEM, 10);
    private Command removeTabCommand = new Command("Remove Tab", Command.ITEM, 11);
    private Command signOutCommand = new Command("Sign Out", Command.ITEM, 20);
    private Command createUserCommand = new Command("Create User", Command.ITEM, 20);
    private Command selectCommand = new Command("Select", Command.ITEM, 1);
    private Command selectItemCommand = new Command("Select", Command.ITEM, 1);
    private Command backCommand = new Command("Back", Command.BACK, 0);
    private Command backFromListCommand = new Command("Back", Command.BACK, 0);
    private Command searchCommand = new Command("Search", Command.ITEM, 2);
    private Command aboutCommand = new Command("About", Command.ITEM, 100);
    private Command aboutTabCommand = new Command("About", Command.ITEM, 100);

    /**
     * Single dispatcher for the canvas commands; each branch maps a command object to the screen
     * or server action for it.
     */
    private CommandListener mainCommandListener = new CommandListener() {
        public void commandAction(Command command, Displayable displayable) {
            if (command == signOutCommand) {
                // Forcing authentication always shows the login form, whatever credentials are
                // cached.
                authenticate(true);
            } else if (command == createUserCommand) {
                reauthenticate();
            } else if (command == searchCommand) {
                showSearchForm(getDisplay(), mainCanvas.getSelectedModule());
            } else if (command == backFromListCommand) {
                showModule(mainCanvas, null, null, savedItems, savedIndex);
            } else if (command == selectItemCommand) {
                openSelectedItem();
            } else if (command == backCommand) {
                showTabs(mainCanvas);
            } else if (command == selectCommand) {
                Module module = mainCanvas.getSelectedModule();
                if (module == null) {
                    return;
                }
                // All-null arguments open the selected module fresh, with no search text, category
                // or saved list.
                showModule(mainCanvas, null, null, null, -1);
            } else if (command == exitCommand) {
                // destroyApp is empty, so notifyDestroyed is what ends the application.
                destroyApp(true);
                notifyDestroyed();
            } else if (command == addTabCommand) {
                addTab();
            } else if (command == removeTabCommand) {
                showRemoveTabAlert();
            } else if (command == addModuleCommand) {
                addModule(mainCanvas.currentSection());
            } else if (command == removeModuleCommand) {
                // Runs on its own thread so the blocking server call does not hold the thread that
                // delivers commands.
                new Thread(new Runnable() {
                    public void run() {
                        removeModule(mainCanvas.currentSection(), mainCanvas.getSelectedModule());
                    }
                }).start();
            } else if (command == aboutCommand) {
                showAboutScreen();
            } else if (command == aboutTabCommand) {
                showModuleInfo(mainCanvas.getSelectedModule());
            }
        }

    };
    private static String removeTabTitle = "Remove Tab?";
    private static String removeTabMessage = "Remove tab and all modules?";
    private RecordStore recordStore;

    public static Display getDisplay() {
        return display;
    }

    /**
     * The canvas and its listeners are built only on the first start, so a resume after pauseApp
     * keeps the current screen state; the display and the authentication check run on every start.
     */
    public void startApp() {
        if (mainCanvas == null) {
            mainCanvas = new SearchResultsCanvas(this);
            mainCanvas.setCommandListener(mainCommandListener);
            // Menu activation on the canvas behaves like selectCommand: it ignores an empty
            // selection and otherwise opens the module.
            mainCanvas.menuListener = new CommandListener() {
                public void commandAction(Command command, Displayable displayable) {
                    Module module = mainCanvas.getSelectedModule();
                    if (module == null) {
                        return;
                    }

                    showModule(mainCanvas, null, null, null, -1);
                }
            };
            // Activating a result on the canvas behaves like selectItemCommand.
            mainCanvas.resultsListener = new CommandListener() {
                public void commandAction(Command command, Displayable displayable) {
                    openSelectedItem();
                }
            };
        }
        display = Display.getDisplay(this);
        authenticate(false);
    }

    /**
     * Only Suggestion entries open anything; their url goes to showModule as the search string
     * together with their category, and any other item type is ignored.
     */
    private void openSelectedItem() {
        Object selectedItem = mainCanvas.getSelectedItem();
        if (selectedItem instanceof Suggestion) {
            Suggestion suggestion = (Suggestion) selectedItem;
            String url = suggestion.url;
            showModule(mainCanvas, url, suggestion.category, null, -1);
        }
    }

    /**
     * Confirmation step before removeTab; the buttons are compared by command type because they
     * are created inline and have no fields to compare against.
     */
    private void showRemoveTabAlert() {
        Alert alert = new Alert(removeTabTitle, removeTabMessage, null, AlertType.WARNING);
        alert.addCommand(new Command(okLabel, Command.OK, 0));
        alert.addCommand(new Command(cancelLabel, Command.CANCEL, 0));
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (command.getCommandType() == Command.OK) {
                    // OK starts removeTab on a new thread because it makes a blocking server call.
                    new Thread(new Runnable() {
                        public void run() {
                            removeTab();
                        }
                    }).start();
                } else {
                    getDisplay().setCurrent(mainCanvas);
                }
            }
        });
        getDisplay().setCurrent(alert);
    }

    /**
     * Shows a non-dismissable progress alert, deletes the current tab on the server, and installs
     * the returned tabs; success leaves the alert to close by itself, failure replaces it with an
     * error alert over the canvas.
     */
    private void removeTab() {
        try {
            Alert removing = showProgressAlert("Removing Tab", "Removing Tab", emptyCommandListener, mainCanvas);
            // Read after the alert goes up; the canvas stays underneath as the alert's follow-up
            // screen.
            final Tab currentSection = mainCanvas.currentSection();
            Tab[] sections = ModuleClient.deleteTab(serverUrl, getUserName(), getPassword(), currentSection);
            loadImages(sections);

            mainCanvas.sections = sections;
            removing.setTitle("Removed Tab");

            removing.setString("Tab removed");
            // A null listener restores the alert's default dismiss behaviour, and the 600 ms
            // timeout then returns to mainCanvas, the follow-up given to showProgressAlert.
            removing.setCommandListener(null);
            removing.setTimeout(600);
            // Moves the canvas selection on from the tab that no longer exists.
            mainCanvas.selectNextSection();
        } catch (Exception e) {
            Alert alert = new Alert("Removing Tab", "Error Occurred", null, AlertType.ERROR);
            getDisplay().setCurrent(alert, mainCanvas);
        }
    }

    /**
     * Shows an alert's progress gauge; where the host refuses the gauge, the alert goes without it.
     */
    private static void setIndicator(Alert alert) {
        try {
            alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * The alert waits forever; with no listener it gets the do-nothing listener and no commands,
     * so only code can take it down, while a given listener also gets a Cancel command. followUp
     * is the screen shown once the alert is dismissed, and the alert is returned so the caller can
     * retitle it or give it a timeout.
     */
    public static Alert showProgressAlert(String prompt, String text, CommandListener listener, Displayable followUp) {
        Alert alert = new Alert(prompt, text, PelneLioGameMidlet.getLogoImage(), AlertType.INFO);
        setIndicator(alert);
        alert.setTimeout(Alert.FOREVER);
        if (listener == null) {
            alert.setCommandListener(emptyCommandListener);
        } else {
            alert.setCommandListener(listener);
            alert.addCommand(new Command(cancelLabel, Command.ITEM, 0));
        }
        PelneLioGameMidlet.getDisplay().setCurrent(alert, followUp);
        return alert;
    }

    /**
     * No selection means nothing to remove and no alert at all.
     */
    private void removeModule(Tab currentSection, Module selectedModule) {
        if (selectedModule == null) {
            return;
        }
        try {
            // This alert keeps its default listener, so it can be dismissed while the request is
            // still running.
            Alert removing = new Alert("Removing Module", "Removing Module", null, AlertType.CONFIRMATION);
            setIndicator(removing);
            removing.setTimeout(Alert.FOREVER);
            getDisplay().setCurrent(removing, mainCanvas);

            Tab[] sections = ModuleClient.deleteModule(serverUrl, getUserName(), getPassword(), currentSection, selectedModule);
            loadImages(sections);

            mainCanvas.sections = sections;
            removing.setTitle("Removed Module");

            removing.setString("Module removed");
            // After success the 600 ms timeout closes the alert and returns to mainCanvas.
            removing.setTimeout(600);
        } catch (Exception e) {
            Alert alert = new Alert("Removing Module", "Error Occurred", null, AlertType.ERROR);
            getDisplay().setCurrent(alert, mainCanvas);
        }
    }

    /**
     * Collects a tab name with showNewTabForm and creates the tab inside the listener's onItem.
     */
    private void addTab() {
        showNewTabForm(getDisplay(), new LoadListener() {
            // null means the form was cancelled and returns to the canvas; an empty name returns
            // without changing the screen, leaving the form shown.
            public void onItem(Object obj) {
                if (obj == null) {
                    getDisplay().setCurrent(mainCanvas);
                    return;
                }
                String label = obj.toString();
                if (label.length() <= 0) {
                    return;
                }
                try {
                    Alert adding = new Alert("Adding Tab", "Adding Tab", null, AlertType.CONFIRMATION);
                    setIndicator(adding);
                    adding.setTimeout(Alert.FOREVER);
                    getDisplay().setCurrent(adding, mainCanvas);
                    Tab[] sections = ModuleClient.createTab(serverUrl, getUserName(), getPassword(), label);
                    loadImages(sections);
                    mainCanvas.sections = sections;
                    adding.setTitle("Added Tab");
                    adding.setString("Tab added");
                    adding.setTimeout(600);
                    // Selects the last tab in the array returned by createTab.
                    mainCanvas.selectLastSection();
                } catch (Exception e) {
                    Alert alert = new Alert("Adding Tab", "Error Occurred", null, AlertType.ERROR);
                    getDisplay().setCurrent(alert, mainCanvas);
                }
            }

            // showNewTabForm calls only onItem, so this method and onError stay empty.
            public void onDone() {

            }

            public void onError(Object obj, Throwable throwable) {

            }
        });
    }

    /**
     * Searches the server for modules and lists them; a chosen module's path goes to
     * listener.onItem, which for addModule creates the module in the tab. location is the label
     * picked in the add-module form, such as Name or Tag.
     */
    private void searchModules(final Display display, final String query,
                               final String location, final Tab tab, final LoadListener listener) {
        final List list = new List("Search Results", List.IMPLICIT);
        BackgroundTask t = new BackgroundTask(this, "Searching...", "Searching Modules", null, "Search Failed", "Search Failed", list) {
            public void execute() throws Exception {
                Module[] results = ModuleClient.searchModules(serverUrl, getUserName(), getPassword(), query, location, tab);
                final Command addCommand = new Command(addLabel, Command.OK, 0);
                // Making Add the select command means activating a list entry adds it directly.
                list.setSelectCommand(addCommand);
                list.setFitPolicy(Choice.TEXT_WRAP_ON);
                final Command backCommand = new Command("Back", Command.BACK, 0);
                list.addCommand(addCommand);
                list.addCommand(backCommand);
                // Filled in the same order as the list entries, so a list index is also an index
                // into this vector.
                final Vector modules = new Vector();
                list.setCommandListener(new CommandListener() {
                    public void commandAction(Command command, Displayable displayable) {
                        if (command == addCommand) {
                            int selectedIndex = list.getSelectedIndex();
                            // An empty list has no selection, and nothing to add
                            if (selectedIndex < 0) {
                                return;
                            }
                            final Module module = (Module) modules.elementAt(selectedIndex);
                            // listener.onItem makes a blocking server call, so it runs off the
                            // command thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    listener.onItem(module.path);
                                }
                            }).start();
                        } else {
                            showAddModuleForm(display, tab, listener);
                        }
                    }
                });
                for (int i = 0; i < results.length; i++) {
                    Module module = results[i];
                    // Each entry reads as the module label, a dash, then its description.
                    list.append(module.label + " - " + module.description, null);
                    modules.addElement(module);
                }
                display.setCurrent(list);
            }

            // A RequestException is reported as a failed login without detail, while other
            // failures include the exception message. Any command on the new alert, including the
            // Exit it carries, leads to the login form; the alert argument is not used, and the
            // new alert is shown over mainCanvas instead.
            public void configureErrorAlert(Alert alert, Exception e) {
                CommandListener commandListener = new CommandListener() {
                    public void commandAction(Command command, Displayable displayable) {
                        authenticate(true);
                    }
                };
                Alert errorAlert = null;
                if (e instanceof RequestException) {
                    errorAlert = buildErrorAlert("Login failed", commandListener, null);
                } else {
                    errorAlert = buildErrorAlert("Failed to load modules", commandListener, e);
                }
                PelneLioGameMidlet.getDisplay().setCurrent(errorAlert, mainCanvas);
            }
        };
        t.start();
    }

    /**
     * Collects the search text (at most 25 characters) and the search field kind, defaulting to
     * Name; Search starts searchModules, and any other command calls onItem(null) on the command
     * thread so the caller can go back.
     */
    private void showAddModuleForm(final Display display, final Tab tab, final LoadListener listener) {
        Form form = new Form("Add Module");
        final TextField field = new TextField("Search for:", "", 25, TextField.ANY);
        form.append(field);
        final ChoiceGroup group = new ChoiceGroup("Search By:", Choice.EXCLUSIVE,
                new String[]{"Name", "Description", "Tag"}, null);
        group.setSelectedIndex(0, true);
        form.append(group);
        final Command searchCommand = new Command("Search", Command.OK, 0);
        form.addCommand(searchCommand);
        form.addCommand(new Command("Cancel", Command.CANCEL, 0));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (command == searchCommand) {
                    searchModules(display, field.getString(), group.getString(group.getSelectedIndex()),
                            tab, listener);
                } else {
                    listener.onItem(null);
                }
            }
        });
        display.setCurrent(form);
    }

    /**
     * Drives the add-module flow; onItem receives the chosen module path from the search list.
     */
    private void addModule(final Tab currentSection) {
        showAddModuleForm(getDisplay(), currentSection, new LoadListener() {
            public void onItem(Object obj) {
                // null comes from Cancel on the form and an empty path from an empty value; both
                // return to the canvas.
                if (obj == null) {
                    getDisplay().setCurrent(mainCanvas);
                    return;
                }
                String module = obj.toString();
                if (module.length() <= 0) {
                    getDisplay().setCurrent(mainCanvas);
                    return;
                }
                try {
                    Alert adding = new Alert("Adding Module", "Adding Module", null, AlertType.CONFIRMATION);
                    setIndicator(adding);
                    adding.setTimeout(Alert.FOREVER);
                    getDisplay().setCurrent(adding, mainCanvas);
                    // The tab is identified to the server by its name rather than the Tab object.
                    Tab[] sections = ModuleClient.createModule(serverUrl, getUserName(), getPassword(),
                            currentSection.name, module);
                    loadImages(sections);
                    mainCanvas.sections = sections;
                    adding.setTitle("Module Added");
                    adding.setString("Module added");
                    // A shorter 200 ms timeout than the tab operations before the alert returns to
                    // the canvas.
                    adding.setTimeout(200);
                } catch (Exception e) {
                    Alert alert = new Alert("Adding Module", "Error Occurred", null, AlertType.ERROR);
                    getDisplay().setCurrent(alert, mainCanvas);
                }
            }

            public void onDone() {

            }

            public void onError(Object obj, Throwable throwable) {

            }
        });
    }

    /**
     * Fetches the tab list for the cached credentials and shows the tab menu; success also saves
     * the login so the next start can skip the form.
     */
    private void loadModules() {
        // One-element array so the anonymous listener can set a flag the task later reads.
        final boolean[] cancelled = new boolean[1];
        CommandListener commandListener = new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                // Cancelling marks the load so a late result is dropped, then shows the login
                // form.
                cancelled[0] = true;
                authenticate(true);
            }
        };
        BackgroundTask t = new BackgroundTask(this, "Loading...", "Loading Modules", null, "Loading Failed",
                mainCanvas, commandListener) {
            public void execute() throws Exception {
                Tab[] results = ModuleClient.listTabs(serverUrl, getUserName(), getPassword());
                // The request itself is not stopped by cancel, so a result that arrives afterwards
                // is discarded here.
                if (cancelled[0]) {
                    return;
                }
                try {
                    // A storage failure is printed and ignored so the tabs are still shown.
                    saveLogin(getUserName(), getPassword(), isSignedIn());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // sections is set before loadImages and showTabs so both work on the new tabs.
                mainCanvas.sections = results;
                loadImages(results);
                showTabs(mainCanvas);
            }

            public void configureErrorAlert(Alert alert, Exception e) {
                if (cancelled[0]) {
                    return;
                }
                // Points nextScreen at a fresh login form before the BackgroundTask error handling
                // runs; after a cancel no error alert is shown at all.
                nextScreen = buildLoginForm(false);
                super.configureErrorAlert(alert, e);
            }
        };
        t.start();
    }

    /**
     * Builds a permanent error alert whose text is the prefix, a space and the throwable's
     * message, e.g. prefix Failed to load modules with message timeout gives Failed to load
     * modules timeout; with no throwable the prefix stands alone.
     */
    private Alert buildErrorAlert(String prefix, CommandListener commandListener, Throwable throwable) {
        Alert alert = new Alert("Error loading", prefix +
                (throwable == null ? "" : (" " + throwable.getMessage())), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(exitCommand);
        alert.setCommandListener(commandListener);
        return alert;
    }

    /**
     * Fetches module thumbnails on a background thread and repaints the canvas as they arrive.
     */
    private void loadImages(final Tab[] tabs) {
        new Thread(new Runnable() {
            public void run() {
                ModuleClient.loadIcons(tabs, serverUrl, getUserName(), getPassword(), new LoadListener() {
                    // Counts modules reported so far; it lives in the listener, so each loadImages
                    // call starts at zero.
                    private int count = 0;

                    public void onItem(Object o) {
                        count++;
                        Module module = (Module) o;
                        // A module reported without a thumbnail gets the error image so the canvas
                        // has something to draw.
                        if (module.thumbnail == null) {
                            module.setThumbnail(getErrorImage());
                        } else if (count % 3 == 0 && count < 13) {
                            mainCanvas.repaint();
                        }
                    }

                    public void onDone() {
                        mainCanvas.repaint();
                    }

                    public void onError(Object o, Throwable throwable) {
                        Module module = (Module) o;
                        System.err.println("Error loading image for " + module.path);
                        throwable.printStackTrace();
                        module.setThumbnail(getErrorImage());
                    }
                });
            }
        }).start();
    }

    /**
     * On a load failure the field stays null, so null is returned and the next call tries again.
     */
    public static Image getLoadingImage() {
        if (loadingImage == null) {
            try {
                Image img = Image.createImage("/com/pelnelio/loading.png");
                loadingImage = ImageScaler.scale(img, imageSize, imageSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return loadingImage;
    }

    /**
     * Not cached: each call reads the resource again, and a failure gives null, which an Alert or
     * Form accepts as no image.
     */
    public static Image getLogoImage() {
        try {
            return Image.createImage("/com/pelnelio/Sinbad64.png");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Image getDefaultImage() {
        if (defaultImage == null) {
            try {
                // Scaled with Module.scaleToIcon, unlike the error image, which is used at its
                // stored size.
                defaultImage = Module.scaleToIcon(Image.createImage("/com/pelnelio/default.png"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return defaultImage;
    }

    public static Image getErrorImage() {
        if (errorImage == null) {
            try {
                errorImage = Image.createImage("/com/pelnelio/error.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return errorImage;
    }

    /**
     * Asks for a tab name of at most 15 characters; OK passes the text, possibly empty, to onItem
     * on a new thread, and Cancel passes null on the command thread.
     */
    private void showNewTabForm(final Display display, final LoadListener listener) {
        Form form = new Form("New Tab");
        final TextField field = new TextField("Name:", "", 15, TextField.ANY);
        form.append(field);
        final Command okCommand = new Command("OK", Command.OK, 0);
        form.addCommand(okCommand);
        form.addCommand(new Command("Cancel", Command.CANCEL, 0));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if (command == okCommand) {
                    new Thread(new Runnable() {
                        public void run() {
                            listener.onItem(field.getString());
                        }
                    }).start();
                } else {
                    listener.onItem(null);
                }
            }
        });
        display.setCurrent(form);
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean b) {

    }

    /**
     * Record 1 is read only when the store holds exactly three records; otherwise, or on any store
     * error, the field stays null and the next call tries again.
     */
    public final String getUserName() {
        if (userName == null) {
            try {
                if (openLoginStore(true).getNumRecords() == 3) {
                    // openLoginStore caches the store, so both calls here use the same open store.
                    userName = readRecordString(1, openLoginStore(true));
                }
            } catch (RecordStoreException e) {

            } catch (NullPointerException e) {

            }
        }
        return userName;
    }

    /**
     * Same lookup as getUserName but for record 2, and any Throwable is swallowed.
     */
    public final String getPassword() {
        if (password == null) {
            try {
                if (openLoginStore(true).getNumRecords() == 3) {
                    password = readRecordString(2, openLoginStore(true));
                }
            } catch (Throwable e) {

            }
        }
        return password;
    }

    /**
     * The login form's command listener, which hands its midlet to the tasks it starts.
     */
    public static abstract class GoListener implements CommandListener {
        /**
         * The midlet passed to tasks started from the login form.
         */
        public final PelneLioGameMidlet owner;

        public GoListener(PelneLioGameMidlet owner) {
            this.owner = owner;
        }

        public static PelneLioGameMidlet getMidlet(GoListener listener) {
            return listener.owner;
        }
    }

    /**
     * These static helpers expose private state and loadModules to code that holds a midlet
     * reference.
     */
    public static boolean isSignedInOf(PelneLioGameMidlet midlet) {
        return midlet.isSignedIn();
    }

    /**
     * Sets only the cached field; the login store is written later by saveLogin.
     */
    public static void setUserNameOf(PelneLioGameMidlet midlet, String userName) {
        midlet.userName = userName;
    }

    public static void setPasswordOf(PelneLioGameMidlet midlet, String password) {
        midlet.password = password;
    }

    public static void setSignedInOf(PelneLioGameMidlet midlet, boolean signedIn) {
        midlet.setSignedIn(signedIn);
    }

    public static void loadModulesOf(PelneLioGameMidlet midlet) {
        midlet.loadModules();
    }

    /**
     * Record 3 counts as signed in only when it reads exactly true; a missing store, another
     * record count or any error gives false, and the result is cached until setSignedIn changes
     * it.
     */
    private boolean isSignedIn() {
        if (signedIn == null) {
            try {
                if (openLoginStore(true).getNumRecords() == 3) {
                    signedIn = new Boolean(readRecordString(3, openLoginStore(true)).equals("true"));
                }
            } catch (Throwable e) {

            }
        }
        if (signedIn == null) {
            signedIn = new Boolean(false);
        }
        return signedIn.booleanValue();
    }

    /**
     * Opens the canvas's selected module, which must not be null. Arguments choose the source:
     * items with cursor restore a saved list, searchString or category query the module, and all
     * null loads the module's own content.
     */
    private void showModule(final SearchResultsCanvas canvas, final String searchString, final String category, Object[] items, int cursor) {
        clearCommands(canvas);
        canvas.addCommand(aboutTabCommand);
        final Module currentModule = canvas.getSelectedModule();
        // A search-list module with nothing to query or restore shows the search form instead; the
        // canvas keeps only aboutTabCommand meanwhile.
        if (currentModule.type == Module.TYPE_SEARCHLIST) {
            if (searchString != null || category != null || items != null) {
                canvas.addCommand(searchCommand);
            } else {
                showSearchForm(getDisplay(), currentModule);
                return;
            }
        }
        final Command navCommand;
        // Opening a suggestion from a result list, e.g. after Select on a list module, saves that
        // list and cursor so Back restores it; a search from showSearchForm switches to scroll
        // mode first, so its Back goes to the tab menu.
        if (canvas.mode == SearchResultsCanvas.MODE_RESULTS && (searchString != null || category != null)) {
            savedItems = new Object[canvas.results.size()];
            canvas.results.copyInto(savedItems);
            savedIndex = canvas.cursor;
            canvas.addCommand(backFromListCommand);
            navCommand = backFromListCommand;
        } else {
            // Restoring also lands here because its search string and category are null; the
            // snapshot is cleared while its contents come in as items.
            savedItems = null;
            savedIndex = -1;
            canvas.addCommand(backCommand);
            navCommand = backCommand;
        }
        canvas.setMode(SearchResultsCanvas.MODE_RESULTS);
        canvas.setTitle(currentModule.label);
        if (items != null) {
            // Restored items are list entries, so the item Select command is added before the
            // results.
            setModuleState("list", canvas);
            Vector vector = new Vector(items.length);
            for (int i = 0; i < items.length; i++) {
                Object item = items[i];
                vector.addElement(item);
            }
            canvas.addResults(vector);
            canvas.setCursor(cursor);
        } else {
            // A module of any other type with no query gets no content from here, only the
            // commands and title.
            if (searchString != null || category != null ||
                    currentModule.type == Module.TYPE_PAGE || currentModule.type == Module.TYPE_LIST) {
                // Holds the request created inside the task so the cancel listener can reach it;
                // cancelling before the request exists does nothing.
                final HttpRequest[] requests = new HttpRequest[1];
                CommandListener commandListener = new CommandListener() {
                    public void commandAction(Command command, Displayable displayable) {
                        if (requests[0] != null) {
                            requests[0].cancel();
                            if (navCommand != null) {
                                // After cancelling, the navigation command is replayed through the
                                // main listener, which leaves the module the same way Back would.
                                mainCommandListener.commandAction(navCommand, mainCanvas);
                            }
                        }
                    }
                };
                BackgroundTask t = new BackgroundTask(this, currentModule.label, "Loading..", null,
                        "Loading failed", mainCanvas, commandListener) {
                    // A zero timeout for this task's alerts, unlike the other tasks, which keep
                    // their BackgroundTask defaults.
                    public int getTimeout() {
                        return 0;
                    }

                    public void execute() throws Exception {
                        canvas.setLoading(true);
                        SearchResultsHandler callback = new SearchResultsHandler(canvas) {
                            public void startPage(String s) {
                                // Pages that arrive after a cancel no longer change commands or
                                // mode.
                                if (requests[0].isCancelled()) {
                                    return;
                                }
                                setModuleState(s, canvas);
                            }
                        };
                        requests[0] = ModuleClient.openUrl(currentModule, searchString, category, getUserName(), getPassword(), callback);
                        requests[0].checkError();
                    }

                    // After the usual error alert, the canvas stops its loading state and shows a
                    // single Error occurred line in scroll mode.
                    public void configureErrorAlert(Alert alert, Exception e) {
                        super.configureErrorAlert(alert, e);
                        Vector errors = new Vector();
                        errors.addElement(new SingleLineText("Error occurred"));
                        mainCanvas.setLoading(false);
                        mainCanvas.setMode(SearchResultsCanvas.MODE_SCROLL);
                        mainCanvas.addResults(errors);
                    }
                };
                t.start();
            }
        }
    }

    /**
     * A page kind of list makes entries selectable by adding selectItemCommand; any other kind
     * switches the canvas to scroll mode.
     */
    private void setModuleState(String s, SearchResultsCanvas canvas) {
        if (s.equals("list")) {
            canvas.addCommand(selectItemCommand);
        } else {
            canvas.setMode(SearchResultsCanvas.MODE_SCROLL);
        }
    }

    /**
     * Puts the canvas into menu mode with the tab and module management commands.
     */
    private void showTabs(SearchResultsCanvas canvas) {
        canvas.setTitle("Sinbad Search");
        clearCommands(canvas);
        canvas.setMode(SearchResultsCanvas.MODE_MENU);
        canvas.addCommand(exitCommand);
        canvas.addCommand(addTabCommand);
        canvas.addCommand(removeTabCommand);
        canvas.addCommand(addModuleCommand);
        canvas.addCommand(removeModuleCommand);
        canvas.addCommand(aboutCommand);
        // A stored signed-in flag adds createUserCommand, otherwise signOutCommand; both handlers
        // lead to the login form.
        if (isSignedIn()) {
            canvas.addCommand(createUserCommand);
        } else {
            canvas.addCommand(signOutCommand);
        }
        canvas.addCommand(selectCommand);
    }

    /**
     * Removes every command the main listener handles so each mode starts from an empty set;
     * removing one that is not present has no effect.
     */
    private void clearCommands(SearchResultsCanvas canvas) {
        canvas.removeCommand(backCommand);
        canvas.removeCommand(selectItemCommand);
        canvas.removeCommand(exitCommand);
        canvas.removeCommand(addTabCommand);
        canvas.removeCommand(removeTabCommand);
        canvas.removeCommand(selectCommand);
        canvas.removeCommand(backFromListCommand);
        canvas.removeCommand(searchCommand);
        canvas.removeCommand(signOutCommand);
        canvas.removeCommand(addModuleCommand);
        canvas.removeCommand(removeModuleCommand);
        canvas.removeCommand(createUserCommand);
        canvas.removeCommand(aboutCommand);
        canvas.removeCommand(aboutTabCommand);
    }

    /**
     * Any command first returns to the canvas; Search sets scroll mode before showModule so no
     * result list is saved, and Cancel shows the tab menu.
     */
    private void showSearchForm(final Display display, Module module) {
        Form form = new Form(module.label + " - Search");
        final TextField field = new TextField("Search:", "", 100, TextField.ANY);
        form.append(field);
        final Command searchCommand = new Command("Search", Command.OK, 0);
        form.addCommand(searchCommand);
        form.addCommand(new Command("Cancel", Command.CANCEL, 0));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                display.setCurrent(mainCanvas);
                if (command == searchCommand) {
                    mainCanvas.setMode(SearchResultsCanvas.MODE_SCROLL);
                    showModule(mainCanvas, field.getString(), null, null, -1);
                } else {
                    showTabs(mainCanvas);
                }
            }
        });
        display.setCurrent(form);
    }

    /**
     * Forces the login form and opens it in the create-account state.
     */
    private void reauthenticate() {
        checkCredentials(true, true);
    }

    /**
     * Without force, stored credentials skip the form and load tabs directly.
     */
    private void authenticate(boolean force) {
        checkCredentials(force, false);
    }

    /**
     * Builds a form with a login state and a create-account state; the listener switches between
     * them, and the starting state is set by sending createAccountCommand or backCommand to the
     * listener itself.
     */
    private Form buildLoginForm(final boolean createAccount) {
        final Form form = new Form("Login");
        String tempPassword = "";
        String tempUserName = "";
        // The fields are prefilled with stored credentials only when the stored flag says not
        // signed in.
        if (!isSignedIn()) {
            tempUserName = getUserName();
            tempPassword = getPassword();
        }
        final TextField userField = new TextField("User: ", tempUserName, 50, TextField.ANY);
        final TextField passwordField = new TextField("Password: ", tempPassword, 50, TextField.PASSWORD);
        final TextField confirmField = new TextField("Confirm Password: ", tempPassword, 50, TextField.PASSWORD);
        final TextField emailField = new TextField("Email: ", "", 50, TextField.EMAILADDR);
        final Command loginCommand = new Command("Login", Command.OK, 0);
        final Command createCommand = new Command("Create", Command.OK, 0);
        // These local exitCommand and backCommand hide the fields of the same names, so the
        // listener compares against the form's own commands, while aboutCommand is the shared
        // field.
        final Command exitCommand = new Command("Exit", Command.EXIT, 0);
        final Command backCommand = new Command("Back", Command.BACK, 0);
        final Command tryCommand = new Command("Try!", Command.ITEM, 1);
        final Command createAccountCommand = new Command("Create Account", Command.ITEM, 2);
        GoListener commandListener = new GoListener(this) {
            private void showCreateAccountState() {
                // Rebuilding from deleteAll keeps the items in a fixed order whichever state came
                // before.
                form.deleteAll();
                form.append("Creating account!");
                form.append(userField);
                form.append(passwordField);
                form.append(confirmField);
                form.append(emailField);
                form.removeCommand(loginCommand);
                form.removeCommand(tryCommand);
                form.removeCommand(createAccountCommand);
                form.removeCommand(exitCommand);
                form.removeCommand(aboutCommand);
                form.addCommand(createCommand);
                form.addCommand(backCommand);
                form.addCommand(aboutCommand);
            }

            private void showLoginState() {
                form.deleteAll();
                form.append(userField);
                form.append(passwordField);
                form.removeCommand(aboutCommand);
                form.removeCommand(backCommand);
                form.removeCommand(createCommand);
                form.addCommand(loginCommand);
                form.addCommand(tryCommand);
                form.addCommand(createAccountCommand);
                form.addCommand(exitCommand);
                form.addCommand(aboutCommand);
            }


            public void commandAction(Command command, Displayable displayable) {
                if (command == aboutCommand) {
                    showAboutScreen();
                } else if (command == createAccountCommand) {
                    showCreateAccountState();
                } else if (command == backCommand) {
                    showLoginState();
                } else if (command == createCommand) {
                    // Checks run in order: user name, password, then confirmation; the first
                    // failure shows a warning over the form and stops.
                    if (userField.getString().length() == 0) {
                        Alert alert = new Alert("No user name supplied", "A user name is required", null, AlertType.WARNING);
                        getDisplay().setCurrent(alert, displayable);
                        return;
                    }
                    if (passwordField.getString().length() == 0) {
                        Alert alert = new Alert("No password supplied", "A password is required", null, AlertType.WARNING);
                        getDisplay().setCurrent(alert, displayable);
                        return;
                    }
                    if (!passwordField.getString().equals(confirmField.getString())) {
                        Alert alert = new Alert("Passwords do not match", "Password confirmation does not match", null, AlertType.WARNING);
                        getDisplay().setCurrent(alert, displayable);
                        return;
                    }
                    final boolean[] cancelled = new boolean[1];
                    // With the signed-in flag set, the existing account is updated using the
                    // current credentials; otherwise a new account is requested.
                    final HttpRequest accountRequest = (isSignedIn() ? ModuleClient.updateAccountRequest(serverUrl, userField.getString(), passwordField.getString(), emailField.getString(), getUserName(), getPassword()) :
                            ModuleClient.createAccountRequest(serverUrl, userField.getString(), passwordField.getString(), emailField.getString()));
                    CommandListener listener = new CommandListener() {
                        public void commandAction(Command command, Displayable displayable) {
                            // Cancel marks the action, cancels the request and returns to the
                            // form.
                            cancelled[0] = true;
                            accountRequest.cancel();
                            getDisplay().setCurrent(form);
                        }
                    };
                    SearchAction t = new SearchAction(this, PelneLioGameMidlet.this, "Creating", "New Account", "User created!",
                            "Failed to create user", "Failed to create user", form, listener,
                            accountRequest, cancelled, userField, passwordField);
                    t.start();
                } else if (command == tryCommand) {
                    final boolean[] cancelled = new boolean[1];
                    // Try! requests a new account from the server with no user input and hands it
                    // to SignInTask with the form fields.
                    final HttpRequest request = ModuleClient.getAccountRequest(serverUrl);
                    CommandListener listener = new CommandListener() {
                        public void commandAction(Command command, Displayable displayable) {
                            cancelled[0] = true;
                            request.cancel();
                            getDisplay().setCurrent(form);
                        }
                    };
                    SignInTask t = new SignInTask(this, PelneLioGameMidlet.this,
                            "Creating", "Creating Account", "Created!", "Failed to create user",
                            "Failed to create user", form, listener, request, cancelled, form, userField, passwordField);
                    t.start();
                } else if (command == loginCommand) {
                    // An empty user name does nothing; an empty password is allowed.
                    if (userField.getString().length() == 0) {
                        return;
                    }
                    // The stored login is deleted first, so it is only written again by saveLogin
                    // once loadModules succeeds with the new credentials.
                    clearLogin();
                    userName = userField.getString();
                    password = passwordField.getString();
                    setSignedIn(false);
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            loadModules();
                        }
                    });
                    t.start();
                } else {
                    destroyApp(true);
                    notifyDestroyed();
                }
            }
        };
        form.setCommandListener(commandListener);
        if (createAccount) {
            commandListener.commandAction(createAccountCommand, form);
        } else {
            commandListener.commandAction(backCommand, form);
        }
        return form;
    }

    /**
     * Missing user name or password forces the form whatever the caller asked.
     */
    private void checkCredentials(boolean forceLogin, boolean createAccount) {
        if (getUserName() == null || getPassword() == null) {
            forceLogin = true;
        }
        if (forceLogin) {
            getDisplay().setCurrent(buildLoginForm(createAccount));
        } else {
            loadModules();
        }
    }

    /**
     * Opens the store once and caches it; createIfNecessary matters only on that first open, and
     * clearLogin resets the cache.
     */
    private RecordStore openLoginStore(boolean createIfNecessary) throws RecordStoreException {
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("sinbadsearchlogin", createIfNecessary);
        }
        return recordStore;
    }

    private static String readRecordString(int i, RecordStore store) throws RecordStoreException, RecordStoreNotOpenException, InvalidRecordIDException {
        // Bytes are decoded with the platform default encoding, matching writeRecordString; an
        // empty record gives an empty string.
        byte[] bytes = new byte[store.getRecordSize(i)];
        store.getRecord(i, bytes, 0);
        return new String(bytes);
    }

    private void setSignedIn(boolean val) {
        this.signedIn = new Boolean(val);
    }

    /**
     * The store is closed and the cache dropped before deleting it, as an open record store cannot
     * be deleted; any failure is ignored.
     */
    public final void clearLogin() {
        try {
            openLoginStore(true).closeRecordStore();
            recordStore = null;
            RecordStore.deleteRecordStore("sinbadsearchlogin");
        } catch (Throwable e) {
        }
    }

    public final void saveLogin(String userName, String password, boolean signedIn) throws RecordStoreException {
        // records: 1 = user name, 2 = password, 3 = signed-in flag
        RecordStore store = openLoginStore(true);
        // A store without exactly three records is deleted and refilled with three empty records;
        // a fresh store numbers its records from 1, so ids 1 to 3 exist before the writes.
        while (store.getNumRecords() != 3) {
            clearLogin();
            store = openLoginStore(true);
            while (store.getNumRecords() < 3) {
                store.addRecord(new byte[]{}, 0, 0);
            }
        }
        writeRecordString(1, userName, store);
        writeRecordString(2, password, store);
        writeRecordString(3, new Boolean(signedIn).toString(), store);
    }

    private static void writeRecordString(int index, String string, RecordStore store) throws RecordStoreException, RecordStoreNotOpenException, InvalidRecordIDException {
        // The record is replaced in full, so a shorter value leaves no old bytes behind.
        store.setRecord(index, string.getBytes(), 0, string.getBytes().length);
    }

    public final Image loadImage(Module module, String link, int width, int height) throws IOException {
        // The image host comes from the module, with the cached credentials added to the request.
        return ModuleClient.fetchResizedImage(module.getHostAndPort(), getUserName(), getPassword(), link, width, height);
    }

    private void showAboutScreen() {
        // Captured before the about form appears so Back returns to whichever screen opened it,
        // the login form or the canvas.
        final Displayable current = getDisplay().getCurrent();
        Form aboutForm = new Form("About");
        aboutForm.append(PelneLioGameMidlet.getLogoImage());
        aboutForm.append("\nSinbad Search\n");
        aboutForm.append("Version: " + getAppProperty("MIDlet-Version") + "\n\n");
        aboutForm.append("Sinbad is a searching application designed for mobile devices to simplify information retrieval. " +
                "Sinbad provides a consistent and simplified user interface for all web services and makes finding specific information " +
                "much faster and easier.");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(new CommandListener() {
            // Any command, here only Back, returns to the remembered screen.
            public void commandAction(Command command, Displayable displayable) {
                getDisplay().setCurrent(current);
            }
        });
        getDisplay().setCurrent(aboutForm);
    }

    /**
     * Shows the selected module's thumbnail, label and about text; it needs a non-null module, and
     * Back returns to mainCanvas.
     */
    private void showModuleInfo(Module selectedModule) {
        Form aboutForm = new Form("About");
        aboutForm.append(selectedModule.thumbnail);
        aboutForm.append("\n" + selectedModule.label + "\n");
        aboutForm.append(selectedModule.getAboutText() + "\n");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                getDisplay().setCurrent(mainCanvas);
            }
        });
        getDisplay().setCurrent(aboutForm);
    }

}

/*
 * Collects Tab and Module objects from element events while a tabs document is parsed. A tab start
 * element creates the current Tab and a fresh module vector. Each module start element builds a
 * Module from its attributes, and its end element appends that Module to the vector. The tab end
 * element adds the tab to tabs and gives it the collected modules as an array. startDocument must
 * run first, since it creates tabs.
 */
package unnamed;

import java.util.Vector;

public final class TabParser extends Session {

    public Vector modules;

    public Vector tabs;

    private Tab currentTab;

    private Module currentModule;

    public final void startDocument() throws ProtocolException {
        super.startDocument();

        tabs = new Vector();
    }

    public final void endDocument() throws ProtocolException {
        super.endDocument();

        currentTab = null;
        currentModule = null;
    }
    
    /**
     * The vector is also created here, so module elements seen before any tab still have a vector
     * to join.
     */
    public TabParser() {
        modules = new Vector();
    }

    public final void startElement(String uri, String localName,
                          String qName, StringTable attributes)
                          throws ProtocolException {
        super.startElement(uri, localName, qName, attributes);

        if (qName.equals("tab")) {
            currentTab = new Tab(attributes.lookupByKey("name"),
                                 attributes.lookupByKey("displayname"));

            // Each tab gets a fresh vector, so the array built from the previous tab's vector is
            // unaffected.
            modules = new Vector();

            System.out.println("Tab created: " + currentTab.name);
        }
        else if(qName.equals("module")) {
            String name = attributes.lookupByKey("name");
            String displayType = attributes.lookupByKey("displaytype");
            String server = attributes.lookupByKey("server");
            String port = attributes.lookupByKey("port");
            String description = attributes.lookupByKey("description");
            String displayName = attributes.lookupByKey("displayname");
            String about = attributes.lookupByKey("about");

            currentModule = new Module(name, displayType, server, port,
                                             displayName, description, about);

            System.out.println("Module created: " + name);
        }
    }

    public final void endElement(String uri, String localName,
                        String qName) throws ProtocolException {

        try {
            super.endElement(uri, localName, qName);

            if (qName.equals("tab")) {
                tabs.addElement(currentTab);

                // The modules are copied into an array because Tab holds a Module array, not a
                // Vector.
                Module[] tabModules = new Module[modules.size()];
                for (int i = 0; i < tabModules.length; i++) {
                    tabModules[i] = (Module)modules.elementAt(i);
                }

                currentTab.setModules(tabModules);
            }
            else if(qName.equals("module")) {
                modules.addElement(currentModule);
            }
        }
        catch (NullPointerException e) {
            // A null reference in this handling, such as tabs when startDocument never ran, is
            // swallowed after the element's local name is printed.
            System.out.println(localName);
        }
    }
}

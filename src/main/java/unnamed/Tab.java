/*
 * Holds a tab's names, its modules and a selected index that wraps around at both ends.
 */
package unnamed;

public final class Tab {

    public String name;

    public String displayName;

    public Module[] modules;

    private int selectedIndex;

    public Tab(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Null becomes an empty array, so the later length checks need no null test.
     */
    public final void setModules(Module[] modules) {
        if (modules == null) {
            this.modules = new Module[0];
        }
        else {
            this.modules = modules;
        }
    }

    public final void selectPrevious() {
        if (modules == null) {
            return;
        }

        // Example: with three modules, stepping back from index 0 wraps to 2, and selectNext from
        // 2 wraps to 0.
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        else if (modules.length > 0) {
            selectedIndex = modules.length - 1;
        }
    }

    public final void selectNext() {
        if (modules == null) {
            return;
        }

        if (selectedIndex < modules.length - 1) {
            selectedIndex++;
        }
        else if (modules.length > 0) {
            selectedIndex = 0;
        }
    }

    public final int getSelectedIndex() {
        // -1 means there is no module to select.
        if (modules == null || modules.length == 0) {
            return -1;
        }
        else {
            return selectedIndex;
        }
    }

    public final Module getSelectedModule() {
        // An empty array yields null; otherwise the module at the selected index is returned.
        if (modules.length == 0) {
            return null;
        }
        else {
            return modules[getSelectedIndex()];
        }
    }
}

package com.pelnelio.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.Portal;
import unnamed.SearchResultsCanvas;

public class TabsIT {

    @Test
    public void addATabThenRemoveItButNeverTheLastOne() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Phone.command(canvas, "Add Tab");
        Form form = Phone.form("New Tab");
        ((TextField) form.get(0)).setString("Work & Play");
        Phone.command(form, "OK");
        assertEquals("Home, Work & Play", Phone.names(canvas.sections));
        assertSame(canvas.sections[1], canvas.currentSection());

        Phone.command(canvas, "Remove Tab");
        Phone.command(Phone.alert("Remove tab and all modules?"), "OK");
        assertEquals("Home", Phone.names(canvas.sections));

        Phone.command(canvas, "Remove Tab");
        Phone.command(Phone.alert("Remove tab and all modules?"), "OK");
        Phone.alert("Error Occurred");
        assertEquals("Home", Phone.names(canvas.sections));
    }

    @Test
    public void searchTheCatalogueThenAddAndRemoveAModule() throws Exception {
        SearchResultsCanvas canvas = Phone.login(Portal.account(), "secret");
        Phone.command(canvas, "Add Module");
        Form form = Phone.form("Add Module");
        ((TextField) form.get(0)).setString("FORECAST");
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        Phone.command(form, "Search");
        List results = Phone.await(() -> Phone.current() instanceof List && ((List) Phone.current()).size() > 0
                ? (List) Phone.current() : null);
        assertEquals(1, results.size());
        assertEquals("Weather - Forecast for the coming days", results.getString(0));
        results.setSelectedIndex(0, true);
        Phone.command(results, "Add");
        assertEquals("news recipes dictionary weather", Phone.paths(canvas.currentSection()));

        Phone.select(canvas, "weather");
        Phone.command(canvas, "Remove Module");
        assertEquals("news recipes dictionary", Phone.paths(canvas.currentSection()));
    }
}

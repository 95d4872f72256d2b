/*
 * Drives DesktopModel after a plain home start. Two pages are appended, the second is made home,
 * and one item goes on each. Deleting the first page removes its item and moves both the later
 * page and the home page down to its position. The test then appends until the model refuses and
 * checks that the page count stayed put.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeTestSupport;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.ItemLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesktopModelTest {

    @After
    public void forgetStorage() {
        HomeTestSupport.forgetStorage();
    }

    @Test
    public void pagesAreAddedChosenAsHomeAndDeletedWithTheirItems() {
        HomeApplication app = HomeTestSupport.startHome();
        DesktopModel desktop = app.getDesktopModel();
        int pages = desktop.getPageCount();
        int first = desktop.appendPage();
        int second = desktop.appendPage();
        assertEquals(pages + 2, desktop.getPageCount());
        desktop.setHomePagePosition(second);

        ActivityItem onFirst = new ActivityItem(app.getPackageName(), "com.example.Mail");
        onFirst.setLocation(new ItemLocation(first, 0, 0, 1, 1));
        ActivityItem onSecond = new ActivityItem(app.getPackageName(), "com.example.Maps");
        onSecond.setLocation(new ItemLocation(second, 0, 0, 1, 1));
        assertTrue(desktop.addItem(onFirst));
        assertTrue(desktop.addItem(onSecond));

        // Deleting an inner page takes its items and shifts the later pages, home page with them.
        desktop.deletePage(first);
        assertEquals(pages + 1, desktop.getPageCount());
        assertFalse(desktop.getItems().contains(onFirst));
        // For example, with first at 5 and second at 6, deleting 5 moves the Maps item and the
        // home page to 5.
        assertEquals(first, onSecond.mLocation.page);
        assertEquals(first, desktop.getHomePagePosition());

        // The desktop stops growing at its largest number of pages.
        int last = desktop.getPageCount();
        // appendPage answers Integer.MAX_VALUE when no page can be added. last keeps the count
        // after each accepted append, so a refused call must leave the count unchanged.
        while (desktop.appendPage() != Integer.MAX_VALUE) {
            last = desktop.getPageCount();
        }
        assertEquals(last, desktop.getPageCount());
        assertFalse(desktop.canAppendNewPage());
    }
}

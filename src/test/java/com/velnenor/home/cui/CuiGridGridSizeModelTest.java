/*
 * Loads the grid-size menu model in a started app and checks its item labels. It checks that
 * highlight index 1 maps to a five-row grid size, and that the adapter's observers hear of a
 * change exactly once. The observer is registered before load so that this change is counted.
 */
package com.velnenor.home.cui;

import static org.junit.Assert.assertEquals;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeApplicationTest;
import com.velnenor.home.settings.GridSizeSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CuiGridGridSizeModelTest {

    @Test
    public void gridSizeMenuListsTheOfferedSizesAndTellsItsViewWhenLoaded() throws Exception {
        HomeApplication app = HomeApplicationTest.startedApp();
        CuiGridGridSizeModel model = new CuiGridGridSizeModel(app, app.mPackageHandler);
        CuiGridAdapter adapter = new CuiGridAdapter(new Scene(), model, null);
        // A one-element array counts onChanged calls from inside the anonymous observer.
        final int[] changed = {0};
        adapter.mObservable.registerObserver(new CuiGridViewObserver() {
            @Override
            public void onChanged() {
                changed[0]++;
            }

            @Override
            public void onViewChanged(int index) {
            }

            @Override
            public void onItemsAppended(List<? extends CuiGridItem> items) {
            }
        });

        model.load();
        HomeApplicationTest.idleUntil(model::isLoaded);

        List<String> labels = new ArrayList<>();
        for (CuiGridItem item : model.getGridItems()) {
            labels.add(item.mResource.getLabel());
        }
        assertEquals("[4x4, 4x5, 5x5, 5x6]", labels.toString());
        // The highlight id for index 1 is turned back into a grid-size setting to read its row
        // count.
        assertEquals(5, GridSizeSetting.fromIndex(model.getHighlightId(1)).mNumberOfRows);
        // One change for the whole load, not one per item.
        assertEquals(1, changed[0]);
    }
}

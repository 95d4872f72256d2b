package com.sonyericsson.home.layer.cui;

import com.sonyericsson.grid.Grid;
import com.sonyericsson.util.PagedList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;

/**
 * Holds the paged model and grid behind the picker. setModel marks this Observable as changed but
 * does not notify, so observers only hear of it once notifyObservers is called.
 */
public class PickerModelManager<T> extends Observable {
    private PagedList<T> mModel;
    private Grid mGrid;

    public void setModel(PagedList<T> model) {
        mModel = model;
        // This marks the change without notifying; a later notifyObservers call delivers it.
        setChanged();
    }

    public PagedList<T> getModel() {
        return mModel;
    }

    public Grid getGrid() {
        return mGrid;
    }

    public void setGrid(Grid grid) {
        mGrid = grid;
    }

    public int getNumberOfPanes() {
        return mModel.getNumberOfPages();
    }

    public int getNumberOfItems() {
        return mModel.size();
    }

    public T getInfo(int position) {
        PagedList.Location location = new PagedList.Location();
        mModel.mapLocation(position, location);
        return mModel.get(location.pageIndex, location.pageLocation);
    }

    /**
     * Will write the pane and location (in this order)
     * @param accessibilityModelPosition Position in the whole model.
     * @param outPanePosition Receives the pane index and the location within the pane.
     */
    public void getItemPaneLocation(int accessibilityModelPosition, int[] outPanePosition) {
        PagedList.Location location = new PagedList.Location();
        mModel.mapLocation(accessibilityModelPosition, location);
        // outPanePosition must have at least two elements: the pane index goes in 0 and the
        // location in 1.
        outPanePosition[0] = location.pageIndex;
        outPanePosition[1] = location.pageLocation;
    }

    public Collection<T> getAllInfos() {
        // The result is a new list, so later changes to the model do not alter it.
        ArrayList<T> result = new ArrayList<T>(mModel.size());
        for (T info : mModel) {
            result.add(info);
        }
        return result;
    }

    /**
     * Updates the grid and places the old model data in this new grid.
     * @param grid New grid.
     */
    public void updateGrid(Grid grid) {
        Collection<T> oldData = getAllInfos();
        // Page size is rows times columns, so a 4 x 5 grid gives 20 items per pane. Re-adding in
        // iteration order keeps the item order and splits it into panes again.
        PagedList<T> model = new PagedList<T>(grid.getNumRows() * grid.getNumCols());
        for (T oldInfo : oldData) {
            model.addLast(oldInfo);
        }
        setModel(model);
        // setGrid does not call setChanged; the change mark comes only from setModel above.
        setGrid(grid);
    }
}

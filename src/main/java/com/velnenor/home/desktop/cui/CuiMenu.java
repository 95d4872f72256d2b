/*
 * Pairs a CUI grid view with its grid model; mFocusedItem is a public mutable field that this
 * class itself never sets.
 */
package com.velnenor.home.desktop.cui;

import com.velnenor.flix.components.Component;
import com.velnenor.home.cui.CuiGridModel;
import com.velnenor.home.cui.CuiGridView;

/**
 * Class to contain cui grid
 */
public final class CuiMenu {
    public final CuiGridView view;
    public final CuiGridModel model;

    public Component mFocusedItem;

    public CuiMenu(CuiGridView view, CuiGridModel model) {
        this.view = view;
        this.model = model;
    }
}

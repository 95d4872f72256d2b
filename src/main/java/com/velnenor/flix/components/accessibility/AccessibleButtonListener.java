package com.velnenor.flix.components.accessibility;

import com.velnenor.flix.components.ButtonListener;

/**
 * An event listener interface for extended functionality/accessibility.
 */
public interface AccessibleButtonListener extends ButtonListener {
}

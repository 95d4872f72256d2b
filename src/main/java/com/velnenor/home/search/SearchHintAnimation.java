/*
 * Forwards each frame's current animation value to the hint layer's updateAnimationProgress, which
 * decides what that value means for the current phase.
 */
package com.velnenor.home.search;

import com.velnenor.flix.util.Animation;

public class SearchHintAnimation extends Animation {

    private final SearchHintLayer mSwipeHintLayer;

    public SearchHintAnimation(SearchHintLayer searchHintLayer) {
        mSwipeHintLayer = searchHintLayer;
    }

    @Override
    public void onUpdate(float currentValue, float deltaTime) {
        mSwipeHintLayer.updateAnimationProgress(currentValue);
    }

}

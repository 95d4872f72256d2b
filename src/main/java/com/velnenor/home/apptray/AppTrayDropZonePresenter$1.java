package com.velnenor.home.apptray;

import com.velnenor.flix.util.Animation;

final class AppTrayDropZonePresenter$1 implements Animation.Listener {
    final AppTrayDropZonePresenter mPresenter;
    
    AppTrayDropZonePresenter$1(AppTrayDropZonePresenter presenter) {
        super();
        mPresenter = presenter;
    }
    
    /**
     * The target stays latched off while the view slides in. It is re-armed only when the
     * animation finishes.
     */
    public void onStart() {
        mPresenter.mDropTarget.mEnableDropZone = false;
        mPresenter.mDropZone.setVisible(true);
    }
    
    public void onFinish(Animation animation) {
        mPresenter.mDropTarget.mEnableDropZone = true;
    }
}

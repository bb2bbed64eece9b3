// Stand-in for Baidu's panorama SDK (com.baidu.pano.platform.view.ErrorClickListener): a tap on the
// helper overlay's error closes it.
package com.baidu.pano.platform.view;

import android.view.View;

class ErrorClickListener implements View.OnClickListener {
    final HelperView helper;

    ErrorClickListener(HelperView helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(View view) {
        helper.setErrorVisible(false);
    }
}

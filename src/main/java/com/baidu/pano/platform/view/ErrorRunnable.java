/*
 * Posted by HelperView.setErrorVisible. Showing the error view also posts a banner hide, which
 * runs after this change.
 */
package com.baidu.pano.platform.view;

import android.view.View;

class ErrorRunnable
  implements Runnable
{
  final HelperView helper;
  final boolean visible;

  @Override
  public void run()
  {
    this.helper.errorView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    if (this.visible)
      this.helper.setBannerVisible(false);
  }

  ErrorRunnable(HelperView helper, boolean visible)
  {
    this.helper = helper;
    this.visible = visible;
  }
}

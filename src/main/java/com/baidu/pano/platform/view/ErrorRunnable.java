package com.baidu.pano.platform.view;

/**
 * Showing the error view also hides the banner so it doesn't cover it.
 */
class ErrorRunnable
  implements Runnable
{
  final HelperView helper;
  final boolean visible;

  @Override
  public void run()
  {
    // 0 is VISIBLE and 8 is GONE.
    this.helper.errorView.setVisibility(this.visible ? 0 : 8);
    if (this.visible)
      this.helper.setBannerVisible(false);
  }

  ErrorRunnable(HelperView helper, boolean visible)
  {
    this.helper = helper;
    this.visible = visible;
  }
}

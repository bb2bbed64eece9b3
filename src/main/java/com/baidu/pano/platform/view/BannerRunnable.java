package com.baidu.pano.platform.view;

/**
 * Brings the banner above its siblings before changing its visibility.
 */
class BannerRunnable
  implements Runnable
{
  final HelperView helper;
  final boolean visible;

  @Override
  public void run()
  {
    this.helper.bannerView.bringToFront();
    // 0 is VISIBLE and 8 is GONE.
    this.helper.bannerView.setVisibility(this.visible ? 0 : 8);
  }

  BannerRunnable(HelperView helper, boolean visible)
  {
    this.helper = helper;
    this.visible = visible;
  }
}

/*
 * Posted by HelperView.setBannerVisible, so the banner is raised to the front and shown or set to
 * GONE on the view's own thread.
 */
package com.baidu.pano.platform.view;

import android.view.View;

class BannerRunnable
  implements Runnable
{
  final HelperView helper;
  final boolean visible;

  @Override
  public void run()
  {
    this.helper.bannerView.bringToFront();
    this.helper.bannerView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
  }

  BannerRunnable(HelperView helper, boolean visible)
  {
    this.helper = helper;
    this.visible = visible;
  }
}

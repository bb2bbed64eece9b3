/*
 * Posted by HelperView.showToast to raise the toast layout and show or hide it. Showing also hides
 * the banner and picks an image and message: isError gives the request-failure pair, otherwise the
 * unauthenticated-key pair. Hiding leaves the last text and image in place.
 */
package com.baidu.pano.platform.view;

import android.view.View;

import com.baidu.R;

class ToastRunnable
  implements Runnable
{
  final HelperView helper;
  final boolean visible;
  final boolean isError;

  @Override
  public void run()
  {
    this.helper.toastLayout.bringToFront();
    this.helper.toastLayout.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    if (this.visible)
    {
      this.helper.setBannerVisible(false);
      if (this.isError)
      {
        this.helper.toastImage.setImageResource(R.drawable.error_toast_image);
        this.helper.toastText.setText("抱歉，请求失败");
      }
      else
      {
        this.helper.toastText.setText("未认证key");
        this.helper.toastImage.setImageResource(R.drawable.invalidate_error);
      }
    }
  }

  ToastRunnable(HelperView helper, boolean visible, boolean isError)
  {
    this.helper = helper;
    this.visible = visible;
    this.isError = isError;
  }
}

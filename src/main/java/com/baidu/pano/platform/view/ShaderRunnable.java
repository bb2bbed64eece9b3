/*
 * Posted by HelperView.setShaderVisible to show or hide the shader view. The colour is applied
 * only when showing, so hiding keeps the last background.
 */
package com.baidu.pano.platform.view;

import android.view.View;

class ShaderRunnable
  implements Runnable
{
  final HelperView helper;
  final boolean visible;
  final int color;

  @Override
  public void run()
  {
    this.helper.shaderView.setVisibility(this.visible ? View.VISIBLE : View.GONE);
    if (this.visible)
      this.helper.shaderView.setBackgroundColor(this.color);
  }

  ShaderRunnable(HelperView helper, boolean visible, int color)
  {
    this.helper = helper;
    this.visible = visible;
    this.color = color;
  }
}

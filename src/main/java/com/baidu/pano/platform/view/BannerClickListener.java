/*
 * Click listener for the banner that hands the Context captured at construction to
 * HelperView.launchBaiduMap.
 */
package com.baidu.pano.platform.view;

import android.content.Context;
import android.view.View;

class BannerClickListener
  implements View.OnClickListener
{
  final HelperView helper;
  final Context context;

  BannerClickListener(HelperView helper, Context context)
  {
    this.helper = helper;
    this.context = context;
  }

  @Override
  public void onClick(View view)
  {
    this.helper.launchBaiduMap(this.context);
  }
}

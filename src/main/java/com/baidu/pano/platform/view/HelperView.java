/*
 * Inflates the panorama helper layout and exposes setters that show or hide its banner, toast,
 * shader and error views. Each setter posts a small Runnable to the target view instead of
 * changing it directly. Callers may therefore be on any thread, and changes run in posting order
 * on the view's thread. Views missing from the layout are skipped by the null checks. Banner
 * clicks open a configured link through launchBaiduMap.
 */
package com.baidu.pano.platform.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.R;
import com.baidu.lbsapi.model.BannerLink;
import com.baidu.pano.platform.util.AppUtils;
import com.baidu.pano.platform.util.PanoUrlConfig;

public class HelperView
{
  private final View rootView;
  final View shaderView;
  final TextView bannerView;
  View toastLayout;
  ImageView toastImage;
  TextView errorView;
  final TextView toastText;

  public HelperView(Context context)
  {
    this.rootView = View.inflate(context, R.layout.pano_sdk_helper_view, null);
    this.shaderView = this.rootView.findViewById(R.id.shader_view);
    this.bannerView = ((TextView)this.rootView.findViewById(R.id.banner_view));
    this.toastLayout = this.rootView.findViewById(R.id.toast_layout);
    this.toastImage = ((ImageView)this.rootView.findViewById(R.id.toast_image));
    this.errorView = ((TextView)this.rootView.findViewById(R.id.error));
    if (this.bannerView != null)
      this.bannerView.setOnClickListener(new BannerClickListener(this, context));
    if (this.errorView != null)
      this.errorView.setOnClickListener(new ErrorClickListener(this));
    // ToastRunnable writes to this view and to toastImage whenever toastLayout exists, so the
    // layout must provide all three.
    this.toastText = ((TextView)this.rootView.findViewById(R.id.toast_view));
  }

  public void setBannerVisible(boolean visible)
  {
    if (this.bannerView != null)
      this.bannerView.post(new BannerRunnable(this, visible));
  }

  public View getRootView()
  {
    return this.rootView;
  }

  public void showToast(boolean visible, boolean isError)
  {
    if (this.toastLayout != null)
      this.toastLayout.post(new ToastRunnable(this, visible, isError));
  }

  public void setShaderVisible(boolean visible, int color)
  {
    if (this.shaderView != null)
      this.shaderView.post(new ShaderRunnable(this, visible, color));
  }

  public void setErrorVisible(boolean visible)
  {
    if (this.errorView != null)
      this.errorView.post(new ErrorRunnable(this, visible));
  }

  // Opens the banner link in the Baidu Map app when it is installed, otherwise views the web link.
  void launchBaiduMap(Context context)
  {
    BannerLink link = PanoUrlConfig.getBannerLink();
    // Nothing happens unless a link exists with both an app URL and a web URL.
    if ((link != null) && (link.getAppUrl() != null) && (link.getWebUrl() != null))
    {
      String appUrl;
      String webUrl;
      // Every occurrence of the placeholder in both URLs is replaced by the configured value.
      if (link.hasPlaceholder())
      {
        appUrl = link.getAppUrl().replace(link.getPlaceholder(), PanoUrlConfig.getPlaceholderValue());
        webUrl = link.getWebUrl().replace(link.getPlaceholder(), PanoUrlConfig.getPlaceholderValue());
      }
      else
      {
        appUrl = link.getAppUrl();
        webUrl = link.getWebUrl();
      }
      Intent intent;
      // The app intent carries only the URI as data, while the web fallback uses ACTION_VIEW.
      if (AppUtils.isAppInstalled(context, "com.baidu.BaiduMap"))
      {
        intent = new Intent();
        intent.setData(Uri.parse(appUrl));
      }
      else
      {
        Uri uri = Uri.parse(webUrl);
        intent = new Intent(Intent.ACTION_VIEW, uri);
      }
      context.startActivity(intent);
    }
  }
}

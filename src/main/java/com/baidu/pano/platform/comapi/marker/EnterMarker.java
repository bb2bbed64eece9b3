/*
 * Draws a marker's images into bitmaps: an optional enter button holding an icon and a fixed
 * label, and a label bitmap with a title, a thin divider and a subtitle. The constructor converts
 * dip and text sizes to pixels. In enter mode it renders the button first, so the button's height
 * is known. setSubtitle then renders the label, which is made at least as tall as the button.
 * toBundle tags the marker with its type before the base class fills the bundle.
 */
package com.baidu.pano.platform.comapi.marker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.baidu.pano.platform.resource.EnterIcon;
import com.baidu.pano.platform.util.DisplayUtils;

public class EnterMarker extends MarkerBase
{
  public String title;
  private String subtitle;
  public boolean enterMode;
  private int paddingLeft;
  private int paddingTop;
  private int paddingBottom;
  private int gap;
  private int textSize;
  public Bitmap labelBitmap;
  public Bitmap enterBitmap;
  /**
   * Height in pixels of the enter button bitmap; it stays 0 when enterMode is false, so the label
   * keeps its own height.
   */
  private int bitmapHeight;

  public EnterMarker(Context context, boolean enterMode, String title)
  {
    this.textSize = DisplayUtils.textSizeToPx(12.0F, context);
    this.paddingLeft = DisplayUtils.dipToPx(5, context);
    this.gap = DisplayUtils.dipToPx(5, context);
    this.paddingTop = DisplayUtils.dipToPx(8, context);
    this.paddingBottom = DisplayUtils.dipToPx(8, context);
    this.enterMode = enterMode;
    this.title = title;
    // This must run before any setSubtitle call, because renderLabel reads the bitmapHeight that
    // this sets.
    if (enterMode)
      renderEnterButton();
  }

  /**
   * Needs both title and subtitle set, and setSubtitle is its only caller. Layout from the left is
   * paddingLeft, title, 15 px, a 2 px divider, 15 px, then subtitle. The subtitle starts at
   * paddingLeft + titleWidth + 32, so gap ends up as right padding.
   */
  private void renderLabel()
  {
    Canvas canvas = new Canvas();
    Paint paint = new Paint();
    paint.setSubpixelText(true);
    paint.setAntiAlias(true);
    paint.setTextSize(this.textSize);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    int titleWidth = (int)paint.measureText(this.title);
    int textHeight = (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    int subtitleWidth = (int)paint.measureText(this.subtitle);
    int width = this.paddingLeft + titleWidth + this.gap + 30 + 2 + subtitleWidth;
    int height = this.paddingTop + textHeight + this.paddingBottom;
    if (this.bitmapHeight > height)
      height = this.bitmapHeight;
    this.labelBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas.setBitmap(this.labelBitmap);
    canvas.drawColor(Color.TRANSPARENT);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(-11642518);
    RectF roundRect = new RectF(0.0F, 0.0F, width, height);
    canvas.drawRoundRect(roundRect, 10.0F, 10.0F, paint);
    // Covering all but the rightmost 20 px with a square fill leaves only the right-hand corners
    // rounded.
    if (this.enterMode)
    {
      int squareRight = width - 20;
      canvas.drawRect(new Rect(0, 0, squareRight, height), paint);
    }
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(-1315344);
    int left = this.paddingLeft;
    canvas.drawRect(new Rect(left + titleWidth + 15, this.paddingTop, titleWidth + left + 15 + 2, height - this.paddingBottom), paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(-1315344);
    // The baseline -ascent + height/2 - textHeight/2 centres the text vertically: height 50,
    // textHeight 20 and ascent -16 give 16 + 25 - 10 = 31.
    canvas.drawText(this.title, this.paddingLeft, 0.0F - fontMetrics.ascent + height / 2 - textHeight / 2, paint);
    paint.setColor(-13400577);
    canvas.drawText(this.subtitle, titleWidth + this.paddingLeft + 30 + 2, 0.0F - fontMetrics.ascent + height / 2 - textHeight / 2, paint);
  }

  public void setSubtitle(String subtitle)
  {
    this.subtitle = subtitle;
    renderLabel();
  }

  @Override
  public Bundle toBundle(String key, Bundle bundle)
  {
    bundle.putInt("markerType", 1004);
    return super.toBundle(key, bundle);
  }

  private void renderEnterButton()
  {
    Canvas canvas = new Canvas();
    Paint paint = new Paint();
    paint.setSubpixelText(true);
    paint.setAntiAlias(true);
    paint.setTextSize(this.textSize);
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    int textWidth = (int)paint.measureText("进入");
    int textHeight = (int)Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    int iconHeight = EnterIcon.bitmap.getHeight();
    int contentHeight = iconHeight;
    if (iconHeight < textHeight)
      contentHeight = textHeight;
    // The icon sits at paddingLeft, the text starts 15 px after the icon, and gap is left as right
    // padding.
    int width = this.paddingLeft + textWidth + this.gap + EnterIcon.bitmap.getWidth() + 15;
    int height = this.paddingTop + contentHeight + this.paddingBottom;
    this.bitmapHeight = height;
    this.enterBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    canvas.setBitmap(this.enterBitmap);
    canvas.drawColor(Color.TRANSPARENT);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(-13400577);
    RectF roundRect = new RectF(0.0F, 0.0F, width, this.bitmapHeight);
    // A square fill from x = 20 to the right edge keeps only the left-hand corners rounded, the
    // mirror of the label in enter mode.
    Rect squareRect = new Rect(20, 0, width, this.bitmapHeight);
    canvas.drawRoundRect(roundRect, 10.0F, 10.0F, paint);
    canvas.drawRect(squareRect, paint);
    Bitmap icon = EnterIcon.bitmap;
    canvas.drawBitmap(icon, this.paddingLeft, this.bitmapHeight / 2 - icon.getHeight() / 2, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(-1315344);
    canvas.drawText("进入", this.paddingLeft + EnterIcon.bitmap.getWidth() + 15, 0.0F - fontMetrics.ascent + this.bitmapHeight / 2 - textHeight / 2, paint);
  }
}

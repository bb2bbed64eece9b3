/*
 * Pull-down header for LJListView: an inner container whose height is the visible pull distance,
 * holding an arrow, a progress image and a hint text. LJListView sets that height while the user
 * drags and while its Scroller animates the snap-back. It moves the header through NORMAL, READY
 * and LOADING with setState, which swaps arrow and progress and turns the arrow on transitions.
 */
package com.yw.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * @see android.widget.LinearLayout
 */

public class LJListViewHeader extends LinearLayout {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    /**
     * Duration in ms of the arrow's half turns.
     */
    private final int animDuration = 180;
    private ImageView arrowImage;
    private ImageView progressImage;
    private TextView hintText;
    /**
     * Last applied state; setState compares against it to pick the transition animation.
     */
    private int state = STATE_NORMAL;
    private Animation rotateUp;
    private Animation rotateDown;
    private LinearLayout container;

    public LJListViewHeader(Context context) {
        super(context);
        initView(context);
    }

    public LJListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化刷新的悬浮头布局
     *
     * @param context 上下文
     */
    private void initView(Context context) {
        // Starts at height 0, so the header is hidden until pulled.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        container = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ljlistview_header, null);
        addView(container, lp);
        // Bottom gravity anchors the content to the header's lower edge, so it is revealed from
        // the bottom as the height grows.
        setGravity(Gravity.BOTTOM);

        arrowImage = (ImageView) findViewById(R.id.xlistview_header_arrow);

        hintText = (TextView) findViewById(R.id.xlistview_header_hint_textview);
        progressImage = (ImageView) findViewById(R.id.xlistview_header_progressbar);
        AnimationDrawable frameAnim = (AnimationDrawable) progressImage.getBackground();
        // The loading frames run from the start; only the image's visibility decides when they are
        // seen.
        frameAnim.start();
        rotateUp = new RotateAnimation(0F, -180F, Animation.RELATIVE_TO_SELF,
                0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateUp.setDuration(animDuration);
        // fillAfter keeps the arrow turned until the reverse animation runs or the animation is
        // cleared.
        rotateUp.setFillAfter(true);

        rotateDown = new RotateAnimation(-180F, 0F, Animation.RELATIVE_TO_SELF,
                0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateDown.setDuration(animDuration);
        rotateDown.setFillAfter(true);
    }

    /**
     * 设置当前的状态
     */
    public void setState(int state) {
        // Repeated calls with the same state return here, so drag steps do not restart the arrow
        // animations.
        if (state == this.state) {
            return;
        }

        if (state == STATE_LOADING) { // 显示正在刷新
            arrowImage.clearAnimation();
            arrowImage.setVisibility(View.INVISIBLE);
            progressImage.setVisibility(View.VISIBLE);
        } else { // 显示正常箭头
            arrowImage.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.INVISIBLE);
        }

        switch (state) {
            case STATE_NORMAL:
                // Leaving READY turns the arrow back down; leaving LOADING just clears any
                // leftover rotation.
                if (this.state == STATE_READY) {
                    arrowImage.startAnimation(rotateDown);
                }
                if (this.state == STATE_LOADING) {
                    arrowImage.clearAnimation();
                }
                hintText.setText(R.string.header_hint_normal);
                break;
            case STATE_READY:
                if (this.state != STATE_READY) {
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(rotateUp);
                    hintText.setText(R.string.header_hint_ready);
                }
                break;
            case STATE_LOADING:
                hintText.setText(R.string.header_hint_loading);
                break;
        }

        this.state = state;
    }

    /*-------------------------------public------------------------------------*/
    public void setVisiableHeight(int height) {
        // Negative heights from upward drags or the Scroller are clamped to 0.
        if (height < 0)
            height = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.getLayoutParams();
        lp.height = height;
        container.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Reads the laid-out height, which follows setVisiableHeight only after the next layout
        // pass.
        return container.getHeight();
    }
}

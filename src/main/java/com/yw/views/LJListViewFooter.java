/*
 * Footer row appended to an LJListView list. It shows a hint text or a progress indicator, and its
 * content's bottom margin stretches as the user pulls up. LJListView drives it through setState
 * with the three state constants and reads and writes the margin during drags and snap-back. It
 * also calls setHint and showContent to collapse or restore the content when load more is disabled
 * or enabled.
 */
package com.yw.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * @see android.widget.LinearLayout
 */

public class LJListViewFooter extends LinearLayout {
    /**
     * Same values as LJListViewHeader's states; READY means releasing now would load more.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_LOADING = 2;

    private Context context;
    private View contentView;
    private View progressBar;
    private TextView hintView;


    public LJListViewFooter(Context context) {
        super(context);
        initView(context);
    }

    public LJListViewFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * 初始化视图
     *
     * @param context 上下文
     */
    private void initView(Context context) {
        this.context = context;
        LinearLayout moreView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.ljlistview_footer, null);
        addView(moreView);
        // Inflated without a parent, the row gets its full-width params here.
        moreView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        contentView = moreView.findViewById(R.id.xlistview_footer_content);
        progressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
        hintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
    }

    public void setHint(String hint) {
        // A non-empty hint gives the content a fixed 80 px height and shows the text.
        if (!hint.equals("")) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            params.height = 80;
            hintView.setText(hint);
            contentView.setLayoutParams(params); //显示提示
        } else {
            // An empty hint collapses the content to 0 height.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            params.height = 0;
            contentView.setLayoutParams(params); //隐藏此布局
        }
    }

    public void showContent() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        // Restores the natural height after setHint fixed or collapsed it.
        params.height = LayoutParams.WRAP_CONTENT;
        contentView.setLayoutParams(params); //显示此布局
    }

    /**
     * The pull distance is stored as the content's bottom margin, so this reads how far the footer
     * is pulled.
     */
    public int getBottomMargin() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        return lp.bottomMargin;
    }

    /**
     * set bottom margin
     *
     * @param height 底部边距
     */
    public void setBottomMargin(int height) {
        // Negative values are ignored, so the margin never drops below 0 and keeps its old value
        // instead.
        if (height < 0) return;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        lp.bottomMargin = height;
        contentView.setLayoutParams(lp);
    }

    /**
     * set footer view state
     *
     * @param state 状态
     */
    public void setState(int state) {
        // Everything is hidden first so each state shows only its own view: READY and NORMAL show
        // their hint text, LOADING only the progress indicator, and any other value is treated as
        // NORMAL.
        hintView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        hintView.setVisibility(View.INVISIBLE);
        if (state == STATE_READY) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.footer_hint_ready);
        } else if (state == STATE_LOADING) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(R.string.footer_hint_normal);
        }
    }

}

/*
 * Wraps a ListView in a RelativeLayout to add pull-down refresh, pull-up load-more and a sliding
 * hint that can report how many items a refresh brought. A touch listener on the list grows the
 * LJListViewHeader or the LJListViewFooter's bottom margin as the finger drags at the list's ends.
 * On release it decides whether to start a refresh or a load, then animates the view back with a
 * Scroller stepped from computeScroll. The caller gets onRefresh and onLoadMore through
 * LoadMoreListener and must call stopRefresh or stopLoadMore afterwards, which clears the flags
 * that block repeated requests.
 */
package com.yw.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.yw.acsh2.R;

/**
 * @see android.widget.ListView
 */

public class LJListView extends RelativeLayout implements AbsListView.OnScrollListener {
    /**
     * -1 means no gesture is tracked; the touch listener then seeds it from the current event.
     */
    private float lastY = -1; // save event y
    private ListView listView = null;
    private Scroller scroller; // used for scroll back
    /**
     * Receives every scroll callback relayed from the inner list; if it also implements
     * XScrollListener it hears header and footer drags and snap-backs as well.
     */
    private AbsListView.OnScrollListener scrollListener; // user's scroll listener
    private boolean pullRefreshEnabled = true;
    /**
     * True from the release that starts a refresh until stopRefresh; while set, no new refresh
     * starts and the header settles at headerHeight instead of 0.
     */
    private boolean refreshing = false;
    /**
     * True from startLoadMore until stopLoadMore or setLoadMoreEnabled(true); blocks further load
     * requests.
     */
    private boolean loadingMore;
    /**
     * Makes setAdapter add the footer to the list only once.
     */
    private boolean footerAdded = false;
    private boolean loadMoreEnabled;
    /**
     * Count last reported by onScroll; the touch listener compares the last visible position with
     * totalItemCount - 1 to tell the list's end is showing.
     */
    private int totalItemCount;
    private LoadMoreListener refreshListener;
    private LJListViewHeader header;
    private RelativeLayout headerContent;
    private TextView headerTime;
    private LJListViewFooter footer;
    /**
     * Height of the header content measured after the first layout; pulling the header past it
     * arms a refresh, and a running refresh settles at it.
     */
    private int headerHeight;
    private boolean animationEnabled = false;
    /**
     * Selects what the Scroller animates in computeScroll: 0 the header's visible height, 1 the
     * footer's bottom margin.
     */
    private int scrollTarget;
    private Animation showAnim = null;
    private Animation hideAnim = null;
    private TextView hintView = null;
    /**
     * Inserted into the refresh_amount string by stopRefresh when animationEnabled is on.
     */
    private String countText = "0";
    private Context context = null;

    public LJListView(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public LJListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LJListView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 设置显示数量
     *
     * @param count 数量
     */
    public void setCount(String count) {
        countText = count;
    }

    /**
     * 设置刷新时是否显示刷新量
     */
    public void setIsAnimation(boolean isAnimation) {
        this.animationEnabled = isAnimation;
    }

    /**
     * 设置item的点击事件
     *
     * @param listener item的点击事件监听器
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    /**
     * 设置listView的滚动事件
     *
     * @param l 滚动事件监听器
     */
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        scrollListener = l;
    }

    /**
     * 设置刷新时间的文本
     *
     * @param t 提示文本
     */
    public void setRefreshTime(String t) {
        headerTime.setText(t);
    }

    /**
     * 设置刷新事件监听器
     *
     * @param l 刷新事件监听器
     */
    public void setXListViewListener(LoadMoreListener l) {
        refreshListener = l;
    }

    /**
     * 初始化提示视图的动画效果
     */
    private void initAnimations() {
        // Slides the hint from 0.1 of its own height below its place to one full height above over
        // 1000 ms, then makes it invisible.
        hideAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.1f, Animation.RELATIVE_TO_SELF, -1.0f);
        hideAnim.setDuration(1000);
        hideAnim.setRepeatCount(0);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hintView.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Reverse slide, from one height above to 0.1 below. fillAfter holds it there, and after a
        // further 1000 ms pause the hide animation starts, so the hint is on screen for about
        // three seconds.
        showAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.1f);
        showAnim.setDuration(1000);
        showAnim.setRepeatCount(0);
        showAnim.setFillAfter(true);
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hintView.setVisibility(VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hintView.startAnimation(hideAnim);
                    }
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    private void init(Context context) {
        this.context = context;
        initAnimations();

        scroller = new Scroller(context, new DecelerateInterpolator());
        listView = (ListView) LayoutInflater.from(context).inflate(
                R.layout.ljlistview, null);
        OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A move that arrives without a preceding down would otherwise compute its delta
                // from -1.
                if (lastY == -1) {
                    lastY = event.getRawY();
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positive when the finger moves down. It is divided by 1.8 below, so a 90
                        // px drag changes the header height or footer margin by 50 px.
                        final float deltaY = event.getRawY() - lastY;
                        lastY = event.getRawY();
                        // The header is resized only at the top of the list, when it is already
                        // open or the finger moves down; so dragging up shrinks an open header
                        // before the list itself scrolls.
                        if (listView.getFirstVisiblePosition() == 0
                                && (header.getVisiableHeight() > 0 || deltaY > 0)) {
                            // the first item is showing, header has shown or
                            // pull down.
                            updateHeaderHeight(deltaY / 1.8f);
                            // Lets an XScrollListener follow the header while it is being dragged.
                            notifyXScrolling();
                        } else if (listView.getLastVisiblePosition() == totalItemCount - 1
                                && (footer.getBottomMargin() > 0 || deltaY < 0)) {
                            // last item, already pulled up or want to pull up.
                            updateFooterMargin(-deltaY / 1.8f);
                        }
                        break;
                    default:
                        // Any action other than down and move, such as release or cancel, ends the
                        // gesture; refreshing is set before resetHeaderHeight so that it settles
                        // the header at headerHeight.
                        lastY = -1; // reset
                        // A refresh starts only when the header was pulled past headerHeight and
                        // none is running. The reset then settles it at headerHeight while
                        // refreshing, or back to 0.
                        if (listView.getFirstVisiblePosition() == 0) {
                            // invoke refresh
                            if (pullRefreshEnabled && !refreshing
                                    && header.getVisiableHeight() > headerHeight) {
                                refreshing = true;
                                header.setState(LJListViewHeader.STATE_LOADING);
                                if (refreshListener != null) {
                                    refreshListener.onRefresh();
                                }
                            }
                            resetHeaderHeight();
                        }
                        if (listView.getLastVisiblePosition() == totalItemCount - 1) {
                            // invoke load more.
                            if (loadMoreEnabled) {
                                // Needs the footer pulled over 50 px, the same threshold at which
                                // updateFooterMargin shows the ready hint.
                                if (footer.getBottomMargin() > 50) {
                                    startLoadMore();
                                }
                            }
                            resetFooterHeight();
                        }
                        break;
                }
                // Returning false lets the ListView handle the touch as well, so normal scrolling
                // and item clicks keep working.
                return false;
            }
        };
        listView.setOnTouchListener(onTouchListener);
        listView.setOnScrollListener(this);

        // The list fills this layout; hintView is added afterwards, so it is drawn above the list.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // init header view
        header = new LJListViewHeader(context);
        headerContent = ((RelativeLayout) header.findViewById(R.id.xlistview_header_content));
        headerTime = ((TextView) header.findViewById(R.id.xlistview_header_time));
        // The header is attached here, while the footer is attached only in setAdapter.
        listView.addHeaderView(header);

        // init footer view
        footer = new LJListViewFooter(context);

        // init header height
        header.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Measured once after the first layout, after which the listener removes
                        // itself; before that headerHeight is 0.
                        headerHeight = headerContent.getHeight();
                        getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                    }
                });
        //提示信息
        LayoutInflater factory = LayoutInflater.from(context);
        //init hintView
        hintView = (TextView) factory.inflate(R.layout.ljlistview_infohint,
                null);
        LayoutParams layoutParams = new LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(5, 0, 5, 0);
        hintView.setLayoutParams(layoutParams);
        // Stays invisible until stopRefresh starts showAnim.
        hintView.setVisibility(INVISIBLE);
        addView(hintView);
    }

    private void notifyXScrolling() {
        if (scrollListener instanceof XScrollListener) {
            ((XScrollListener) scrollListener).onXScrolling(this);
        }
    }

    /**
     * 重置头布局的高度
     */
    private void resetHeaderHeight() {
        int height = header.getVisiableHeight();
        if (height == 0) {// not visible.
            return;
        }

        // A running refresh whose header is at or below headerHeight is left where it is.
        if (refreshing && height <= headerHeight) {
            return;
        }

        // Otherwise it snaps back. While refreshing it goes to headerHeight, e.g. from 300 px to a
        // headerHeight of 120, a dy of -180 over 400 ms; when idle it goes to 0.
        int finalHeight = 0; // default: scroll back to dismiss header.
        if (refreshing && height > headerHeight) {
            finalHeight = headerHeight;
        }
        scrollTarget = 0; // set flag and scroll to target position
        scroller.startScroll(0, height, 0, finalHeight - height, 400);
        // invalidate leads to computeScroll, which applies the Scroller's value frame by frame.
        invalidate();
    }

    /**
     * 重置脚布局的高度
     */
    private void resetFooterHeight() {
        int bottomMargin = footer.getBottomMargin();
        if (bottomMargin > 0) {
            scrollTarget = 1; // set flag and scroll to target position
            // Animates the margin from its current value to 0 over 400 ms.
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, 400);
            invalidate();
        }
    }

    /**
     * 开始加载更多的数据
     */
    private void startLoadMore() {
        // A load more still in progress is not requested again.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        footer.setState(LJListViewFooter.STATE_LOADING);
        if (refreshListener != null) {
            refreshListener.onLoadMore();
        }
    }

    /*----------------------------------------------------public----------------------------------------------------------*/
    /**
     * enable or disable pull up load more feature.
     *
     * @param enable 是否启用
     * @param text   禁用时显示的提示文本
     */
    public void setLoadMoreEnabled(boolean enable, String text) {
        loadMoreEnabled = enable;
        // When disabled, the footer shows text as its hint and taps do nothing; an empty text
        // collapses the footer content to height 0.
        if (!loadMoreEnabled) {
            footer.setHint(text);
            footer.setOnClickListener(null);
        } else {
            // Enabling load more clears any pending load and returns the footer to STATE_NORMAL.
            loadingMore = false;
            footer.showContent();
            footer.setState(LJListViewFooter.STATE_NORMAL);
            // A tap requests a load just like a pull does, with the same loadingMore guard.
            footer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * stop load more, reset footer view.
     */
    public void stopLoadMore() {
        // Acts only while a load is running, so extra calls leave the footer state untouched.
        if (loadingMore) {
            loadingMore = false;
            footer.setState(LJListViewFooter.STATE_NORMAL);
        }
    }

    /**
     * stop refresh, reset header view.
     */
    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            // The hint slides in only after a refresh that actually ran, showing countText through
            // the refresh_amount format.
            if (animationEnabled) {
                hintView.setText(String.format(getResources().getString(R.string.refresh_amount), countText));
                hintView.startAnimation(showAnim);
            }
            // With refreshing now false, the header scrolls back to 0.
            resetHeaderHeight();
        }
    }

    @Override
    public void computeScroll() {
        // Each frame writes the Scroller's current value to the view chosen by scrollTarget and
        // asks for another frame until the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            if (scrollTarget == 0) {
                header.setVisiableHeight(scroller.getCurrY());
            } else {
                footer.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
            notifyXScrolling();
        }
        super.computeScroll();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Cached for the end-of-list check in the touch listener, then passed on.
        this.totalItemCount = totalItemCount;
        if (scrollListener != null) {
            scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollListener != null) {
            scrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    public void setAdapter(ListAdapter adapter) {
        if (!footerAdded) {
            footerAdded = true;
            // Attached before the adapter is set; footerAdded keeps repeated setAdapter calls from
            // adding it again.
            listView.addFooterView(footer);
        }
        listView.setAdapter(adapter);
    }

    /**
     * enable or disable pull down refresh feature.
     *
     * @param enable 是否启用
     */
    public void setPullRefreshEnable(boolean enable) {
        // Disabling only hides the header content; the header can still be pulled open, but no
        // refresh starts and its arrow state is not updated.
        pullRefreshEnabled = enable;
        if (!pullRefreshEnabled) {
            headerContent.setVisibility(INVISIBLE);
        } else {
            headerContent.setVisibility(VISIBLE);
        }
    }

    /**
     * 更新头布局的高度
     *
     * @param delta 高度增量
     */
    private void updateHeaderHeight(float delta) {
        // Grows the header by the damped delta. The state turns READY once the visible height
        // exceeds headerHeight, e.g. 130 px against 120, and back to NORMAL at or below it.
        header.setVisiableHeight((int) delta + header.getVisiableHeight());
        if (pullRefreshEnabled && !refreshing) { // 未处于刷新状态，更新箭头
            if (header.getVisiableHeight() > headerHeight) {
                header.setState(LJListViewHeader.STATE_READY);
            } else {
                header.setState(LJListViewHeader.STATE_NORMAL);
            }
        }
        // Keeps the list at its top so the growing header stays in view.
        listView.setSelection(0); // scroll to top each time
    }

    private void updateFooterMargin(float delta) {
        // New margin is the current one plus the damped delta; e.g. 30 + 25 = 55 crosses 50 and
        // shows READY.
        int height = footer.getBottomMargin() + (int) delta;
        if (loadMoreEnabled && !loadingMore) {
            if (height > 50) {
                footer.setState(LJListViewFooter.STATE_READY);
            } else {
                footer.setState(LJListViewFooter.STATE_NORMAL);
            }
        }
        // Negative results are ignored by setBottomMargin, so the margin stays unchanged.
        footer.setBottomMargin(height);
    }

    /**
     * you can listen ListView.OnScrollListener or this one. it will invoke
     * onXScrolling when header/footer scroll back.
     */
    public interface XScrollListener extends AbsListView.OnScrollListener {
        /**
         * 当滚动时调用
         *
         * @param view 当前视图
         */
        void onXScrolling(View view);
    }

    /**
     * implements this interface to get refresh/load more event.
     */
    public interface LoadMoreListener {
        void onLoadMore();

        void onRefresh();
    }
}

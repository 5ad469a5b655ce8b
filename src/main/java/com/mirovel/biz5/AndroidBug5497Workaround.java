/*
 * Keeps the activity's content root sized to the visible window area as the soft keyboard shows
 * and hides. The static entry builds an instance that hooks a global-layout listener onto the
 * content frame's first child. On each layout pass it compares the visible frame height with the
 * last recorded one. When that height changes, it rewrites the child's layout height and requests
 * a new layout.
 */
package com.mirovel.biz5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * @Func: 解决安卓SoftInputMode在某些机型上不延长的问题
 **/
public class AndroidBug5497Workaround {
    //就是我们android studio开发的根布局层
    private View mChildOfContent;
    private int usableHeightPrevious;//上一次的内容可见高度
        private FrameLayout.LayoutParams frameLayoutParams;//视图内容里面的子视图，继续延伸的高度

    /**
     * Call after the content view is set, because the constructor reads the content frame's first
     * child; each call adds another listener.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }


    private AndroidBug5497Workaround(Activity activity) {
        // 获取activity的根视图，其实就是我们正在使用的activity的根视图
        FrameLayout content = activity.findViewById(android.R.id.content);

        //获取到内容项根视图，就是我们正在显示的这个页面的根布局
        mChildOfContent = content.getChildAt(0);

        // 监听视图树中全局布局发生改变或者视图树中的某个视图的可视状态发生改变
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent(activity);
                    }
                });
         // The cast holds because the child's parent is the content FrameLayout.
         frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent
                .getLayoutParams();
    }


    /**
     * 当键盘弹出隐藏的时候会调用此方法，重新计算内容的高度
     */
    private void possiblyResizeChildOfContent(Activity activity) {
         //1 获取到当前内容所拥有的高度
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first pass always resizes; skipping unchanged
        // heights keeps requestLayout from retriggering work endlessly.
        if (usableHeightNow != usableHeightPrevious) {
            //键盘隐藏的时候的内容高度
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
             //heightDifference通俗来说就是键盘的高度
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // A keyboard is assumed when over a quarter of the root is hidden: root 2000, visible
            // 1200 gives difference 800 > 500, so height = 2000 - 800 + 100 = 1300; otherwise
            // height is root minus navigation bar.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // 键盘弹出
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference + 100;
            } else {
                //键盘隐藏
                frameLayoutParams.height = usableHeightSansKeyboard-getNavigationBarHeight(activity);
            }

            mChildOfContent.requestLayout();//请求重新布局
            //记录当前布局内容可见高度
            usableHeightPrevious = usableHeightNow;
        }
    }

    /**
     * 获取当前布局内容可见高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        //返回布局内容可见区域的一个矩形(它排除了键盘和其他东西，直接告诉我们里面内容可以用的区域)
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Vertical extent of the window's visible frame, which shrinks when the keyboard covers
        // part of it.
        return (r.bottom - r.top);

    }


    /**
     * Returns the display cutout's bottom safe inset on API 28+ when given an Activity with root
     * insets, else 0.
     */
    public int getBottomSafeAreaHeight(Context context) {
       //判断是否是刘海屏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && context instanceof Activity) {
            WindowInsets windowInsets=((Activity) context).getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if(displayCutout != null) {
                    return displayCutout.getSafeInsetBottom();
                }
            }
        }
        return 0;
    }





    /**
     * Uses the platform navigation_bar_height dimension in pixels; it gives 0 when that resource
     * is missing or a permanent menu key exists.
     */
    private int getNavigationBarHeight(Activity activity) {
        boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
        int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0 && !hasMenuKey) {
            return activity.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

}

/*
 * Feeds a ViewPager an endless loop of tip pages. getCount reports Integer.MAX_VALUE, and
 * instantiateItem maps each virtual position onto one of tipCount PagerView instances built up
 * front, rebinding text and image every time. Pages are reused rather than recreated: destroyItem
 * leaves them in place, and instantiateItem detaches a page from its current parent before adding
 * it again.
 */
package com.dalrira.powermaster.induction;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.dalrira.powermaster.R;

import java.util.ArrayList;
import java.util.List;

public class TipsViewAdapter extends PagerAdapter {
    /**
     * Holds one reused view per tip; the list's size is the modulus used in instantiateItem.
     */
    private List<PagerView> views = new ArrayList<>();
    private final int tipCount;

    public TipsViewAdapter(Context context, int tipCount) {
        this.tipCount = tipCount;
        // The loop counts down the parameter copy, while the field keeps the original count for
        // choosing the binding.
        while (tipCount-- > 0) {
            views.add(new PagerView(context));
        }
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity comparison is
        // enough here.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // For example, position 14 with 4 views gives index 2. The negative branch covers a
        // negative remainder.
        int realPosition = position % views.size();
        if(realPosition<0) {
            realPosition += views.size();
        }
        PagerView pagerView = views.get(realPosition);
        // Reused pages may still be attached from an earlier position, and adding a view that
        // already has a parent throws, so the page is detached first.
        ViewParent vp = pagerView.getParent();
        if(vp != null) {
            ViewGroup parent = (ViewGroup)vp;
            parent.removeView(pagerView);
        }

        // Any tip count other than 3 or 4 adds the page without binding any content.
        switch (tipCount) {
            case 4:
                bindFourTips(realPosition, pagerView);
                break;
            case 3:
                bindThreeTips(realPosition, pagerView);
                break;
        }

        container.addView(pagerView);
        return pagerView;
    }

    /**
     * The three-tip set is the four-tip set without its first page, so each index here binds the
     * content of index + 1 in bindFourTips.
     */
    private void bindThreeTips(int realPosition, PagerView pagerView) {
        switch (realPosition) {
            case 0:
                pagerView.setTipContent(R.string.tip_desc2);
                pagerView.setIllustrationImage(R.drawable.tip2_image);
                break;
            case 1:
                pagerView.setTipContent(R.string.tip_desc3);
                pagerView.setIllustrationImage(R.drawable.tip3_image);
                break;
            case 2:
                pagerView.setTipContent(R.string.tip_desc4);
                pagerView.setIllustrationImage(R.drawable.tip4_image);
                break;
        }
    }

    private void bindFourTips(int realPosition, PagerView pagerView) {
        switch (realPosition) {
            case 0:
                // Only this page sets a title. View 0 is always bound to index 0, so the title
                // never appears on another page.
                pagerView.setTipContent(R.string.permission_dialog_message);
                pagerView.setTipTitle(R.string.permission_dialog_title);
                pagerView.setIllustrationImage(R.drawable.express_box);
                break;
            case 1:
                pagerView.setTipContent(R.string.tip_desc2);
                pagerView.setIllustrationImage(R.drawable.tip2_image);
                break;
            case 2:
                pagerView.setTipContent(R.string.tip_desc3);
                pagerView.setIllustrationImage(R.drawable.tip3_image);
                break;
            case 3:
                pagerView.setTipContent(R.string.tip_desc4);
                pagerView.setIllustrationImage(R.drawable.tip4_image);
                break;

        }
    }
}

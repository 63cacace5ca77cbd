/*
 * Builds the pages of a pager from a caller-supplied list of PageHolder entries, where each page
 * offers up to two products as buttons. instantiateItem inflates a fresh page for each position
 * and fills a side only when its price is non-empty. A click on a filled side passes that side's
 * store id and product id to the OnProductClickListener. setButtonsEnabled stores a flag and calls
 * notifyDataSetChanged. Because getItemPosition always answers POSITION_NONE, the pager then
 * destroys and rebuilds the pages, and the rebuilt buttons pick up the new flag.
 */
package com.syvovik.client.presentation.billing;

import android.app.Activity;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvovik.client.R;

import java.util.List;

public class ProductPagerAdapter extends PagerAdapter {

    /**
     * One entry per page; getCount reports the size of this list when it is called.
     */
    private List<PageHolder> pages;
    private Activity activity;
    private OnProductClickListener onProductClickListener;
    /**
     * Read only when a page is inflated, so a change reaches pages already on screen only through
     * the rebuild in setButtonsEnabled.
     */
    private boolean enabled = true;

    public ProductPagerAdapter(Activity activity, List<PageHolder> pages, OnProductClickListener onProductClickListener) {
        this.activity = activity;
        this.pages = pages;
        this.onProductClickListener = onProductClickListener;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public void setButtonsEnabled(boolean controlsEnabled) {
        enabled = controlsEnabled;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Inflated with no parent and attached to the collection only at the end, after both sides
        // are filled.
        View page = View.inflate(activity, R.layout.billing_dialog_page, null);

        Button leftProductBtn = (Button) page.findViewById(R.id.leftProductBtn);
        Button rightProductBtn = (Button) page.findViewById(R.id.rightProductButton);

        // Applied before any content is set, so a side with no product still follows the enabled
        // state.
        leftProductBtn.setEnabled(enabled);
        rightProductBtn.setEnabled(enabled);

        TextView leftProductFullPrice = (TextView) page.findViewById(R.id.leftProductFullPrice);
        TextView rightProductFullPrice = (TextView) page.findViewById(R.id.rightProductFullPrice);

        PageHolder pageHolder = pages.get(position);

        // TextUtils.isEmpty treats null and "" alike; in either case the button keeps its layout
        // text and gets no click listener.
        if (!TextUtils.isEmpty(pageHolder.leftProductPrice)) {
            // Price and name sit on two lines, e.g. price "1.99" and name "Pro" give "1.99\nPro".
            leftProductBtn.setText(pageHolder.leftProductPrice + "\n" + pageHolder.leftProductName);
            // The listener reads the ids back from this tag rather than from the captured
            // pageHolder.
            leftProductBtn.setTag(pageHolder);
            leftProductBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PageHolder holder = (PageHolder) v.getTag();
                    onProductClickListener.onProductClick(holder.leftStoreProductId, holder.leftCoudOnProductId);
                }
            });

            if (!TextUtils.isEmpty(pageHolder.leftProductFullPrice)) {
                leftProductFullPrice.setText(pageHolder.leftProductFullPrice);
                // The strikethrough bit is OR-ed into the existing flags, so other paint flags on
                // the view are kept.
                leftProductFullPrice.setPaintFlags(leftProductFullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

        }

        if (!TextUtils.isEmpty(pageHolder.rightProductPrice)) {
            rightProductBtn.setText(pageHolder.rightProductPrice + "\n" + pageHolder.rightProductName);
            rightProductBtn.setTag(pageHolder);
            rightProductBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    PageHolder holder = (PageHolder) v.getTag();
                    onProductClickListener.onProductClick(holder.rightStoreProductId, holder.rightCoudOnProductId);
                }
            });

            if (!TextUtils.isEmpty(pageHolder.rightProductFullPrice)) {
                rightProductFullPrice.setText(pageHolder.rightProductFullPrice);
                rightProductFullPrice.setPaintFlags(rightProductFullPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

        }

        collection.addView(page);
        // The inflated view itself is the key object, which isViewFromObject matches by equals.
        return page;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces every page to be recreated on notifyDataSetChanged instead of being reused.
        return POSITION_NONE;
    }

    /**
     * Package-private fields filled from within this package; each left field has a matching right
     * field for the second product on the page.
     */
    public static class PageHolder {
        String leftProductPrice;
        String leftProductName;
        String leftCoudOnProductId;
        String leftStoreProductId;
        String leftProductFullPrice;
        String rightStoreProductId;
        String rightCoudOnProductId;
        String rightProductName;
        String rightProductPrice;
        String rightProductFullPrice;
    }

    public interface OnProductClickListener {
        public void onProductClick(String storeProductId, String syvoVikProductId);
    }

}

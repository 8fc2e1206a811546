/*
 * Backs a list view with one row per package name, drawn from notifications_list_item. Each row
 * shows the small icon of the StatusBarNotification at the same index, and names not in the
 * initial list are shown bold.
 */
package com.zaltara.callalert;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

public class NotificationItemAdapter extends BaseAdapter {

    /**
     * Drives getCount and getItem; swapped by setPackageNameItems.
     */
    private List<String> mPackageNameItems;
    /**
     * Baseline for bolding: a name missing from this list is bold.
     */
    private List<String> mInitialPackageNameItems;
    private Context mContext;
    private Date missedCallHighWaterMark;

    /**
     * Read by position in getView, so it needs an entry for every position in the package list.
     */
    private List<StatusBarNotification> mSbnList;

    public NotificationItemAdapter(
            Context c,
            List<String> packageNameItems,
            List<String> initialPackageNameItems,
            List<StatusBarNotification> sbnList) {
        mContext = c;
        mPackageNameItems = packageNameItems;
        mInitialPackageNameItems = initialPackageNameItems;
        mSbnList = sbnList;
    }

    /**
     * Only swaps the reference; the list redraws when notifyDataSetChanged is called.
     */
    public void setPackageNameItems(List<String> items) {
        this.mPackageNameItems = items;
    }

    /**
     * A null list gives 0 rows.
     */
    public int getCount() {
        int result = 0;
        if (mPackageNameItems != null) {
            result = mPackageNameItems.size();
        }
        return result;
    }

    public Object getItem(int position) {
        Object result = null;
        if (mPackageNameItems != null) {
            result = mPackageNameItems.get(position);
        }
        return result;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row; otherwise inflates without attaching to the parent, which the
        // list view adds itself.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.notifications_list_item, parent, false);
        }
        String packageName = (String) getItem(position);
        StatusBarNotification sbn = mSbnList.get(position);

        Icon icon = null;
        // getSmallIcon needs API 23; below that the icon stays null and its view is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            icon = sbn.getNotification().getSmallIcon();
        }
        if (packageName != null) {
            TextView ps = (TextView) v.findViewById(R.id.package_name);
            ps.setText(packageName);
            // Both typefaces are set explicitly because a recycled row keeps whatever style it had
            // before.
            if (!mInitialPackageNameItems.contains(packageName)) {
                ps.setTypeface(null, Typeface.BOLD);
            } else {
                ps.setTypeface(null, Typeface.NORMAL);
            }
            ImageView iconView = (ImageView) v.findViewById(R.id.icon);
            // Visibility is reset both ways for the same reason: recycled rows keep the old state.
            if (icon != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                iconView.setImageIcon(icon);
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
        return v;
    }
}

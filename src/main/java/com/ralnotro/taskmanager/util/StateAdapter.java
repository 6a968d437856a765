/*
 * Backs a list with three kinds of rows (custom views, section captions and app items), plus one
 * shared null item returned for any out-of-range position. Reads and changes of the row list
 * synchronize on the adapter, so worker threads can fill it while the list reads it. getView
 * builds each row according to its type, and captions are the only rows reported as disabled.
 * notifyDisabled opens a 500 ms window, run by a helper thread, during which isItemClickable
 * rejects item rows.
 */
package com.ralnotro.taskmanager.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotro.taskmanager.R;

import java.util.ArrayList;

public class StateAdapter extends BaseAdapter {

    public static final int STATE_ENABLED = 0;
    public static final int STATE_DISABLED = 1;
    public static final int STATE_PROCESSING = 2;

    /**
     * For a caption with no explicit title, addCaption passes meta to getString, so meta then acts
     * as a string resource id.
     */
    public static final int META_ACTIVE = 0;
    public static final int META_BACKGROUND = 1;
    public static final int META_EXCLUDED = 2;

    /**
     * Must equal the number of row types 0..2. The null item's -1 matches the platform's
     * ignore-this-view-type value, so such views are not recycled.
     */
    private static final int TYPES = 3;

    private static final int TYPE_NULL = -1;
    private static final int TYPE_CUSTOM = 0;
    private static final int TYPE_CAPTION = 1;
    private static final int TYPE_ITEM = 2;

    public static class ListItem {

        /**
         * Both constructors set TYPE_ITEM; the adapter overwrites it afterwards for null, caption
         * and custom rows.
         */
        private int type;

        public final String title;
        public final String packageName;
        public String signature;
        public int meta;
        public int state;

        private View view; //TYPE_CUSTOM

        /**
         * Used for the null, caption and custom rows; -1 for state and meta marks "none".
         */
        private ListItem(final String message) {
            this.title = message;
            this.packageName = null;
            this.state = -1;
            this.meta = -1;
            type = TYPE_ITEM;
        }

        private ListItem(final String title, final String packageName, final String signature, int meta, boolean enable) {
            this.title = title;
            this.packageName = packageName;
            this.signature = signature;
            this.state = (enable ? STATE_ENABLED : STATE_DISABLED);
            type = TYPE_ITEM;
            this.meta = meta;
        }

        public boolean isNull() {
            return type == TYPE_NULL;
        }

        public boolean isCustom() {
            return type == TYPE_CUSTOM;
        }

        public boolean isCaption() {
            return type == TYPE_CAPTION;
        }

        public boolean isItem() {
            return type == TYPE_ITEM;
        }

    }

    private static class ViewHolder {
        public ImageView image;
        public TextView text1;
        public TextView text2;
        public TextView hint;
    }

    private final ArrayList<ListItem> mList;
    private final Context mContext;
    /**
     * Index 0 holds title colours and index 1 holds summary colours, taken from the preference
     * layout. It is null when the theme provides no layout.
     */
    private final ColorStateList []mTextColors;

    private final ListItem mNullItem;
    /**
     * The value 0 means no disable window is active.
     */
    private int mDisabledPosition;
    private DisableThread mDisableThread;

    public StateAdapter(Context context) {
        mList = new ArrayList<ListItem>();
        mNullItem = new ListItem(null);
        mDisabledPosition = 0;
        mDisableThread = null;

        mContext = context;
        mNullItem.type = TYPE_NULL;
        // Resolved once here, so a later theme change does not affect existing rows.
        mTextColors = Utils.getTextColors(context, android.R.attr.preferenceStyle);
    }

    public void wipeData() {
        synchronized(this) {
            mList.clear();
        }
    }

    /**
     * True for a caption with this meta that is directly followed by another caption, or by the
     * end of the list (the null item), that is, an empty section.
     */
    private boolean isSingleTitle(int position, int meta) {
        ListItem item = getData(position);
        return (!item.isNull() && item.isCaption() && item.meta == meta ? getData(position+1).isCaption() || getData(position+1).isNull() : false);
    }

    /**
     * Removes at most one empty section: the first caption with this meta that is followed by
     * another caption or by the end. With [capA(1), capB(2), item], calling removeSingleTitle(1)
     * drops index 0.
     */
    public void removeSingleTitle(int meta) {
        synchronized(this) {
            for(int i=0; i<mList.size(); i++) {
                if(isSingleTitle(i, meta)) {
                    mList.remove(i);
                    break;
                }
            }
        }
    }

    public ListItem getData(int position) {
        synchronized(this) {
            // Never returns null: positions out of range give the shared null item, so callers can
            // test isNull() instead.
            return (position >= 0 && position < mList.size() ? mList.get(position) : mNullItem);
        }
    }

    @Override
    public int getCount() {
        synchronized(this) {
            return mList.size();
        }
    }

    @Override
    public Object getItem(int position) { //items are obtained through getData
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Row types 0..2 let the list hand back only convert views of the same kind.
        return getData(position).type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPES;
    }

    private View makeCaption(View view, String text) {
        // A recycled view is reused only when it is a TextView. Otherwise the preference category
        // layout is inflated, and its title view is found by android.R.id.title when the root is
        // not itself a TextView.
        if(view == null || !(view instanceof TextView)) {
            view = LayoutInflater.from(mContext).inflate(getPreferenceCategoryId(), null, false);
        }
        TextView caption = (view instanceof TextView ? (TextView)view : (TextView)view.findViewById(android.R.id.title));
        if(caption != null) {
            caption.setText(text);
        }
        return view;
    }

    private int getPreferenceCategoryId() {
        // Resolves the theme's preferenceCategoryStyle layout and falls back to the platform's
        // preference_category when the theme defines none.
        int id = Utils.getResourceId(mContext, android.R.attr.preferenceCategoryStyle, android.R.attr.layout);
        return (id != 0 ? id : android.R.layout.preference_category);
    }

    @SuppressLint("NewApi") @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListItem item = getData(position);

        View result = null;
        if(item.isCustom()) {
            // Custom rows always return their stored view and ignore convertView.
            result = item.view;
        }
        else if(item.isCaption()) {
            result = makeCaption(convertView, item.title);
        }
        else if(item.isItem()) {
            View view = convertView;
            ViewHolder holder;
            // A convert view of the item type always carries a ViewHolder, because it was tagged
            // when first inflated here.
            if(view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.list, parent, false);

                holder = new ViewHolder();
                view.setTag(holder);
                holder.image = (ImageView)view.findViewById(android.R.id.icon);
                holder.text1 = (TextView)view.findViewById(android.R.id.text1);
                holder.text2 = (TextView)view.findViewById(android.R.id.text2);
                holder.hint = (TextView)view.findViewById(android.R.id.hint);

                if(mTextColors != null) {
                    holder.text1.setTextColor(mTextColors[0]);
                    holder.text2.setTextColor(mTextColors[1]);
                    holder.hint.setTextColor(mTextColors[1]);
                }
            }
            else {
                holder = (ViewHolder)view.getTag();
            }

            final boolean enabled = (item.state == STATE_ENABLED);
            if(Preferences.loadIcons) {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageDrawable(Utils.getApkIcon(item.packageName));

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // View.setAlpha(float) exists only from API 11, so on older devices disabled
                    // rows keep full icon alpha.
                    holder.image.setAlpha(enabled ? 1f : 0.5f);
                }
            }
            else {
                holder.image.setVisibility(View.GONE);
            }
            holder.text1.setText(item.title);
            holder.text2.setText(item.packageName);
			// The signature hint is hidden while the item is processing, and also when it is null
			// or empty.
			final String hint = (item.state == STATE_PROCESSING ? null : item.signature);
			holder.hint.setText(hint);
			holder.hint.setVisibility(hint == null || hint.length() <= 0 ? View.GONE : View.VISIBLE);

            view.setEnabled(enabled);
            holder.text1.setEnabled(enabled);
            holder.text2.setEnabled(enabled);
			holder.hint.setEnabled(enabled);
            result = view;
        }
        else {
            // For the null item, whatever convertView was passed in is handed back unchanged.
            result = convertView;
        }
        return result;
    }

    /**
     * The description argument is stored as the row's signature, which getView shows as the hint.
     */
    public void addItem(final String title, final String packageName, final String description, int meta, boolean enable) {
        synchronized(this) {
            mList.add(new ListItem(title, packageName, description, meta, enable));
        }
    }

    public void addCaption(String title, int meta) {
        ListItem item = new ListItem(title == null ? mContext.getString(meta) : title);
        item.type = TYPE_CAPTION;
        item.meta = meta;

        synchronized(this) {
            mList.add(item);
        }
    }

    public void addCustom(View view) {
        ListItem item = new ListItem(null);
        item.type = TYPE_CUSTOM;
        item.view = view;

        synchronized(this) {
            mList.add(item);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        ListItem item = getData(position);
        // Only captions give false here: custom, null and item rows are enabled, so headers cannot
        // be selected.
        return item.isCustom() || item.isNull() ? true : item.isItem();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false because caption rows report themselves disabled.
        return false;
    }

    public boolean isItemClickable(int position) {
        // The stored position is not compared with the given one. While it is positive, every item
        // row is unclickable, and a window opened with position 0 blocks nothing.
        return !(mDisabledPosition > 0 && getData(position).isItem());
    }

    public ListItem remove(int position) {
        synchronized(this) {
            return mList.remove(position);
        }
    }

    /**
     * position2 indexes the list after the removal, e.g. move(1, 3) on [a, b, c, d] gives [a, c,
     * d, b].
     */
    public ListItem move(int position1, int position2) {
        synchronized(this) {
            ListItem item = mList.remove(position1);
            mList.add(position2, item);
            return item;
        }
    }

    /**
     * Setting the position and starting in the constructor makes creation open the window; after
     * 500 ms the thread clears the position, unless it was interrupted.
     */
    private class DisableThread extends Thread {

        @Override
        public void run() {
            try {
                Thread.sleep(500);
            }
            catch(Exception e) {
                // An interrupt means a newer notifyDisabled owns the position now.
                return;
            }

            // An interrupt that arrives after the sleep has ended still stops the reset, so a
            // newer window keeps its position.
            if(!isInterrupted()) {
                mDisabledPosition = 0;
                mDisableThread = null;
            }
        }

        public DisableThread(int position) {
            mDisabledPosition = position;
            start();
        }

    }

    /**
     * Interrupting the previous thread keeps its delayed reset from ending the new window early.
     */
    public void notifyDisabled(int position) {
        if(mDisableThread != null) {
            mDisableThread.interrupt();
        }
        mDisableThread = new DisableThread(position);
    }

}

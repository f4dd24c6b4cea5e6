/*
 * Renders users in a single-choice list where a tap selects one row and clears the others. The
 * selection lives in static fields shared by every instance: a map from userId to checked state,
 * the CheckBox last marked as selected, and a placeholder bitmap decoded once. Each constructor
 * registers its user in the map and dispatches event 0 with its item when it starts checked.
 * release nulls the shared map and bitmap, so the next constructor starts a fresh map.
 */
package com.elmetia.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.UserItem;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.res.Res;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 单选适配器
 */
public class SingleChoiceAdapter extends BaseListItem {

    static class ViewHolder {
        ImageView avatar;
        TextView  name;
        CheckBox  checkBox;
        View      root;
    }

    private UserItem             item;

    /**
     * This is the box last bound or tapped as selected; a tap on another row unchecks it directly.
     */
    private static CheckBox      selectedCheckBox;

    /**
     * The map is keyed by userId, so rows with the same userId share one entry and the later
     * constructor's value wins.
     */
    private static HashMap<String, Boolean> checkedStates;

    private static Bitmap        placeholderBitmap;

    public SingleChoiceAdapter(FeedPage page, UserItem item, boolean checked) {
        setPage(page);

        this.item = item;

        // The map is created lazily by the first constructor, and again after any release has set
        // it to null.
        if (checkedStates == null) {
            checkedStates = new HashMap<String, Boolean>();
        }

        checkedStates.put(item.user.userId, checked);

        if (imageLoader == null) {
            imageLoader = new ImageViewLoader(this, BitmapHelper.getAvatarCache());
            imageLoader.setPlaceholder(Res.DrawableRes.kt_feed_card_default);
        }

        if (checked) {
            dispatchEvent(0, item);
        }
    }

    /**
     * 创建一个ViewHolder对象
     */
    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.avatar = (ImageView) view.findViewById(Res.IdRes.kt_user_avatar);
        holder.name = (TextView) view.findViewById(Res.IdRes.kt_user_name);
        holder.checkBox = (CheckBox) view.findViewById(Res.IdRes.kt_choice_check);
        holder.root = view;
        return holder;
    }

    /**
     * 将界面中可点击的部件进行与事件的绑定
     * 
     * @param holder
     */
    private void bindListeners(final ViewHolder holder) {
        holder.root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on a row that is already checked does nothing, so tapping can never leave
                // the list with no selection.
                if (!holder.checkBox.isChecked()) {
                    // Before any box has been remembered, this row's own box stands in, so the
                    // uncheck below acts on it and it is checked again further down.
                    if (selectedCheckBox == null) {
                        selectedCheckBox = holder.checkBox;
                    }
                    selectedCheckBox.setChecked(false);
                    // Example: with rows A (checked) and B, tapping B unchecks A's remembered box
                    // and finds B false in the map. It then sets A's entry to false, checks B's
                    // box, stores B as true, remembers B's box and dispatches 0 with B's item.
                    if (!checkedStates.get(getKey())) {
                        Iterator iter = checkedStates.entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            if ((Boolean) entry.getValue()) {
                                checkedStates.put((String) entry.getKey(), false);
                            }
                        }

                        holder.checkBox.setChecked(true);
                        checkedStates.put(getKey(), true);
                        selectedCheckBox = holder.checkBox;
                        
                        dispatchEvent(0, item);
                    }
                }
            }
        });
    }

    /**
     * 进行界面上各控件的赋值显示
     * 
     * @param holder
     *            界面需要显示部件的容器
     * @param bitmapDidLoad
     */
    private void bindView(ViewHolder holder, boolean bitmapDidLoad) {
        if (item == null || holder == null) {
            return;
        }

        // avatar
        if (!TextUtils.isEmpty(item.user.headUrl)) {
            // This call passes no bitmapDidLoad flag and sizes the image to avatarSize rather than
            // LIST_SIZE.
            this.imageLoader.loadImage(ImageViewLoader.sizedUrl(
                    item.user.headUrl, ImageConfig.avatarSize,
                    ImageConfig.avatarSize), holder.avatar);
        } else {
            // The bitmap is decoded on first need and shared by every row without a head URL,
            // until release clears it.
            if (placeholderBitmap == null) {
                placeholderBitmap = BitmapFactory.decodeResource(AppContext
                        .getContext().getResources(),
                        Res.DrawableRes.kt_usercenter_user);
            }
            holder.avatar.setImageBitmap(placeholderBitmap);
        }

        // name and check state
        holder.name.setText(item.user.nickname);
        // Reading the map rather than the view keeps a recycled CheckBox from showing the previous
        // user's state. A checked row also registers its box as the one the next tap unchecks.
        Boolean checked = checkedStates.get(getKey());
        holder.checkBox.setChecked(checked);
        if (checked) {
            selectedCheckBox = holder.checkBox;
        }
    }

    @Override
    public View getView(View convertView, boolean bitmapDidLoad) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            view = LayoutInflater.from(AppContext.getContext()).inflate(
                    Res.LayoutRes.kt_feed_single_choice_item, null);
            holder = createViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        bindView(holder, bitmapDidLoad);
        bindListeners(holder);
        return view;
    }

    @Override
    public FeedModel getModel() {
        return item.user;
    }

    @Override
    public void release() {
        checkedStates = null;
        placeholderBitmap = null;
        item = null;
        super.release();
    }

    public String getKey() {
        return item.user.userId;
    }
}

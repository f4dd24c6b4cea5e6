/*
 * Caches Android resource ids as public static ints, grouped into nested classes by resource type,
 * so later code reads plain ints instead of looking names up. loadResourceIds fills every field by
 * name through Resources.getIdentifier against the context's own package. Until it runs, each
 * field holds Java's default 0, and getIdentifier also returns 0 for a name it cannot find, so it
 * must be called before any field is read. The fields are mutable statics and are overwritten on
 * each call.
 */
package com.lanvotec.plugin.sns.resources;

import android.content.Context;
import android.content.res.Resources;

public class ResourceLoader {
    /**
     * Layout resource ids, used when inflating the views these layouts describe.
     */
    public static final class LayoutIds {
        public static int pullRefreshHeadLayout;
        public static int nativeAuthLayout;
    }

    /**
     * These hold the ids of integer resources, not their values; the number itself is read with
     * Resources.getInteger and the id.
     */
    public static final class IntegerIds {
        public static int maxImageHeight;
        public static int maxImageWidth;
    }

    /**
     * View ids looked up with type id. snsCloseButton uses the same name as
     * DrawableIds.closeButton but a different resource type, so the two lookups are separate and
     * can give different ids.
     */
    public static final class IdIds {

        public static int dialogMessage;
        public static int dialogNegativeButton;
        public static int dialogPositiveButton;
        public static int dialogTitle;
        public static int dialogTitleContainer;
        public static int dialogContentView;
        public static int pullRefreshProgress;
        public static int pullRefreshImage;
        public static int menuDialogTitle;
        public static int menuDialogItemButton;
        public static int menuDialogItemText;
        public static int menuDialogItemIcon;
        public static int menuDialogItemList;
        public static int menuDialogCancel;

        public static int snsCloseButton;
        public static int snsWebView;
        public static int snsScrollView;

        public static int authParentView;
    }

    /**
     * Drawable ids; closeButtonNormal and closeButtonPressed are looked up separately from
     * closeButton, under their own names.
     */
    public static final class DrawableIds {

        public static int pullRefreshArrow;
        public static int closeButton;
        public static int placeholderDrawable;
        public static int closeButtonNormal;
        public static int closeButtonPressed;
    }

    /**
     * Ids of dimen resources, not pixel sizes; the sizes come from Resources calls such as
     * getDimensionPixelSize with these ids.
     */
    public static final class DimenIds {

        public static int smallSize;
        public static int pullViewFontSize;
        public static int dialogListViewHeight;
        public static int dialogListViewItemHeight;
        public static int spacing;
        public static int bigSpacing;
        public static int superBigSpacing;
    }

    /**
     * Color resource ids, not color values; the color itself has to be read through Resources with
     * the id.
     */
    public static final class ColorIds {

        public static int loadingTextColor;
        public static int dialogButtonColor;
        public static int messageColor;
    }

    /**
     * Id of an array resource; its entries have to be read separately through Resources.
     */
    public static final class ArrayIds {
        public static int invalidDeviceIds;
    }

    // Resolves the resource ids by name from the host application's package.
    public static void loadResourceIds(Context context) {
        // getPackageName scopes every lookup to the context's package, so each name must exist
        // there with exactly the type given; a misspelt name or wrong type quietly stores 0 in the
        // field.
        Resources res = context.getResources();
        String packageName = context.getPackageName();
        IntegerIds.maxImageHeight = res.getIdentifier("lanvotec_foundation_max_imageheight", "integer", packageName);
        IntegerIds.maxImageWidth = res.getIdentifier("lanvotec_foundation_max_imagewidth", "integer", packageName);

        DimenIds.dialogListViewHeight = res.getIdentifier("lanvotec_dialog_listview_height", "dimen", packageName);
        DimenIds.dialogListViewItemHeight = res.getIdentifier("lanvotec_dialog_listview_item_height", "dimen", packageName);
        DimenIds.pullViewFontSize = res.getIdentifier("lanvotec_foundation_pull_view_font_size", "dimen", packageName);
        DimenIds.smallSize = res.getIdentifier("lanvotec_foundation_small", "dimen", packageName);
        DimenIds.spacing = res.getIdentifier("lanvotec_foundation_spacing", "dimen", packageName);
        DimenIds.bigSpacing = res.getIdentifier("lanvotec_foundation_spacing_big", "dimen", packageName);
        DimenIds.superBigSpacing = res.getIdentifier("lanvotec_foundation_spacing_superbig", "dimen", packageName);

        DrawableIds.pullRefreshArrow = res.getIdentifier("lanvotec_pull_refreshview_arrow", "drawable", packageName);
        DrawableIds.closeButton = res.getIdentifier("elmetia_plugin_sns_button_close", "drawable", packageName);
        DrawableIds.closeButtonNormal = res.getIdentifier("elmetia_plugin_sns_button_close_normal", "drawable", packageName);
        DrawableIds.closeButtonPressed = res.getIdentifier("elmetia_plugin_sns_button_close_pressed", "drawable", packageName);
        DrawableIds.placeholderDrawable = res.getIdentifier("elmetia_plugin_sns_null", "drawable", packageName);

        ColorIds.messageColor = res.getIdentifier("elmetia_plugin_sns_message_color", "color", packageName);
        ColorIds.loadingTextColor = res.getIdentifier("elmetia_plugin_sns_dialog_loading_text_color", "color", packageName);
        ColorIds.dialogButtonColor = res.getIdentifier("elmetia_plugin_dialog_button_color", "color", packageName);

        LayoutIds.pullRefreshHeadLayout = res.getIdentifier("lanvotec_pull_refreshview_head", "layout", packageName);
        LayoutIds.nativeAuthLayout = res.getIdentifier("elmetia_plugin_sns_native_auth", "layout", packageName);

        IdIds.dialogMessage = res.getIdentifier("lanvotec_dialog_message", "id", packageName);
        IdIds.dialogNegativeButton = res.getIdentifier("lanvotec_dialog_negative_button", "id", packageName);
        IdIds.dialogPositiveButton = res.getIdentifier("lanvotec_dialog_positive_button", "id", packageName);
        IdIds.dialogTitle = res.getIdentifier("lanvotec_dialog_title", "id", packageName);
        IdIds.dialogTitleContainer = res.getIdentifier("lanvotec_dialog_title_container", "id", packageName);
        IdIds.dialogContentView = res.getIdentifier("lanvotec_dialog_contentview", "id", packageName);
        IdIds.pullRefreshProgress = res.getIdentifier("lanvotec_pull_refreshview_progress", "id", packageName);
        IdIds.pullRefreshImage = res.getIdentifier("lanvotec_pull_refreshview_image", "id", packageName);
        IdIds.menuDialogTitle = res.getIdentifier("lanvotec_menu_dialog_title", "id", packageName);
        IdIds.menuDialogItemButton = res.getIdentifier("lanvotec_menu_dialog_item_button", "id", packageName);
        IdIds.menuDialogItemText = res.getIdentifier("lanvotec_menu_dialog_item_text", "id", packageName);
        IdIds.menuDialogItemIcon = res.getIdentifier("lanvotec_menu_dialog_item_icon", "id", packageName);
        IdIds.menuDialogItemList = res.getIdentifier("lanvotec_menu_dialog_item_list", "id", packageName);
        IdIds.menuDialogCancel = res.getIdentifier("lanvotec_menu_dialog_cancel", "id", packageName);

        IdIds.snsCloseButton = res.getIdentifier("elmetia_plugin_sns_button_close", "id", packageName);
        IdIds.snsWebView = res.getIdentifier("elmetia_plugin_sns_webview", "id", packageName);
        IdIds.snsScrollView = res.getIdentifier("elmetia_plugin_sns_scrollview", "id", packageName);

        ArrayIds.invalidDeviceIds = res.getIdentifier("lanvotec_invalid_deviceids", "array", packageName);

        // Each lookup stands alone, so the order of these assignments does not matter, and this
        // one can stay after ArrayIds.
        IdIds.authParentView = res.getIdentifier("elmetia_plugin_auth_parentview", "id", packageName);
    }
}

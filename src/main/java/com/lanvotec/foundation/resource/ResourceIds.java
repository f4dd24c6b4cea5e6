/*
 * Looks up each resource this library uses by name at run time and stores its id in a static field
 * of a nested holder class. The holders cover animations, arrays, colors, dimensions, drawables,
 * view ids, integers and a layout. The ids come from Resources.getIdentifier in the app's own
 * package rather than from a compiled constant. loadResourceIds must run before any field is read:
 * until then every field holds 0. A lookup whose name is not found also leaves 0, which Resources
 * treats as no resource.
 */
package com.lanvotec.foundation.resource;

import android.content.Context;
import android.content.res.Resources;

public class ResourceIds {
    /**
     * Holder for array resource ids; like the sibling holders, its fields are filled by
     * loadResourceIds and stay 0 before that call.
     */
    public final static class ArrayIds{
        public static int invalidDeviceIds;
    }

    public final static class ColorIds{
        public static int themeColor;
    }

    public final static class DrawableIds{
        public static int circleBg;
        public static int clearInputButton;
        public static int pullRefreshviewArrow;
    }

    public final static class IdIds{
        public static int dialogContentview;
        public static int dialogMessage;
        public static int dialogNegativeButton;
        public static int dialogPositiveButton;
        public static int dialogTitle;
        public static int dialogTitleContainer;
        public static int menuDialogCancel;
        public static int menuDialogItemButton;
        public static int menuDialogItemIcon;
        public static int menuDialogItemList;
        public static int menuDialogItemText;
        public static int menuDialogTitle;
        public static int pullRefreshviewProgress;
    }

    /**
     * Read by Foundation.loadIntegers; if either id stays 0, Resources.getInteger there throws,
     * the error is logged, and that size falls back to 1024.
     */
    public final static class IntegerIds{
        public static int maxImageHeight;
        public static int maxImageWidth;
    }

    public final static class LayoutIds{
        public static int pullRefreshviewHead;
    }

    public final static class DimenIds{
        public static int dialogListviewHeight;
        public static int dialogListviewItemHeight;
        public static int foundationPullViewFontSize;
        public static int foundationSmall;
        public static int foundationSpacing;
        public static int foundationSpacingBig;
        public static int foundationSpacingSuperbig;
    }

    public final static class AnimIds {
        public static int breath;
        public static int iconScale;
    }

    /**
     * Each name is resolved against the package reported by context, so the resources must be
     * present in the calling app's merged resources. An unmatched name yields 0 instead of an
     * exception, so a misspelled name only shows up later, when that id is used.
     */
    public static void loadResourceIds(Context context){
        Resources rs = context.getResources();
        final String packageName = context.getPackageName();
        AnimIds.breath = rs.getIdentifier("lanvotec_breath", "anim", packageName);
        AnimIds.iconScale = rs.getIdentifier("lanvotec_icon_scale", "anim", packageName);
        ArrayIds.invalidDeviceIds = rs.getIdentifier("lanvotec_invalid_deviceids", "array", packageName);
        // This name uses the kt_ prefix, unlike the lanvotec_ names around it; a resource rename
        // must keep it exactly.
        ColorIds.themeColor = rs.getIdentifier("kt_theme_color", "color", packageName);
        // These give only resource references; callers still need Resources to turn them into
        // pixel sizes.
        DimenIds.dialogListviewHeight = rs.getIdentifier("lanvotec_dialog_listview_height", "dimen", packageName);
        DimenIds.dialogListviewItemHeight = rs.getIdentifier("lanvotec_dialog_listview_item_height", "dimen", packageName);
        DimenIds.foundationPullViewFontSize = rs.getIdentifier("lanvotec_foundation_pull_view_font_size", "dimen", packageName);
        DimenIds.foundationSmall = rs.getIdentifier("lanvotec_foundation_small", "dimen", packageName);
        DimenIds.foundationSpacing = rs.getIdentifier("lanvotec_foundation_spacing", "dimen", packageName);
        DimenIds.foundationSpacingBig = rs.getIdentifier("lanvotec_foundation_spacing_big", "dimen", packageName);
        DimenIds.foundationSpacingSuperbig = rs.getIdentifier("lanvotec_foundation_spacing_superbig", "dimen", packageName);
        DrawableIds.circleBg = rs.getIdentifier("lanvotec_circle_bg", "drawable", packageName);
        DrawableIds.clearInputButton = rs.getIdentifier("lanvotec_clear_input_button", "drawable", packageName);
        DrawableIds.pullRefreshviewArrow = rs.getIdentifier("lanvotec_pull_refreshview_arrow", "drawable", packageName);
        // These are view ids; a match needs an id declared under exactly this name somewhere in
        // the app's resources.
        IdIds.dialogContentview = rs.getIdentifier("lanvotec_dialog_contentview", "id", packageName);
        IdIds.dialogMessage = rs.getIdentifier("lanvotec_dialog_message", "id", packageName);
        IdIds.dialogNegativeButton = rs.getIdentifier("lanvotec_dialog_negative_button", "id", packageName);
        IdIds.dialogPositiveButton = rs.getIdentifier("lanvotec_dialog_positive_button", "id", packageName);
        IdIds.dialogTitle = rs.getIdentifier("lanvotec_dialog_title", "id", packageName);
        IdIds.dialogTitleContainer = rs.getIdentifier("lanvotec_dialog_title_container", "id", packageName);
        IdIds.menuDialogCancel = rs.getIdentifier("lanvotec_menu_dialog_cancel", "id", packageName);
        IdIds.menuDialogItemButton = rs.getIdentifier("lanvotec_menu_dialog_item_button", "id", packageName);
        IdIds.menuDialogItemIcon = rs.getIdentifier("lanvotec_menu_dialog_item_icon", "id", packageName);
        IdIds.menuDialogItemList = rs.getIdentifier("lanvotec_menu_dialog_item_list", "id", packageName);
        IdIds.menuDialogItemText = rs.getIdentifier("lanvotec_menu_dialog_item_text", "id", packageName);
        IdIds.menuDialogTitle = rs.getIdentifier("lanvotec_menu_dialog_title", "id", packageName);
        IdIds.pullRefreshviewProgress = rs.getIdentifier("lanvotec_pull_refreshview_progress", "id", packageName);
        // The resource names end in imageheight and imagewidth with no separator, unlike the field
        // names, and must be kept exactly on any rename.
        IntegerIds.maxImageHeight = rs.getIdentifier("lanvotec_foundation_max_imageheight", "integer", packageName);
        IntegerIds.maxImageWidth = rs.getIdentifier("lanvotec_foundation_max_imagewidth", "integer", packageName);
        // The lookup is scoped to the layout type, so a resource with this name under another type
        // still yields 0 here.
        LayoutIds.pullRefreshviewHead = rs.getIdentifier("lanvotec_pull_refreshview_head", "layout", packageName);
    }
}

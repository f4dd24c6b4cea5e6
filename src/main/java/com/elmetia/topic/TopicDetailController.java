/*
 * Drives the topic publish page: a text box with a length counter, one reusable image view and a
 * publish button. An image can come from a file path or screenshot flag in the intent, or from the
 * picker opened by the add-image click. Each route reaches the UI thread through handleMessage on
 * the page handler. addImage attaches the image view and starts compressAndStore, whose worker
 * thread encodes JPEG bytes; the UI thread then stores those bytes in imageBytes and sends message
 * 3 to show the thumbnail and end loading. publishTopic uploads the text and stored bytes, then
 * dismisses the standalone panel or re-enters the page.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.core.AppContext;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.login.LoginManager;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.state.InputField;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.Toaster;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.ui.InputLengthCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TopicDetailController extends
        LifeCyclePage {

    /**
     * Sent with the new topic; read from the category-id extra, and 0 when that extra or the whole
     * intent is absent.
     */
    private int categoryId = 0;
    private ViewEnabledState inputBarHelper;
    private InputField contentChecker;
    /**
     * Written and read on the UI thread. Cleared on destroy and recreated empty by
     * getImageBytes.
     */
    private LinkedHashMap<Uri, byte[]> imageBytes;
    ViewGroup imageContainer;
    ImageView deleteImageButton, previewImage;
    View imageItem;
    /**
     * Counts screenshot retries for message 4; it is never reset, so the six-retry limit lasts for
     * the page's lifetime.
     */
    private int retryCount;
    /**
     * When set, loadInitialImage captures a screenshot and imagePath is ignored.
     */
    private boolean screenshot;
    private String imagePath;
    private String description;
    /**
     * Standalone mode makes the header full screen and makes a successful publish dismiss the
     * panel.
     */
    private boolean standaloneMode;

    /**
     * Used for message 1 images; a null bitmap leaves the page unchanged.
     */
    private void showImage(Bitmap bmp, Uri uri) {
        if (bmp != null) {
            addImage(bmp, uri);
            getContentView().findViewById(Res.IdRes.add_image)
                    .setVisibility(View.GONE);
            getContentView().findViewById(Res.IdRes.image_container)
                    .setVisibility(View.VISIBLE);
        }
    }

    /**
     * Encodes the image as JPEG off the UI thread and posts a thumbnail back.
     */
    private synchronized void compressAndStore(final Uri uri,
            final Bitmap bitmap) {

        // synchronized covers only starting the thread. Encoding runs outside the lock, and the map
        // write is posted to the UI thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The full bitmap is encoded at ImageConfig.jpegQuality, and these bytes, not the
                // bitmap, are what publishTopic uploads.
                final byte[] datas = BitmapUtil
                        .bitmapToJpeg(bitmap, ImageConfig.jpegQuality);

                int size = getHostContext().getResources()
                        .getDimensionPixelSize(Res.DimenRes.image_thumbnail_size);

                // The thumbnail is decoded back from the JPEG bytes to fit a square of the
                // thumbnail dimension, so the preview shows the encoded image.
                final Bitmap bitmap = BitmapUtil.optimizeBitmap(datas, size, size);
                // The bytes are stored on the UI thread before the thumbnail message is sent, and
                // only while this image is still shown, so a deleted image is not published.
                // Message 3 resets contentChecker and stops loading even when the thumbnail is
                // null.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        boolean current = imageItem.getParent() != null
                                && imageItem.getTag() == uri;
                        if (current) {
                            getImageBytes().put(uri, datas);
                        }
                        getHandler().obtainMessage(3, current ? bitmap : null)
                                .sendToTarget();
                    }
                });
            }
        }).start();
    }

    public TopicDetailController(Context context, Intent intent,
            HashMap<String, Object> params) {
        super(context, intent, params);
        // A null intent leaves every extra at its default: no description, no path, no screenshot
        // and not standalone.
        categoryId = intent == null ? 0 : intent.getIntExtra(
                "category-id", 0);
        if (intent != null) {
            this.description = intent.getStringExtra("ui-description");
            this.screenshot = intent.getBooleanExtra("screenshot", false);
            this.imagePath = intent.getStringExtra("ui-path");
            this.standaloneMode = intent.getBooleanExtra("standalone-mode", false);
        }
    }

    /**
     * Currently accepts any content.
     */
    private boolean isContentValid(String text) {
        return true;
    }

    private void addImage(Bitmap bmp, final Uri uri) {
        Activity a = (Activity)getHostContext();

        // A Uri that is already stored is not added again; the loading the caller started ends
        // here, since no message 3 will follow.
        if (getImageBytes().containsKey(uri)) {
            stopLoading();
        }
        else {
            // The listeners are set each time because the single imageItem is reused and they
            // capture this uri.
            deleteImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the view and the bytes. notifyStates then re-runs
                    // contentChecker, whose isValid counts stored images, and the add-image button
                    // is shown again.
                    imageContainer.removeView(imageItem);
                    getImageBytes().remove(uri);
                    contentChecker.notifyStates();
                    getContentView().findViewById(Res.IdRes.add_image)
                            .setVisibility(View.VISIBLE);
                    imageContainer.setVisibility(View.GONE);
                }
            });

            previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageUtils.showImageViewer(
                            getImageBytes().get(uri), null, null,
                            TopicDetailController.this);
                }
            });
            // compressAndStore checks this tag before storing bytes, so bytes for a removed or
            // replaced image are dropped.
            imageItem.setTag(uri);
            imageContainer.addView(imageItem);
            getContentView().findViewById(Res.IdRes.add_image)
                    .setVisibility(View.GONE);
            compressAndStore(uri, bmp);
        }
    }

    private void loadInitialImage() {
        if (screenshot) {
            // Message 4 starts the first capture attempt 200 ms later; the screenshot flag takes
            // priority over any path.
            getHandler().sendEmptyMessageDelayed(4, 200);
        }
        else if (imagePath != null) {
            // load the image on a worker thread
            final String path = imagePath;
            if (!TextUtils.isEmpty(path)) {
                new Thread() {
                    public void run() {
                        // Decoded off the UI thread to fit 1024 by 1024; a failed decode sends
                        // nothing, so no image appears.
                        Bitmap bmp = BitmapUtil.optimizeBitmap(path, 1024,
                                1024);
                        if (bmp != null) {
                            Handler h = getHandler();
                            HashMap<String, Object> data = new HashMap<String, Object>();
                            data.put("uri", Uri.fromFile(new File(path)));
                            data.put("image", bmp);

                            // The file Uri becomes the map key, just as picked and captured images
                            // are keyed by their own Uri.
                            h.sendMessage(h.obtainMessage(1, data));
                        }
                    }
                }.start();
            }
        }
    }

    private void publishTopic() {
        // Nothing is published unless handleUserTokenExpiredDefault returns true.
        if (PageUtils.handleUserTokenExpiredDefault(this)) {
            EditText et = (EditText)getContentView().findViewById(
                        Res.IdRes.topic_content);
            if (isContentValid(et.getEditableText().toString())) {
                final Context context = getHostContext();
                String text = et.getEditableText().toString();

                KeyboardUtil.hideKeyboard(getRootView());

                ArrayList<byte[]> images = new ArrayList<byte[]>();
                ArrayList<Entry<Uri, byte[]>> entries = new ArrayList<Entry<Uri, byte[]>>();
                // Iterating the LinkedHashMap keeps the order in which images were stored, and
                // that order becomes the upload order.
                Set<Entry<Uri, byte[]>> images2 = getImageBytes().entrySet();
                Iterator<Entry<Uri, byte[]>> ite = images2.iterator();

                while (ite.hasNext()) {
                    Entry<Uri, byte[]> entry = ite.next();
                    entries.add(entry);
                    if (!"".equals(entry.getValue())) {
                        images.add(entry.getValue());
                    }
                }
                scheduleLoading(true, true);
                // The request is tagged on the page, and stopLoading runs first in the callback
                // whatever the outcome.
                addRequestTag(TopicApi.createTopic(text, categoryId,
                        images, new KTNetRequestListener() {
                            @Override
                            public void onNetRequestComplete(KTNetRequest req,
                                    boolean success, Object result, Object error) {

                                stopLoading();

                                if (success) {
                                    // The logged-in user's topicCount rises by one locally before
                                    // the kt.createdtopic event is posted.
                                    LoginManager.getLoginUser().topicCount++;

                                    NotificationCenter
                                            .postNotification("kt.createdtopic");

                                    // Standalone pages, as opened by the TopicActions share
                                    // helpers, schedule the panel's dismissal; otherwise onEnter
                                    // runs again on this page.
                                    if (standaloneMode) {
                                        openWithAnimation(getHostContext(), null,
                                                null);
                                        PanelManager.scheduleDismiss();
                                    }
                                    else {
                                        TopicDetailController.this.onEnter(context);
                                    }
                                }
                                else {
                                    // On failure the error is cast to KTError and its description
                                    // is shown in a toast.
                                    KTError errorMessage = (KTError)error;

                                    KTLog.d("YpPublishTopicPage",
                                            "denny all friend request, errorCode = "
                                                    + errorMessage.code);
                                    Toaster.show(errorMessage.description);
                                }
                            }

                        }));

            }
        }
    }

    private HashMap<Uri, byte[]> getImageBytes() {
        if (imageBytes == null) {
            imageBytes = new LinkedHashMap<Uri, byte[]>();
        }
        return imageBytes;
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams dp = new DialogViewFactory.DialogParams();
        // Full screen only in standalone mode; the one added header button calls publishTopic.
        dp.fullScreen = standaloneMode;
        dp.showCloseButton = true;
        dp.addButtonWithOptions(
                Res.DrawableRes.ic_publish,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publishTopic();
                    }
                }, 1, false);
        return DialogViewFactory.buildDialogView(context,
                this,
                dp);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);

        final EditText et = (EditText)view.findViewById(Res.IdRes.topic_content);
        et.setHint(context.getString(Res.ResString.topic_content_hint));

        et.setMaxLines(1000);
        // The ui-description extra prefills the text; a null description leaves the box empty.
        et.setText(description);

        // The view with id 1 is wrapped here; contentChecker becomes its condition below, and
        // refresh applies that condition once at the start.
        inputBarHelper = new ViewEnabledState(
                view.findViewById(1));

        contentChecker = new InputField(et) {
            @Override
            public boolean isValid() {
                // Valid when the trimmed text is non-empty or at least one image is stored. Three
                // spaces with no image are invalid; the same spaces with a stored image are valid.
                return !TextUtils.isEmpty(et.getText().toString().trim())
                        || getImageBytes().size() > 0;
            }
        };

        inputBarHelper.addCondition(contentChecker);

        inputBarHelper.refresh();

        TextView counter = (TextView)view.findViewById(Res.IdRes.text_counter);

        imageContainer = (ViewGroup)getContentView().findViewById(Res.IdRes.image_container);

        // The single image view is inflated without being attached, and addImage adds it later.
        // The context from AppContext must be an Activity for this cast.
        imageItem = ((Activity)AppContext.getContext()).getLayoutInflater().inflate(
                Res.LayoutRes.image_item,
                imageContainer, false);

        previewImage = (ImageView)imageItem
                .findViewById(Res.IdRes.image_preview);
        deleteImageButton = (ImageView)imageItem
                .findViewById(Res.IdRes.image_delete);

        View addImageButton = view.findViewById(Res.IdRes.add_image);

        // The add-image button stays visible if either feature switch is on, and is hidden only
        // when both are off.
        if (!FeatureSwitch.isEnabled(4096L) &&
                !FeatureSwitch.isEnabled(2048L)) {
            addImageButton.setVisibility(View.GONE);
        }

        new InputLengthCounter(context).bind(this, et, counter, 1000);

        // Initial loading starts only after imageItem and its child views exist, because addImage
        // uses them.
        loadInitialImage();

        // The share action that opened this page is marked handled, so hasPendingShareImage and
        // hasPendingShareScreenshot now return false.
        TopicActions.clearPendingShares();

        showContent();
    }

    @Override
    public int[] getClickableIds() {
        // Only add_image is routed to onClick.
        return new int[] {
            Res.IdRes.add_image,
        };
    }

    @Override
    protected int getLayoutId() {
        return Res.LayoutRes.publish_topic_page;
    }

    @Override
    public void onDestroy(Context context) {

        // Dropping the map releases the JPEG bytes; the posted work and the capture callback check
        // isDestroyed before going on.
        imageBytes = null;
        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message codes: 1 shows a loaded image, 2 opens the picker, 3 applies a finished
        // thumbnail, and 4 tries a screenshot capture.
        switch (msg.what) {
            case 1:
                // an image was loaded
                @SuppressWarnings("unchecked")
                HashMap<String, Object> data = (HashMap<String, Object>)msg.obj;
                Uri u = (Uri)data.get("uri");
                showImage((Bitmap)data.get("image"), u);
                // Case 1 returns true directly, while every other case goes on to
                // super.handleMessage.
                return true;
            case 2:
                // let the user pick an image
                if (getImageBytes().size() < 1) {
                    PopupMenuUtil.PopupMenuParams p = new PopupMenuUtil.PopupMenuParams();
                    fillBounds(p);

                    ImagePicker.pick((Activity)getHostContext(),
                            getContentView().findViewById(Res.IdRes.add_image), true,
                            false, new ImagePicker.PickCallback() {
                                @Override
                                public void onImagePicked(byte currentType,
                                        Bitmap bmp, Uri uri) {
                                    if (bmp != null) {
                                        // The loading started here ends with message 3 after
                                        // compression, or at once inside addImage if the uri is
                                        // already stored.
                                        startLoading();
                                        addImage(bmp, uri);
                                        getContentView().findViewById(
                                                Res.IdRes.add_image)
                                                .setVisibility(View.GONE);
                                        getContentView()
                                                .findViewById(
                                                        Res.IdRes.image_container)
                                                .setVisibility(View.VISIBLE);
                                    }
                                }
                            }, p);

                }
                break;
            case 3:
                // the thumbnail is ready
                Bitmap bmp = (Bitmap)msg.obj;
                // notifyStates re-runs isValid, which now sees the stored bytes, or their absence
                // when the image was dropped.
                contentChecker.notifyStates();
                if (bmp != null) {
                    previewImage.setImageBitmap(bmp);
                }
                stopLoading();
                break;
            case 4:
                // fetch the screenshot, retrying up to six times
                ImagePicker.captureScreenshot((Activity)getHostContext(), false,
                        new ImagePicker.PickCallback() {

                            @Override
                            public void onImagePicked(byte currentType,
                                    Bitmap bitmap, Uri uri) {
                                // The capture callback can arrive after the page is destroyed, in
                                // which case it does nothing.
                                if (isDestroyed()) {
                                    return;
                                }
                                if (bitmap != null) {
                                    Handler h = getHandler();

                                    // Removing queued retries keeps a later attempt from adding a
                                    // second image.
                                    h.removeMessages(4);

                                    PageUtils.showPickedImage(
                                            getHostContext()
                                                    .getContentResolver(),
                                            uri);

                                    Map<String, Object> hash = new HashMap<String, Object>();

                                    hash.put("uri", uri);
                                    hash.put("image", bitmap);

                                    // The captured image then follows the same message 1 path as a
                                    // file image.
                                    h.sendMessage(h.obtainMessage(1, hash));
                                }
                                else if (retryCount < 6) {
                                    getHandler().sendEmptyMessageDelayed(4,
                                            200);
                                    retryCount++;
                                }
                            }
                        });
                break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Activity a = (Activity)getHostContext();
        if (id == Res.IdRes.add_image) {

            // The pick is posted as message 2 instead of running inside the click handler.
            getHandler().sendEmptyMessageDelayed(2, 0);
        }
    }

}

/*
 * Lets the user write a reply to the topic passed in under "model", optionally with one image, and
 * sends it through TopicApi.createReply. Tapping the add-image button posts handler message 0,
 * which opens the image picker. A picked bitmap becomes a tile in addImage and is compressed to
 * JPEG on a worker thread, then message 2 sets the thumbnail and re-runs validation. The
 * attachments map is shared by the tile listeners, the validator and submitReply, and the send
 * control stays enabled only while there is non-blank text or a stored image. A successful send
 * raises reply counters, posts "kt.createdreply" and closes the page.
 */
package com.elmetia.topic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.lanvotec.notify.Notification;
import com.lanvotec.notify.NotificationCenter;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.core.FeatureSwitch;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.PageUtils;
import com.elmetia.core.panel.PopupMenuUtil;
import com.elmetia.login.LoginManager;
import com.elmetia.community.Topic;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.state.InputField;
import com.elmetia.state.ViewEnabledState;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.Toaster;
import com.elmetia.ui.InputLengthCounter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ReplyComposePage extends LifeCyclePage {
    /**
     * Enabled state of the view with id 1, driven by submitValidator and disposed in onDestroy.
     */
    private ViewEnabledState inputBar;
    private InputField submitValidator;
    /**
     * JPEG bytes keyed by the picked Uri, kept in insertion order; created lazily by
     * getAttachments and dropped in onDestroy.
     */
    private LinkedHashMap<Uri, byte[]> attachments;
    private Topic topicModel;

    public ReplyComposePage(Context host, Intent open, HashMap<String, Object> data) {
        super(host, open, data);
        // Precondition: data must hold the Topic under "model"; a null map throws here, and a
        // missing entry leaves topicModel null until submitReply reads topicId and replyCount.
        topicModel = (Topic) data.get("model");
    }

    private void addImage(Bitmap bm, final Uri key) {
        final Activity activity = (Activity) getHostContext();
        // Ends the loading state that the picker callback starts just before calling this method.
        stopLoading();

        // A Uri already stored is not added twice; entries are only written by the worker thread
        // in saveAttachment, so a key counts as present only once its compression has finished.
        if (getAttachments().containsKey(key)) {
            return;
        }

        final View root = getContentView();
        final ViewGroup container = (ViewGroup) root.findViewById(R.id.reply_image_container);
        final View item = activity.getLayoutInflater().inflate(R.layout.reply_image_item, container, false);
        ImageView image = (ImageView) item.findViewById(R.id.reply_image);
        ImageView action = (ImageView) item.findViewById(R.id.reply_image_delete);
        final View addImageAction = root.findViewById(R.id.reply_add_image);

        // Deleting the tile also drops its bytes, re-runs validation so an image-only reply
        // disables sending, hides the panel and brings back the add-image button.
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                container.removeView(item);
                getAttachments().remove(key);

                submitValidator.notifyStates();
                root.findViewById(R.id.reply_image_panel).setVisibility(View.GONE);
                addImageAction.setVisibility(View.VISIBLE);
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yields null if tapped before the worker thread has stored the compressed bytes.
                byte[] buffer = getAttachments().get(key);
                PageUtils.showImageViewer(buffer, null, null, ReplyComposePage.this);
            }
        });
        container.addView(item);
        // Hiding the add button leaves room for a single tile.
        addImageAction.setVisibility(View.GONE);
        saveAttachment(key, bm);

    }

    // Compresses the picked image off the UI thread and posts a thumbnail back to the handler.
    private synchronized void saveAttachment(final Uri key, final Bitmap bm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = BitmapUtil.bitmapToJpeg(bm, ImageConfig.jpegQuality);
                getAttachments().put(key, buffer);

                // The thumbnail is square, both sides taken from reply_thumbnail_size.
                int nimension = getHostContext().getResources().getDimensionPixelSize(R.dimen.reply_thumbnail_size);
                Bitmap thumb = BitmapUtil.optimizeBitmap(buffer, nimension, nimension);
                // Message 2 is handled in handleMessage, which refreshes submitValidator and sets
                // this bitmap on the reply image.
                getHandler().obtainMessage(2, thumb).sendToTarget();
            }
        }).start();
    }

    private void submitReply() {
        // Sending goes ahead only when this token check returns true; otherwise nothing is sent
        // and loading never starts.
        if (PageUtils.handleUserTokenExpiredDefault(this)) {
            View root = getContentView();
            EditText edit = (EditText) root.findViewById(R.id.reply_input);

            final Activity activity = (Activity) getHostContext();
            String content = edit.getEditableText().toString();
            scheduleLoading(true, true);
            KeyboardUtil.hideKeyboard(getContentView());

            // Copies the bytes in the map's insertion order into the list the API takes; an empty
            // list sends a text-only reply.
            ArrayList<byte[]> list = new ArrayList<byte[]>();
            Collection<byte[]> values = getAttachments().values();
            Iterator<byte[]> i = values.iterator();
            while (i.hasNext()) {
                list.add(i.next());
            }

            // On success the topic's and the logged-in user's reply counts are raised locally and
            // "kt.createdreply" is posted, which TopicListPage observes to reload; on failure
            // parameter is read as a KTError and its description is shown while the page stays
            // open.
            int req = TopicApi.createReply(content, list, topicModel.topicId, new KTNetRequestListener() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object parameter) {
                    stopLoading();
                    if (success) {
                        topicModel.replyCount++;
                        LoginManager.getLoginUser().replyCount++;
                        
                        NotificationCenter.postNotification(new Notification(
                                "kt.createdreply"
                                ));
                        dismissPage(ReplyComposePage.this);
                    } else {
                        KTError error = (KTError) parameter;
                        Toaster.show(error.description);
                    }
                }
            });
            // Registers the returned request id with the page.
            addRequestTag(req);
        }
    }

    /**
     * Lazily creates the map, so a call after onDestroy has cleared it gets a new empty map rather
     * than null.
     */
    private HashMap<Uri, byte[]> getAttachments() {
        if (attachments == null) {
            attachments = new LinkedHashMap<Uri, byte[]>();
        }
        return attachments;
    }

    @Override
    protected View createHeaderView(Context context) {
        DialogViewFactory.DialogParams titleParams = new DialogViewFactory.DialogParams();
        titleParams.showCloseButton = true;
        titleParams.addButtonWithOptions(
                R.drawable.reply_send,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View paramAnonymousView) {
                        submitReply();
                    }
                }, 1, false);
        return DialogViewFactory.buildDialogView(context, this, titleParams);
    }

    @Override
    protected void onViewCreated(Context context, View root) {
        super.onViewCreated(context, root);
        final EditText current = (EditText) root.findViewById(R.id.reply_input);
        current.setMaxLines(1000);
        View left = root.findViewById(R.id.reply_image_panel);
        View right = root.findViewById(R.id.reply_add_image);
        // The image panel starts hidden and is shown by the picker callback.
        left.setVisibility(View.GONE);
        // The add-image button is hidden unless at least one of feature flags 4096 and 2048 is
        // enabled.
        if (!FeatureSwitch.isEnabled(4096L) && !FeatureSwitch.isEnabled(2048L)) {
            right.setVisibility(View.GONE);
        }

        TextView length = (TextView) root.findViewById(R.id.reply_input_length);
        inputBar = new ViewEnabledState(root.findViewById(1));
        // Valid when the trimmed text is non-empty or an image is stored: "   " alone is invalid,
        // "   " plus one stored image is valid.
        submitValidator = new InputField(current) {

            @Override
            public boolean isValid() {
                String content = current.getText().toString().trim();
                return !TextUtils.isEmpty(content) || getAttachments().size() > 0;
            }
        };
        inputBar.addCondition(submitValidator);
        // Sets the initial enabled state before anything is typed.
        inputBar.refresh();

        Activity activity = (Activity) getHostContext();
        // Binds a length counter with a 1000 limit to the input and the reply_input_length view.
        new InputLengthCounter(activity).bind(this, current, length, 1000);
        current.setFocusable(true);
        current.setFocusableInTouchMode(true);
        current.requestFocus();
        KeyboardUtil.showKeyboard(getHostContext());

        showContent();
    }

    @Override
    public int[] getClickableIds() {
        return new int[] {
                R.id.reply_add_image
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.reply_compose;
    }

    @Override
    public void onDestroy(Context context) {
        attachments = null;
        topicModel = null;
        inputBar.dispose();

        super.onDestroy(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            HashMap<Uri, byte[]> nav = getAttachments();
            // The picker opens only while no image is stored, keeping a reply to a single
            // attachment.
            if (nav.size() < 1) {
                PopupMenuUtil.PopupMenuParams params = new PopupMenuUtil.PopupMenuParams();
                fillBounds(params);
                ImagePicker.pick(((Activity) getHostContext()), getContentView().findViewById(R.id.reply_add_image), true,
                        false, new ImagePicker.PickCallback() {
                            @Override
                            public void onImagePicked(byte actionId, final Bitmap bm, final Uri key) {
                                // Nothing happens when the picker returns a null bitmap.
                                if (bm != null) {
                                    startLoading();
                                    addImage(bm, key);
                                    final View root = getContentView();
                                    View action = root.findViewById(R.id.reply_add_image);
                                    action.setVisibility(View.GONE);
                                    // The panel is shown even when addImage returned early for a
                                    // Uri already stored.
                                    root.findViewById(R.id.reply_image_panel).setVisibility(View.VISIBLE);
                                }
                            }
                        }, params);
            }
        }
            break;
        case 2: {
            Bitmap bm = (Bitmap) msg.obj;
            // Messages arriving after the page is destroyed are dropped before touching any view.
            if (isDestroyed()) {
                break;
            }
            // The newly stored bytes now count toward validity, enabling an image-only reply.
            submitValidator.notifyStates();
            if (bm != null) {
                View root = getContentView();
                ImageView image = (ImageView) root.findViewById(R.id.reply_image);
                image.setImageBitmap(bm);
            }
        }
            break;
        default:
            break;
        }

        // Every message, handled or not, is still passed on to the superclass.
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.reply_add_image) {
            // Queues message 0 on the page handler so the picker opens from handleMessage rather
            // than inside the click.
            getHandler().sendEmptyMessageDelayed(0, 0L);
        }

    }

}

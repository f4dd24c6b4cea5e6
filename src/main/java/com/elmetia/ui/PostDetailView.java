/*
 * Builds the header view for a topic's detail: creator avatar and name, time or pinned label, like
 * button, reply count, content text and a cover image. The constructor inflates and wires the
 * views and then fills the live fields; updateView and setItem refresh like, reply and avatar
 * state later. Clicks do no work themselves: they are forwarded as numbered events through
 * dispatchEvent with the topic, its first image or its creator. The cover loads only when
 * refreshCover is called.
 */
package com.elmetia.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.ViewUtils;
import com.lanvotec.util.bitmap.BitmapCallback;
import com.elmetia.topic.TopicActions;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.login.LoginManager;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.Topic;
import com.elmetia.res.Res.DimenRes;
import com.elmetia.res.Res.DrawableRes;
import com.elmetia.res.Res.IdRes;
import com.elmetia.res.Res.LayoutRes;
import com.elmetia.res.Res.ResString;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ActionButton;

/**
 * The post detail view
 */
public class PostDetailView extends BaseListItem {

	/**
	 * Static, so every new instance overwrites it with the current locale's string.
	 */
	private static String noneLabel;
	private String countFormat;
	
	private ImageView avatarView;
	private Topic item;
	private ActionButton footer;
	
	private ImageView coverView;
	private ImageView detailButton;
	
	private TextView commentCount;
	
	private ImageView[] thumbnails;
	
	
	private View rootView;
	
	ImageViewLoader imageLoader;
	
	/**
	 * Strings are loaded before initViews because buildView formats the reply count with
	 * countFormat.
	 */
	public PostDetailView(Topic item, FeedPage feedPage2) {
		
		this.item = item;
		setPage(feedPage2);
		
		
		Context context = AppContext.getContext();
		noneLabel = context.getString(ResString.none);
		countFormat = context.getString(ResString.comment_count_format);
			
		initViews();
	}
			
	/**
	 * The order matters: bindListeners needs the views from buildView, and refreshContent needs
	 * footer, commentCount and imageLoader.
	 */
	private void initViews() {
		
		buildView();
	
		bindListeners();
		
		refreshContent();
	}

	/**
	 * Loads only when the first image URL is non-empty; on failure the cover keeps its layout
	 * visibility and no image.
	 */
	private void loadCover() {
		if (item.images.size() > 0 && !TextUtils.isEmpty(item.images.get(0))) {
			
			BitmapHelper.getThumbnailCache().loadBitmap(ImageViewLoader.sizedUrl(item.images.get(0), ImageConfig.coverWidth, ImageConfig.coverHeight),
					new BitmapCallback() {

						@Override
						public void onLoadFailed() {
							
						}

						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							
							if (bitmap != null) {
								Context context = AppContext.getContext();
								
								coverView.setVisibility(View.VISIBLE);
								
								ViewGroup.LayoutParams params = coverView.getLayoutParams();
								View parent = (View)coverView.getParent();
								
								// Bitmap sizes are treated as dp and scaled to pixels before
								// fitting.
								int imgWidth = ViewUtils.dpToPx(context, bitmap.getWidth());
								int imgHeight = ViewUtils.dpToPx(context, bitmap.getHeight());
								
								// Height is capped at the cover maximum and width follows the
								// aspect ratio. Example: a 600x400 px image with max height 300
								// gives 450x300; if maxWidth is 400, width clamps to 400 and
								// height becomes 400*400/600 = 266 by integer division.
								int constraintHeight = Math.min(context.getResources().getDimensionPixelSize(DimenRes.cover_max_height),
										imgHeight);
								int constrainWidth = constraintHeight * imgWidth / imgHeight;
								
								int maxWidth = PanelManager.getDefaultSize()[0];
								if (constrainWidth > maxWidth) {
									constrainWidth = maxWidth;
									constraintHeight = maxWidth * imgHeight / imgWidth;
								} 
								
								params.width = constrainWidth;
								params.height = constraintHeight;
								
								coverView.setLayoutParams(params);
								coverView.setImageBitmap(bitmap);
							} 
						}
					});
		}
	}
		
	
	private void buildView() {
		Context context = AppContext.getContext();

		// The app context is cast to Activity for its inflater, so it must be an Activity here.
		View dataView = ((Activity)context).getLayoutInflater().inflate(LayoutRes.topic_detail_header, null);
		
		avatarView = (ImageView)dataView.findViewById(IdRes.avatar);
		TopicActions.applyThemeState(context, dataView, item.creator);
		
		((TextView)dataView.findViewById(IdRes.nickname)).setText(item.creator.nickname);
		
		TextView time = (TextView)dataView.findViewById(IdRes.time);
		// A pinned topic shows the bracketed label in place of its creation time.
		if (item.topped) {
			time.setText("[" +context.getString(ResString.topic_label) + "]");		
		} else {
			time.setText("" + Tools.formatTime(context, item.createTimeMillis));
		}
		
		View footerView = dataView.findViewById(IdRes.footer);
		footer = new ActionButton(context, footerView);
		
		footer.setIcon(DrawableRes.like_icon);
		
		footer.setCount(item.likeCount);
		footer.setState(context, item.liked, false);
		
		commentCount = (TextView)dataView.findViewById(IdRes.comment_count);
		commentCount.setText(String.format(Toaster.prepareFormat(countFormat), item.replyCount));
		// The count text is always set but hidden when there are no replies.
		if(item.replyCount > 0)
			commentCount.setVisibility(View.VISIBLE);
		else
			commentCount.setVisibility(View.GONE);
	
		((TextView)dataView.findViewById(IdRes.content)).setText(item.content);
		
		detailButton = (ImageView)dataView.findViewById(IdRes.detail_button);
		coverView = (ImageView)dataView.findViewById(IdRes.cover);
		
		int thumbnailSize = context.getResources().getDimensionPixelSize(DimenRes.thumbnail_size);
		
		int imgCount = item.images.size();
		
		thumbnails = new ImageView[imgCount];
		
		
		// The cover click is wired only when images exist, since it sends image 0 with event 1009.
		if (imgCount > 0) {
			coverView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dispatchEvent(1009, item.images.get(0));
				}
				
			});
		}
		
		
		ImageView avatar = avatarView;
		// The loader is created here once and reused by every updateView call for the avatar.
		imageLoader = new ImageViewLoader(avatar, BitmapHelper.getThumbnailCache());
		imageLoader.setPlaceholder(DrawableRes.default_avatar);
		
		this.rootView = dataView;
	}
	
	private void refreshContent() {
		updateView(false);
	}
	
	private void bindListeners() {
		detailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dispatchEvent(1008, item);
			}
		});
		
		footer.getView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends 1004 when already liked and 1003 otherwise, so the receiver decides how to
				// toggle from the event code.
				if (item.liked)
					dispatchEvent(1004, item);
				else
					dispatchEvent(1003, item);
			}
			
		});
		
		avatarView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dispatchEvent(1005, item.creator);
			}
			
		});
	}
	
	/**
	 * Returns null, so callers use getRootView for this item's view.
	 */
	@Override
	public View getView(View view, boolean creation) {
		return null;
	}

	@Override
	public FeedModel getModel() {
		return null;
	}
	
	/**
	 * Only message 1 is handled, refreshing the like, reply and avatar state.
	 */
	@Override
	public void handleAction(int msg, int arg1, Object arg2) {
		switch(msg) {
		case 1:
			updateView(true);
			break;
		}
	}

	/**
	 * Replaces the topic and refreshes counts and avatar; the name, time, content and cover keep
	 * the values drawn from the previous topic.
	 */
	public void setItem(Topic item) {
		this.item = item;
		updateView(false);
	}
	
	public void updateView(boolean delay) {
		final Context context = AppContext.getContext();
		
		footer.setCount(item.likeCount);
		footer.setState(context, item.liked, true);
		if(item.replyCount > 0)
			commentCount.setVisibility(View.VISIBLE);
		else
			commentCount.setVisibility(View.GONE);
		commentCount.setText(String.format(Toaster.prepareFormat(countFormat), item.replyCount));
	
		// True only for a logged-in user viewing their own topic.
		boolean canFollow = (LoginManager.isLoggedIn() && LoginManager.getLoginUser().userId.equals(item.creator.userId));
		if (canFollow) {
		}
		
		// An empty avatar URL falls back to the default drawable instead of loading.
		if (!TextUtils.isEmpty(item.creator.headUrl)) {
			imageLoader.loadImage(ImageViewLoader.sizedUrl(item.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), avatarView);
		} else {
			avatarView.setImageResource(DrawableRes.default_avatar);
		}
	}

	
	
	public void refreshCover() {
		loadCover();
	}
		
	
	public View getRootView()
	{
		return rootView;
	}
	
}

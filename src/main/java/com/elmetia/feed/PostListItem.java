/*
 * Renders one feed post into a recycled list row: getView inflates or reuses a view and keeps its
 * widgets in a TopicViewHolder, bindData fills text, avatar and images, and bindClickListeners
 * wires the taps. A post may carry a topic, a last reply, or both. bindData runs a sequence of
 * blocks whose later steps overwrite visibility and text set by earlier ones, so the final look
 * depends on that order. Images load through loaders created in the constructor: bannerLoader for
 * avatars, thumbLoader for the first topic or reply image, and one loader per reply image. Taps
 * are reported through dispatchEvent, code 1 with the topic and code 2 with an image URL.
 */
package com.elmetia.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.PostInfo;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Tools;
import com.elmetia.res.Res;
import com.elmetia.widget.NoClickStateImageView;

/**
 * List item view for a post in the feed.
 */
public class PostListItem extends BaseListItem {
	/**
	 * Item view for one feed post, covering a topic alone or a topic with a reply. One image
	 * loader is kept per reply image, and each is released in release().
	 */
	private PostInfo feedItem;
	/**
	 * Loads the 120x120 first image of the topic or reply into singleImageView or firstImageView.
	 */
	private ImageViewLoader thumbLoader;
	/**
	 * One loader per reply image, indexed like lastReply.images; null when there is no reply or
	 * the reply has no image list, which makes bindData and bindClickListeners treat the reply as
	 * having zero images.
	 */
	private ImageViewLoader[] imageLoaders;
	/**
	 * Lazily filled cache of per-image click listeners, the same length as imageLoaders, so any
	 * index below imageLoaders.length is in range.
	 */
	private OnClickListener[] itemClickListeners;
	/**
	 * Loads the avatar of the topic author or, when present, the reply author into holder.avatar.
	 */
	private ImageViewLoader bannerLoader ;

	private long topicId;
	private boolean showImages ;
	public PostListItem(PostInfo feedItem, FeedPage page, long topicId , boolean showImages) {
		super();
		this.topicId = topicId ;
		this.showImages = showImages ;
		this.feedItem = feedItem;
		setPage(page);
		com.lanvotec.util.bitmap.BitmapCache cache = BitmapHelper.getThumbnailCache();
		// Assigns the inherited imageLoader with the avatar placeholder; all loaders here draw
		// from the thumbnail cache.
		imageLoader = new ImageViewLoader(this, cache);
		imageLoader.setPlaceholder(Res.DrawableRes.defaultAvatar);
		cache = BitmapHelper.getThumbnailCache();
		thumbLoader = new ImageViewLoader(this, cache);
		thumbLoader.setPlaceholder(Res.DrawableRes.defaultImage);
		// Example: a reply with 7 images gets 7 loaders and 7 listener slots here, but only the
		// first 5 are ever bound because the holder has five image views.
		if (feedItem.lastReply != null&&feedItem.lastReply.images!= null) {
			int size = feedItem.lastReply.images.size();
			imageLoaders = new ImageViewLoader[size];
			itemClickListeners = new OnClickListener[size];
			for (int i = 0; i < size; i++) {
				imageLoaders[i] = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
			}
		}
		cache = BitmapHelper.getThumbnailCache();
		bannerLoader = new ImageViewLoader(this, cache);
		bannerLoader.setPlaceholder(Res.DrawableRes.defaultAvatar);
	}

	/**
	 * Returns the cached click listener for the reply image at the given position.
	 * @param holder view holder of this item
	 * @param position index of the reply image
	 */
	private OnClickListener createItemClickListener(final TopicViewHolder holder, final int position) {
		// Built on first use only, so rebinding the same item reuses one listener per position;
		// the listener looks up the image URL when clicked, not when created.
		if (itemClickListeners[position] == null) {
			itemClickListeners[position] = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchEvent(2, feedItem.lastReply.images.get(position));
				}
			};
		}
		return itemClickListeners[position];
	}
	
	/**
	 * Creates the view holder and adds five image views to the image container.
	 */
	private TopicViewHolder createViewHolder(View view) {
		TopicViewHolder holder = new TopicViewHolder();
		holder.root = view;
		Context context = AppContext.getContext();
		holder.avatar = (ImageView) view.findViewById(Res.IdRes.avatar);
		holder.nameView = (TextView) view.findViewById(Res.IdRes.nameText);
		holder.timeView = (TextView) view.findViewById(Res.IdRes.timeText);
		holder.statusView = (TextView) view.findViewById(Res.IdRes.statusText);
		holder.imageContainer = (ViewGroup) view.findViewById(Res.IdRes.imageContainer);
		holder.singleImageView = (ImageView) view.findViewById(Res.IdRes.singleImage);
		holder.firstImageView = (ImageView) view.findViewById(Res.IdRes.firstImage);
	 	holder.footer = (LinearLayout) view.findViewById(Res.IdRes.footer);
	 	holder.bottomBar = (RelativeLayout) view.findViewById(Res.IdRes.bottomBar);
	 	holder.contentView = (TextView) view.findViewById(Res.IdRes.contentText);
	 	holder.actionView = (TextView) view.findViewById(Res.IdRes.actionText);

		// Exactly five reply image views are added, and only for a newly inflated view, because
		// getView calls this method only then; a reused view keeps its five children.
		holder.imageViews = new ImageView[5];
		for (int i = 0; i < 5; i++) {
			// -1 by -1 is MATCH_PARENT in both directions for each child of the container.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
			ImageView iv = new NoClickStateImageView(context);
			iv.setBackgroundResource(Res.DrawableRes.defaultImage);
			iv.setLayoutParams(lp);

			iv.setScaleType(ScaleType.FIT_XY);
			holder.imageContainer.addView(iv);
			holder.imageViews[i] = iv;
		}
		return holder;
	}
	
	/**
	 * Sets click listeners on the reply images and on the item root.
	 * @param holder
	 */
	private void bindClickListeners(final TopicViewHolder holder) {
		// Caps the count at the five holder views: with 3 reply images the count is 3, with 8 it
		// is 5, and with no loaders it is 0, so no image listeners are set.
		final int count = imageLoaders == null ? 0 : Math.min(imageLoaders.length, holder.imageViews.length);
		for (int i = 0; i < count; i++) {
			holder.imageViews[i].setOnClickListener(createItemClickListener(holder, i));
		}
		// The root tap always goes to the single cached main listener, replacing whatever a
		// previous item set on a reused view.
		holder.root.setOnClickListener(getMainClickListener());
	}
	
	/**
	 * bind data for components
	 * @param holder
	 * @param flingStop
	 */
	private void bindData(TopicViewHolder holder, boolean flingStop) {
			// feedItem is null after release(), in which case the reused view keeps whatever a
			// previous bind left in it.
			if (feedItem != null) {
				Context context = AppContext.getContext();
				if(feedItem.topic != null){
					holder.actionView.setVisibility(View.VISIBLE);
					holder.actionView.setText(AppContext.getContext().getResources().getString(Res.ResString.topicAction));
					// Time is first taken from the topic, multiplied by 1000 before formatting,
					// then overwritten by the reply time when a reply with a nonzero createTime
					// exists; the reply time is passed without scaling.
					if(feedItem.topic.topicId != 0l){
						holder.timeView.setText("" + Tools.formatTime(context, Long.valueOf(feedItem.topic.createTime)*1000l));
					}
					if(feedItem.lastReply != null && feedItem.lastReply.createTime != 0l){
						holder.timeView.setText("" + Tools.formatTime(context, Long.valueOf(feedItem.lastReply.createTime)));
					}
					// Name and avatar below are the topic author's unless the reply block that
					// follows replaces them.
					holder.nameView.setText(feedItem.topic.creator.nickname);
					if (!TextUtils.isEmpty(feedItem.topic.creator.headUrl)) {
						// true ^ flingStop passes the negation of flingStop to the loader, so the
						// flag is true when flingStop is false.
						bannerLoader.loadImage(
								ImageViewLoader.sizedUrl(feedItem.topic.creator.headUrl,
								ImageConfig.imageSize, ImageConfig.imageSize), holder.avatar, true ^ flingStop);
					} else {
						holder.avatar.setImageResource(Res.DrawableRes.defaultAvatar);
					}
					if(feedItem.lastReply != null && feedItem.lastReply.creator != null){
						// When a reply with an author exists, the reply author's name and avatar replace the
						// topic author's, loaded through the same bannerLoader into the same view.
						holder.nameView.setText(feedItem.lastReply.creator.nickname);
						if (!TextUtils.isEmpty(feedItem.lastReply.creator.headUrl)){
							bannerLoader.loadImage(
									ImageViewLoader.sizedUrl(feedItem.lastReply.creator.headUrl,
											ImageConfig.imageSize, ImageConfig.imageSize), holder.avatar, true ^ flingStop);
						} else {
							holder.avatar.setImageResource(Res.DrawableRes.defaultAvatar);
						}
					}
				} else {
					// This branch runs only when topic is null, so the time comes from the reply
					// when there is one.
					if(feedItem.lastReply != null){
						holder.timeView.setText("" + Tools.formatTime(context, Long.valueOf(feedItem.lastReply.createTime)));
					}else{
						holder.timeView.setText("");
					}
					// Without a topic, the status shows the empty-content string and the
					// single-image view is hidden.
					holder.statusView.setText(AppContext.getContext().getResources().getString(Res.ResString.emptyContent));
					holder.singleImageView.setVisibility(View.GONE);
				}
				// Only the topic's first image is shown; with no reply it goes to firstImageView,
				// otherwise to singleImageView, and the name gets the narrower max width to leave
				// room for it.
				if(feedItem.topic != null && feedItem.topic.images != null && feedItem.topic.images.size() > 0){
					String url = feedItem.topic.images.get(0);
					
					if (url != null && !"".equals(url)) {
						if(feedItem.topic != null && feedItem.lastReply == null ){
							holder.firstImageView.setVisibility(View.VISIBLE);
							thumbLoader.loadImage(ImageViewLoader.sizedUrl(url, 120, 120), holder.firstImageView, true
									^ flingStop);
						}else{
							holder.singleImageView.setVisibility(View.VISIBLE);
							thumbLoader.loadImage(ImageViewLoader.sizedUrl(url, 120, 120), holder.singleImageView, true
									^ flingStop);
						}
						
						holder.singleImageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dispatchEvent(2, feedItem.topic.images.get(0));
							}
						});
						// When the reply has no creator, a tap here sends the reply's first image,
						// otherwise the topic's; the reply image block further down may replace
						// this listener.
						holder.firstImageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(feedItem.lastReply != null && feedItem.lastReply.creator == null){
									dispatchEvent(2, feedItem.lastReply.images.get(0));
								}else{
									dispatchEvent(2, feedItem.topic.images.get(0));
								}
							}
						});
						
						holder.nameView.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize
								(Res.DimenRes.nameMaxWidthWithImage));
					}else{
						holder.singleImageView.setVisibility(View.GONE);
						holder.firstImageView.setVisibility(View.GONE);
						holder.nameView.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize
								(Res.DimenRes.nameMaxWidth));
					}
				}else{
					holder.firstImageView.setVisibility(View.GONE);
					holder.singleImageView.setVisibility(View.GONE);
					holder.nameView.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize
							(Res.DimenRes.nameMaxWidth));
				}
				// Reply block: a reply without a creator hides status and firstImageView; a reply
				// whose first image URL is non-empty takes over firstImageView, replacing any
				// topic image there along with its listener.
				if(feedItem.lastReply != null){
					if(feedItem.lastReply.creator == null){
						holder.statusView.setVisibility(View.GONE);
						holder.firstImageView.setVisibility(View.GONE);
					}else{
						holder.contentView.setText(feedItem.lastReply.content);
					}
					if(feedItem.lastReply.images != null && feedItem.lastReply.images.size() > 0){
						String url = feedItem.lastReply.images.get(0);
						if (url != null && !"".equals(url)) {
							holder.firstImageView.setVisibility(View.VISIBLE);
							thumbLoader.loadImage(ImageViewLoader.sizedUrl(url, 120, 120), holder.firstImageView, true
									^ flingStop);
							holder.firstImageView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									dispatchEvent(2, feedItem.lastReply.images.get(0));
								}
							});
							
							holder.nameView.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize
									(Res.DimenRes.nameMaxWidthWithImage));
						}else{
							holder.firstImageView.setVisibility(View.GONE);
							holder.nameView.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize
									(Res.DimenRes.nameMaxWidth));
						}
					}else{
						holder.firstImageView.setVisibility(View.GONE);
						holder.nameView.setMaxWidth(AppContext.getContext().getResources().getDimensionPixelSize
								(Res.DimenRes.nameMaxWidth));
					}
				}
				if (feedItem.topic != null && feedItem.topic.formatType > 0) {
				}
				// Same cap as in bindClickListeners; views from imageCount to index 4 are hidden,
				// so a post with 2 reply images shows views 0 and 1 and hides 2, 3 and 4.
				int imageCount = imageLoaders == null ? 0 : Math.min(imageLoaders.length, holder.imageViews.length);
				for (int i = 0; i < imageCount; i++) {
					holder.imageViews[i].setVisibility(View.VISIBLE);
					imageLoaders[i].loadImage(ImageViewLoader.sizedUrl(feedItem.lastReply.images.get(i), ImageConfig.imageSize, ImageConfig.imageSize), holder.imageViews[i], true
							^ flingStop);
				}
				for (int i = imageCount; i < 5; i++) {
					holder.imageViews[i].setVisibility(View.GONE);
				}
				
				
				// Topic layout: hides the bottom bar and status; content shows the topic text, or
				// is hidden in favour of the single image when the text is empty but images exist,
				// or shows the empty-content string.
				if(feedItem.topic != null){
					holder.contentView.setVisibility(View.VISIBLE);
					if(!TextUtils.isEmpty(feedItem.topic.content)){
						holder.contentView.setText(feedItem.topic.content);
					}else if(feedItem.topic.images != null && feedItem.topic.images.size() > 0 && TextUtils.isEmpty(feedItem.topic.content)){
						holder.contentView.setVisibility(View.GONE);
						holder.singleImageView.setVisibility(View.VISIBLE);
					}else{
						holder.contentView.setText(AppContext.getContext().getResources().getString(Res.ResString.emptyContent));
					}
					holder.bottomBar.setVisibility(View.GONE);
					holder.statusView.setVisibility(View.GONE);
					holder.actionView.setVisibility(View.VISIBLE);
					holder.actionView.setText(AppContext.getContext().getResources().getString(Res.ResString.topicAction));
					
				}
				// With both a topic and a reply, the reply text goes into contentView, the topic
				// text into statusView when non-empty, and the action label switches to the reply
				// string.
				if(feedItem.topic != null && feedItem.lastReply != null){
					holder.bottomBar.setVisibility(View.VISIBLE);
					holder.statusView.setVisibility(View.VISIBLE);
					holder.contentView.setVisibility(View.VISIBLE);
					holder.actionView.setVisibility(View.VISIBLE);
					holder.contentView.setText(feedItem.lastReply.content);
					
					if(!TextUtils.isEmpty(feedItem.topic.content)){
						holder.statusView.setText(feedItem.topic.content);
					}
					if(feedItem.topic.images != null && feedItem.topic.images.size() > 0){
						holder.singleImageView.setVisibility(View.VISIBLE);
					}else{
						holder.singleImageView.setVisibility(View.GONE);
					}
					holder.actionView.setText(AppContext.getContext().getResources().getString(Res.ResString.replyAction));
					
					if(feedItem.lastReply.images != null && feedItem.lastReply.images.size() > 0){
						String url = feedItem.lastReply.images.get(0);
						if (url != null && !"".equals(url)) {
							holder.firstImageView.setVisibility(View.VISIBLE);
						}
					}else{
						holder.firstImageView.setVisibility(View.GONE);
					}
				}
				
				// Runs last and decides firstImageView and contentView whenever a reply exists.
				// Example: a reply with a creator and no images ends with firstImageView GONE and
				// contentView VISIBLE; a reply without a creator ends with both GONE.
				if(feedItem.lastReply != null){
					holder.bottomBar.setVisibility(View.VISIBLE);
					holder.contentView.setVisibility(View.VISIBLE);
					holder.statusView.setVisibility(View.VISIBLE);
					if(feedItem.topic != null){
						// Unlike the block above, this sets the topic text into statusView even
						// when it is empty.
						holder.statusView.setText(feedItem.topic.content);
					}
					
					holder.firstImageView.setVisibility(View.VISIBLE);
					holder.actionView.setVisibility(View.VISIBLE);
					holder.actionView.setText(AppContext.getContext().getResources().getString(Res.ResString.replyAction));
					if(feedItem.lastReply.creator == null){
						holder.firstImageView.setVisibility(View.GONE);
						holder.contentView.setVisibility(View.GONE);
					}else{
						if(feedItem.lastReply.images != null && feedItem.lastReply.images.size() > 0){
							holder.firstImageView.setVisibility(View.VISIBLE);
						}else {
							holder.firstImageView.setVisibility(View.GONE);
						}
						holder.bottomBar.setVisibility(View.VISIBLE);
						holder.contentView.setVisibility(View.VISIBLE);
						holder.statusView.setVisibility(View.VISIBLE);
						holder.actionView.setText(AppContext.getContext().getResources().getString(Res.ResString.replyAction));
					}
				}
			}
	}
	
	/**
	 * the main click listener of the item, created once
	 */
	private OnClickListener mainClickListener;
	/**
	 * Created once per item and reused across binds; it reads feedItem.topic at click time, so it
	 * sends whatever topic the item holds then.
	 */
	private OnClickListener getMainClickListener() {
		if (mainClickListener == null) {
			mainClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchEvent(1, feedItem.topic);
				}
			};
		}
		return mainClickListener;
	}


	@Override
	public View getView(View view, boolean flingStop) {
		TopicViewHolder holder = null;
		// A new row is inflated only when no view is given or its tag holds another holder type;
		// any other view is taken as already holding a TopicViewHolder.
		if (view == null || (view.getTag() != null && !TopicViewHolder.class.equals(view.getTag().getClass()))) {
			view = LayoutInflater.from(AppContext.getContext()).inflate(Res.LayoutRes.postListItem, null);
			holder = createViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (TopicViewHolder) view.getTag();
		}
		bindData(holder, flingStop);
		bindClickListeners(holder);
		return view;
	}

	@Override
	public FeedModel getModel() {
		return feedItem;
	}

	@Override
	public void release() {
		// Clearing feedItem makes later bindData calls skip all binding; the reply-image loaders
		// are released and dropped, which also makes later image counts zero.
		feedItem = null;
		if (imageLoaders != null) {
			for (ImageViewLoader loader : imageLoaders) {
				loader.release();
			}
			imageLoaders = null;
		}
		super.release();
	}
	
	/**
	 * Holds the views of one post item.
	 */
	static class TopicViewHolder {
		View root;
		ImageView avatar;
		TextView nameView;
		TextView timeView;
		TextView statusView;
		ViewGroup imageContainer;
		/**
		 * Always five views from createViewHolder; index i shows reply image i.
		 */
		ImageView[] imageViews;
		/**
		 * Shows the reply's first image, or the topic's first image when there is no reply.
		 */
		ImageView firstImageView;
		/**
		 * Shows the topic's first image alongside a reply; bindData also reveals it for a topic
		 * with images but no text.
		 */
		ImageView singleImageView;
		RelativeLayout bottomBar;
		LinearLayout footer;
		TextView contentView;
		TextView actionView;
	}
}

/*
 * Renders one community topic as a feed row and turns taps into numbered events sent through
 * dispatchEvent. The row shows author, time, text, first image, three action buttons and up to
 * three reply previews. getView inflates or reuses a row and caches its views in a PostHolder kept
 * as the view's tag. It then runs bindPost, which also calls bindComments and both update methods,
 * and then bindListeners. The holder field keeps the last bound holder, so updateShareState,
 * updateLikeState and handleAction need getView to have run first. The expanded state is stored on
 * the Topic, so a recycled row restores the same line limit.
 */
package com.elmetia.feed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.FeedModel;
import com.elmetia.core.ImageConfig;
import com.elmetia.core.panel.FeedPage;
import com.elmetia.topic.TopicActions;
import com.elmetia.imagecache.BitmapHelper;
import com.elmetia.community.Reply;
import com.elmetia.community.Topic;
import com.elmetia.res.Res;
import com.elmetia.image.ImageViewLoader;
import com.elmetia.tools.Toaster;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ActionButton;
import com.elmetia.widget.TouchListener;

import java.util.Iterator;

@SuppressLint("ResourceAsColor")
public class PostItem extends BaseListItem {

	private Topic post;
	/**
	 * Holder of the most recent getView call; handleAction and the update methods draw into it.
	 */
	private PostHolder holder;
	/**
	 * Both loaders read from the same thumbnail cache and differ only in placeholder; this one
	 * serves avatars, the other the post's first image.
	 */
	private ImageViewLoader imageLoader;
	private ImageViewLoader avatarLoader;
	/**
	 * Built once by getClickListener and reused on every bind instead of allocating a new
	 * listener.
	 */
	private View.OnClickListener clickListener;

	/**
	 * Static, so it is shared by every instance: each constructor overwrites it and any release
	 * clears it for all.
	 */
	private static String emptyLabel;

	public PostItem(FeedPage panel, Topic post) {
		super.setPage(panel);
		this.post = post;
		Context context = AppContext.getContext();
		this.imageLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
		this.imageLoader.setPlaceholder(Res.DrawableRes.defaultAvatar);
		this.avatarLoader = new ImageViewLoader(this, BitmapHelper.getThumbnailCache());
		this.avatarLoader.setPlaceholder(Res.DrawableRes.defaultImage);
		emptyLabel = context.getString(Res.ResString.emptyLabel);
	}

	/**
	 * Looks up every child view once so later binds avoid repeated findViewById calls.
	 */
	private PostHolder createHolder(View itemView) {
		PostHolder holder = new PostHolder();
		holder.root = itemView;
		Context context = AppContext.getContext();
		holder.avatar = (ImageView) itemView.findViewById(Res.IdRes.avatar);
		holder.nickname = (TextView) itemView.findViewById(Res.IdRes.nickname);
		holder.timeText = (TextView) itemView.findViewById(Res.IdRes.time);
		holder.picture = (ImageView) itemView.findViewById(Res.IdRes.picture);
		holder.content = (TextView) itemView.findViewById(Res.IdRes.content);
		holder.expandButton = (TextView) itemView.findViewById(Res.IdRes.expandButton);
		holder.imageContainer = (ViewGroup) itemView.findViewById(Res.IdRes.imageContainer);
		holder.largeImage = (ImageView) itemView.findViewById(Res.IdRes.largeImage);
		holder.commentLayout = (LinearLayout) itemView.findViewById(Res.IdRes.itemLayout);
		holder.likeButton = new ActionButton(context, itemView.findViewById(Res.IdRes.likeButton));
		holder.likeButton.setIcon(Res.DrawableRes.iconLike);
		// These starting counts are replaced on every bind, because bindPost ends by calling
		// updateLikeState and updateShareState.
		holder.likeButton.setCount(post.favoriteCount);
		holder.shareButton = new ActionButton(context, itemView.findViewById(Res.IdRes.shareButton));
		holder.shareButton.setIcon(Res.DrawableRes.iconShare);
		holder.shareButton.setCount(post.likeCount);
		holder.commentButton = new ActionButton(context, itemView.findViewById(Res.IdRes.commentButton));
		holder.commentButton.setIcon(Res.DrawableRes.iconComment);
		// commentItem1 wraps the whole reply area, and commentItem2 to commentItem4 are the three
		// single reply rows inside it.
		holder.commentItem1 = (LinearLayout) itemView.findViewById(Res.IdRes.replyList);
		holder.commentItem2 = (LinearLayout) itemView.findViewById(Res.IdRes.replyItem1);
		holder.commentItem3 = (LinearLayout) itemView.findViewById(Res.IdRes.replyItem2);
		holder.commentItem4 = (LinearLayout) itemView.findViewById(Res.IdRes.replyItem3);
		holder.commentAvatar1 = (ImageView) itemView.findViewById(Res.IdRes.replyAvatar1);
		holder.commentName1 = (TextView) itemView.findViewById(Res.IdRes.replyText1);
		holder.commentAvatar2 = (ImageView) itemView.findViewById(Res.IdRes.replyAvatar2);
		holder.commentName2 = (TextView) itemView.findViewById(Res.IdRes.replyText2);
		holder.commentAvatar3 = (ImageView) itemView.findViewById(Res.IdRes.replyAvatar3);
		holder.commentName3 = (TextView) itemView.findViewById(Res.IdRes.replyText3);
		holder.moreCommentsText = (TextView) itemView.findViewById(Res.IdRes.moreReplies);
		return holder;
	}

	@SuppressLint("ResourceAsColor")
	private void bindPost(PostHolder holder, boolean scrolling) {
		if (this.post == null || holder == null)
			return;
		Context context = AppContext.getContext();
		// Topped posts show a bracketed label in place of the creation time.
		if (post.topped)
			holder.timeText.setText("[" + context.getString(Res.ResString.markedLabel) + "]");
		else
			holder.timeText.setText("" + Tools.formatTime(context, post.createTime * 1000L));
		// post.content must be non-null here, since trim is called on it before the emptiness
		// check.
		if (TextUtils.isEmpty(post.content.trim()))
			holder.content.setVisibility(View.GONE);
		else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(post.content);
		}
		if (post.creator != null) {
			TopicActions.applyThemeState(context, holder.commentLayout, post.creator);
			holder.nickname.setText(post.creator.nickname);
			if (!TextUtils.isEmpty(post.creator.headUrl)) {
				this.imageLoader.loadImage(
						ImageViewLoader.sizedUrl(post.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize),
						holder.avatar, !scrolling);
			} else
				holder.avatar.setImageResource(Res.DrawableRes.defaultAvatar);
		}
		// A null image list counts as zero images, so both image blocks below are skipped and the
		// image view is hidden.
		int size = (post.images == null ? 0 : post.images.size());
		if (size > 0) {
			holder.largeImage.setVisibility(View.VISIBLE);
			// Event 2 carries the first image URL string rather than the post.
			holder.largeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dispatchEvent(2, post.images.get(0));
				}
			});
		} else
			holder.largeImage.setVisibility(View.GONE);
	
		if (size > 0) {
			if (post.images.get(0)!= null && !"".equals(post.images.get(0))) {
				// The first image is requested at a fixed 120x120 size, independent of
				// ImageConfig.avatarSize used for avatars.
				this.avatarLoader.loadImage(
						ImageViewLoader.sizedUrl(post.images.get(0), 120, 120),
						holder.largeImage,
						scrolling ? false : true);
			} else
				holder.largeImage.setImageResource(Res.DrawableRes.defaultImage);
		}
		// Collapsed rows are capped at ten lines; an expanded row reuses the line count saved when
		// its expand button was pressed.
		if(!post.expanded){
		    holder.content.setMaxLines(10);
		}else{
		    holder.content.setMaxLines(post.expandedLines);
		}
		bindComments(holder, scrolling);
		// These use this.holder rather than the parameter; getView assigns this.holder before
		// calling bindPost, so both refer to the same holder.
		this.updateShareState(false);
		this.updateLikeState(false);

	}

	/**
	 * Rebinds every listener on each bind, because a recycled row still carries listeners that
	 * close over another item's post.
	 */
	private void bindListeners(final PostHolder holder, boolean scrolling) {
		if (holder == null)
			return;
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchEvent(0, post.creator);
			}
		});
		holder.picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchEvent(10, post);
			}
		});
		holder.picture.setOnTouchListener(new TouchListener());
		// Sends event 7 when the post is not favorited and event 6 when it is; the button itself
		// is redrawn only when handleAction receives event 2.
		holder.likeButton.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!post.favorited)
					dispatchEvent(7, post);
				else
					dispatchEvent(6, post);
			}
		});
		// The share button follows the post's liked flag and likeCount: event 5 when liked, event
		// 4 otherwise, redrawn by handleAction event 1.
		holder.shareButton.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (post.liked)
					dispatchEvent(5, post);
				else
					dispatchEvent(4, post);
			}
		});
		holder.commentButton.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dispatchEvent(3, post);
			}
		});
		holder.commentLayout.setOnClickListener(this.getClickListener());
		holder.commentLayout.setOnTouchListener(new TouchListener());
		// The width and line count of the text exist only after layout, so the expand decision
		// waits for the next global layout pass.
		holder.content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Removing the listener first makes it run once per registration, even though each
				// bind registers a new one.
				holder.content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				final int widthTextView = holder.content.getWidth();
	            final int linesCount = holder.content.getLineCount();
	            final float textWidth = holder.content.getPaint().measureText(holder.content.getText().toString());
	            // Offer the expand button when the text does not fit into ten lines
	            if (post != null && !TextUtils.isEmpty(post.content) && textWidth > widthTextView * 10 && linesCount == 10 || (textWidth <= widthTextView * 10 && linesCount > 10)) {
	                holder.expandButton.setVisibility(View.VISIBLE);
	                holder.expandButton.setOnClickListener(new View.OnClickListener() {
	                    
	                    @Override
	                    public void onClick(View v) {
	                        if(holder.expandButton.getVisibility() == View.VISIBLE){
	                            // The total single-line text width divided by the view width
	                            // estimates the number of full lines, plus ten as margin; for
	                            // example 6000 px of text in a 500 px view gives 12 + 10 = 22
	                            // lines.
	                            holder.content.setMaxLines((int) (textWidth / widthTextView) + 10);
	                            holder.expandButton.setVisibility(View.GONE);
	                            // Saving the limit on the post lets bindPost restore it when the
	                            // row is rebound or recycled.
	                            post.expanded = true;
	                            post.expandedLines = (int) (textWidth / widthTextView) + 10;
	                        }
	                    }
	                });
	            } else {
	                holder.expandButton.setVisibility(View.GONE);
	            }
			}

	        
		});

	}

	/**
	 * Creates the row click listener on first use and returns the same instance afterwards.
	 */
	private View.OnClickListener getClickListener() {
		if (this.clickListener == null) {
			this.clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dispatchEvent(1, post);
				}
			};
		}
		return this.clickListener;
	}

	@Override
	public View getView(View convertView, boolean scrolling) {
		this.holder = null;
		// A fresh row is inflated only when there is no view or its tag is another holder type;
		// any other view's tag is cast and used as a PostHolder.
		if (convertView == null
				|| convertView.getTag() != null
				&& (!PostHolder.class.equals(convertView.getTag().getClass()))) {
			convertView = LayoutInflater.from(AppContext.getContext()).inflate(
					Res.LayoutRes.postItem, null);
			this.holder = this.createHolder(convertView);
			convertView.setTag(this.holder);
		} else{
			this.holder = (PostHolder) convertView.getTag();
		}

		this.bindPost(this.holder, scrolling);
		this.bindListeners(this.holder, scrolling);
		this.bound = true;
		return convertView;
	}

	@Override
	public FeedModel getModel() {
		return post;
	}

	@Override
	public void handleAction(int event_id, int result, Object data) {
		switch (event_id) {
		case 3:
			Long id = (Long) data;
			// The iterator's remove allows deletion while looping without a
			// ConcurrentModificationException, and every reply with a matching id is removed, not
			// only the first.
			Iterator<Reply> pos = post.replies.iterator();
			while (pos.hasNext()) {
				if (id.longValue() == pos.next().replyId) {
					pos.remove();
				}
			}
			this.bindComments(this.holder, false);
			break;

		case 2:
			this.updateLikeState(true);
			break;

		case 1:
			this.updateShareState(true);
			break;
		}
	}

	/**
	 * Shows at most the first three replies in fixed rows, hiding rows whose slot is missing or
	 * null, and adds a "more" line when replyCount exceeds three.
	 */
	public void bindComments(PostHolder holder, boolean scrolling) {
		// The count comes from post.replyCount, which can differ from the number of replies held
		// in the list.
		holder.commentButton.setCount(post.replyCount);
		holder.moreCommentsText.setVisibility(View.GONE);
		if (post.replies == null || post.replies.isEmpty()) {
			holder.commentItem1.setVisibility(View.GONE);
			return;
		}
		holder.commentItem1.setVisibility(View.VISIBLE);
		Reply comment = post.replies.get(0);
		if (comment != null) {
			holder.commentItem2.setVisibility(View.VISIBLE);
			int size = (comment.images == null ? 0 : comment.images.size());
			if (size > 0 && !TextUtils.isEmpty(comment.images.get(0))) {
				holder.commentName1.setText("["
						+ AppContext.getContext().getString(Res.ResString.imageTag)
						+ "] "
						+ comment.content);
			} else {
				holder.commentName1.setText(comment.content);
			}
			// Each shown reply must have a non-null creator, since its headUrl is read without a
			// check.
			if (!TextUtils.isEmpty(comment.creator.headUrl)) {
				this.imageLoader.loadImage(ImageViewLoader.sizedUrl(comment.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.commentAvatar1, !scrolling);
			} else
				holder.commentAvatar1.setImageResource(Res.DrawableRes.defaultAvatar);
		} else{
			holder.commentItem2.setVisibility(View.GONE);
		}
		if (post.replies.size() > 1 && post.replies.get(1) != null) {
			comment = post.replies.get(1);
			holder.commentItem3.setVisibility(View.VISIBLE);
			int size = (comment.images == null ? 0 : comment.images.size());
			if (size > 0 && !TextUtils.isEmpty(comment.images.get(0))) {
				holder.commentName2.setText("["
						+ AppContext.getContext().getString(Res.ResString.imageTag)
						+ "] "
						+ comment.content);
			} else {
				holder.commentName2.setText(comment.content);
			}
			if (!TextUtils.isEmpty(comment.creator.headUrl)) {
				this.imageLoader.loadImage(ImageViewLoader.sizedUrl(comment.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.commentAvatar2, !scrolling);
			} else
				holder.commentAvatar2.setImageResource(Res.DrawableRes.defaultAvatar);
		} else
			holder.commentItem3.setVisibility(View.GONE);
		if (post.replies.size() > 2 && post.replies.get(2) != null) {
			comment = post.replies.get(2);
			holder.commentItem4.setVisibility(View.VISIBLE);
			int size = (comment.images == null ? 0 : comment.images.size());
			if (size > 0 && !TextUtils.isEmpty(comment.images.get(0))) {
				holder.commentName3.setText("["
						+ AppContext.getContext().getString(Res.ResString.imageTag)
						+ "] "
						+ comment.content);
			} else {
				holder.commentName3.setText(comment.content);
			}
			if (!TextUtils.isEmpty(comment.creator.headUrl)) {
				this.imageLoader.loadImage(ImageViewLoader.sizedUrl(comment.creator.headUrl, ImageConfig.avatarSize, ImageConfig.avatarSize), holder.commentAvatar3, !scrolling);
			} else
				holder.commentAvatar3.setImageResource(Res.DrawableRes.defaultAvatar);
		} else {
			holder.commentItem4.setVisibility(View.GONE);
		}
		// The remainder is counted from replyCount: with 7 replies, three are previewed and the
		// text is formatted with 4.
		if (post.replyCount > 3) {
			holder.moreCommentsText.setText(String.format(Toaster.prepareFormat(AppContext.getContext()
					.getString(Res.ResString.moreRepliesFormat)), Integer.valueOf(post.replyCount - 3)));
			holder.moreCommentsText.setVisibility(View.VISIBLE);
		} else
			holder.moreCommentsText.setVisibility(View.GONE);
	}

	/**
	 * Draws the share button from likeCount and liked; shouldAnim is passed through to
	 * ActionButton.setState.
	 */
	public void updateShareState(boolean shouldAnim) {
		this.holder.shareButton.setCount(post.likeCount);
		this.holder.shareButton.setState(AppContext.getContext(), post.liked, shouldAnim);
	}

	/**
	 * Draws the like button from favoriteCount and favorited; shouldAnim is passed through to
	 * ActionButton.setState.
	 */
	public void updateLikeState(boolean shouldAnim) {
		this.holder.likeButton.setCount(post.favoriteCount);
		this.holder.likeButton.setState(AppContext.getContext(), post.favorited, shouldAnim);
	}

	@Override
	public void release() {
		this.post = null;
		if (this.imageLoader != null) {
			this.imageLoader.release();
			this.imageLoader = null;
		}
		if (this.avatarLoader != null) {
			this.avatarLoader.release();
			this.avatarLoader = null;
		}
		emptyLabel = null;
		super.release();
	}

	/**
	 * Plain view cache stored as the row's tag so that recycled rows skip the lookups in
	 * createHolder.
	 */
	static class PostHolder {
		View root;
		ImageView avatar;
		TextView nickname;
		TextView timeText;
		ImageView picture;
		TextView content;
		TextView expandButton;
		ViewGroup imageContainer;
		ImageView largeImage;
		LinearLayout commentLayout;
		ActionButton shareButton;
		ActionButton commentButton;
		ActionButton likeButton;
		LinearLayout commentItem1;
		LinearLayout commentItem2;
		LinearLayout commentItem3;
		LinearLayout commentItem4;
		ImageView commentAvatar1;
		TextView commentName1;
		ImageView commentAvatar2;
		TextView commentName2;
		ImageView commentAvatar3;
		TextView commentName3;
		TextView moreCommentsText;
	}

}

/*
 * Shows the design stream as list rows, each row holding several design items, with the rows taken
 * from the DesignStreamManager singleton's rows list. A row's item count picks one of four view
 * types and the matching layout template. A row view is built once, its per-slot child views are
 * cached in RowHolder and ItemHolder, and the view is then re-bound to whatever row it is reused
 * for. Every clickable view is tagged with its Item under R.id.itemId, which is how the listeners
 * built in the constructor find the item they act on. After a row is bound, images of the next few
 * rows are downloaded ahead of scrolling.
 */
package com.evrinex.homestyler;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.share.ShareMenuPopup;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppCache.RoomType;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.DesignStreamManager;
import com.evrinex.homestyler.util.DesignStreamManager.ItemRow;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.Item;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class DesignStreamAdapter extends BaseAdapter implements OnClickListener {

	/**
	 * Replaced by the manager's rows list in the constructor and again on every buildRowView call,
	 * so getCount and getItem report that shared list.
	 */
	public ArrayList<ItemRow> items = new ArrayList<ItemRow>();
	/**
	 * When false, buildRowView binds the row but skips the look-ahead downloads.
	 */
	public boolean prefetchEnabled = true;
	private LayoutInflater inflater;

	DesignsStreamActivity activity;
	private String roomType;

	/**
	 * Holds the slot last bound by buildRowView; it is overwritten for each slot of each row.
	 */
	ItemHolder currentHolder;

	/**
	 * The listeners belong to each adapter, so those its constructor sets capture that adapter's
	 * own activity. Only the color filter is shared.
	 */
	private static PorterDuffColorFilter darkenFilter;
	private View.OnClickListener likeListener;
	private View.OnClickListener commentListener;
	private View.OnClickListener shareListener;
	private View.OnTouchListener touchListener;
	private View.OnClickListener profileListener;
	private View.OnLongClickListener longClickListener;
	/**
	 * Decided once in the constructor from activity.itemsType. When false, slot thumbnails are
	 * hidden, the title takes their place and no thumbnail is loaded.
	 */
	private boolean userThumbsVisible = true;

	/**
	 * Stored as the tag of a row view; index i of holders belongs to the row's child FrameLayout
	 * i.
	 */
	static class RowHolder {
		ArrayList<ItemHolder> holders;
	}

	/**
	 * Views of one slot, looked up by fixed child positions when the row is first built, so a
	 * rebind needs no view lookups.
	 */
	static class ItemHolder {
		ImageView image;
		ImageView userImage;
		RelativeLayout bottomBar;
		TextView titleView;
		CheckedTextView likeCheck;
		CheckedTextView commentCheck;
		View shareButton;
	}

	public DesignStreamAdapter(DesignsStreamActivity Activity,
			String roomTypeCode) {
		activity = Activity;
		inflater = LayoutInflater.from(Activity);
		roomType = roomTypeCode;
		items = DesignStreamManager.getInstance().rows;

		// itemsType "4" or "3" hides user thumbnails; any other value, including null, shows them.
		if ("4".equals(activity.itemsType) || "3".equals(activity.itemsType)) {
			userThumbsVisible = false;
		} else {
			userThumbsVisible = true;
		}

		// Rebuilt by every construction, replacing the instance an earlier adapter set; onClick
		// applies it to a tapped slot image.
		darkenFilter = new PorterDuffColorFilter(0x44202020,
				PorterDuff.Mode.DARKEN);
		// Signed in, plays an animation and then lets AppUtils2.toggleLike flip the like. Signed
		// out, it stores the item's state on the activity and starts the login screen instead.
		likeListener = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				CheckedTextView like = (CheckedTextView) v;
				Item item = (Item) v.getTag(R.id.itemId);

				DebugLog.logText("design like click");
				if (AppUtils2.isLoggedIn(activity)) {
					// The checked state is read before toggleLike runs, so unchecked plays the
					// like pop and checked plays both halves of the unlike animation.
					if (!like.isChecked()) {
						playLikeAnimation(like);
					} else {
						playUnlikeLeftAnimation(like);
						playUnlikeRightAnimation(like);
					}

					int type = Integer.valueOf(item.getLikes());

					AppUtils2.buildShareUrl(item.getItemID(),
							item.getItemType());

					AppUtils2.toggleLike(type, (CheckedTextView) v,
							item.getItemID(), true, activity);
				} else {

					int type = Integer.valueOf(item.getLikes());

					// keep the clicked item's state on the activity while the login screen is shown
					activity.typeId = type;
					activity.sortCheckedView = (CheckedTextView) v;
					activity.sortValue = item.getItemID();
					activity.unusedCount = item.getComments();
					activity.filterLabel = item.getTitle();
					activity.roomTypeCode = item.getItemType();

					ServerApiManager.getInstance().startLoginActivityForType(
							activity, null, 3);
				}
			}
		};

		// Sets trackingPending on the activity before opening the item full screen. The call
		// differs from the one in onClick only in its third argument, which is true here.
		commentListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				Item item = (Item) v.getTag(R.id.itemId);

				activity.trackingPending = true;
				AppUtils2.openFullScreen(activity, item, true, true,
						activity.itemsType, "designs stream",
						false);

				DebugLog.logText("design comment click");
			}
		};
		// Needs the slot image that buildRowView tags under R.id.itemImage; it shares that image's
		// current background bitmap. A tap does nothing while the image has no background.
		shareListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Item item = (Item) v.getTag(R.id.itemId);
				ImageView itemImage = (ImageView) v.getTag(R.id.itemImage);
				BitmapDrawable bitmapImage = (BitmapDrawable) itemImage
						.getBackground();

				if (bitmapImage != null) {
					String shareMessage;
					// An item with a null or empty id shares the generic check-out text; any other
					// item shares the URL from buildShareUrl.
					if (item.getItemID() == null
							|| item.getItemID().equals("")) {
						shareMessage = activity.getResources().getString(
								R.string.share_text_check_out);
					} else {
						shareMessage = AppUtils2.buildShareUrl(
								item.getItemID(), item.getItemType());
					}

					Intent intent = AppUtils2
							.createWeChatShareIntent(shareMessage);
					AppUtils2.attachBitmapToIntent(
							bitmapImage.getBitmap(), item.getItemID(), intent);

					// The popup title falls back to the share_title string when the item has no
					// title. The subject is whatever EXTRA_SUBJECT the created intent carries.
					ShareMenuPopup popup = new ShareMenuPopup(
							activity,
							shareMessage,
							(item.getTitle() != null)
									? item.getTitle()
									: activity
											.getResources()
											.getString(
													R.string.share_title),
							intent.getStringExtra(Intent.EXTRA_SUBJECT),
							bitmapImage.getBitmap());
					popup.showAtLocation(activity.getWindow()
							.getDecorView(), Gravity.CENTER, 0, 0);
				}
			}
		};

		// Opens the profile page only for items with a user id, passed under an extra key built as
		// the package name plus ".current_user".
		profileListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Item item = (Item) v.getTag(R.id.itemId);
				if (item.getUserID() != null) {
					Intent intent = new Intent(activity,
							ProfilePageActivity.class);
					intent.putExtra(activity.getApplicationContext()
							.getPackageName() + ".current_user", item
							.getUserID());
					activity.startActivity(intent);
				}
			}
		};
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * Maps a row's slot count to a view type: 5 gives 0, 2 gives 1, 3 gives 3, and any other count
	 * gives 2, for example a 4-item row. An exception, such as an out-of-range position, also
	 * falls back to 2. Results must stay within 0..3 to agree with getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 2;
		try {
			int count = items.get(position).items.size();
			if (count == 5) {
				type = 0;
			} else if (count == 3) {
				type = 3;
			} else if (count == 2) {
				type = 1;
			}
		} catch (Exception e) {
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return buildRowView(position, convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than item identity.
		return position;
	}

	/**
	 * Adds a temporary like icon to activity.streamFrame at the like view's screen position and
	 * animates it with R.anim.fav. The icon stays invisible until the animation starts and is
	 * removed once it ends.
	 */
	private void playLikeAnimation(CheckedTextView like) {
		final ImageView animationImage = new ImageView(activity);
		animationImage.setBackgroundResource(R.drawable.like_active);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);

		int[] locOnScreen = new int[2];
		like.getLocationOnScreen(locOnScreen);
		int extraMargin = (int) activity.getResources().getDimension(
				R.dimen.designstream_bottom_bck_height)
				+ (int) activity.getResources().getDimension(
						R.dimen.users_likes_design_stream_animate_top_margin);
		params.leftMargin = locOnScreen[0];
		// Lifts the icon by two dimension values, e.g. a like view at screen y 900 with dimensions
		// 60 and 40 gives a top margin of 800.
		params.topMargin = locOnScreen[1] - extraMargin;

		animationImage.setVisibility(View.INVISIBLE);
		activity.streamFrame.addView(animationImage, params);

		AnimationSet anim = new AnimationSet(false);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animationImage.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The Handler binds to the calling thread's looper, so the removal runs as a later
				// message instead of inside the animation callback itself.
				Handler uiThread = new Handler();
				uiThread.post(new Runnable() {

					@Override
					public void run() {
						activity.streamFrame.removeView(animationImage);
					}
				});
			}
		});
		anim.addAnimation(AnimationUtils.loadAnimation(activity, R.anim.fav));
		animationImage.setAnimation(anim);

	}

	/**
	 * Same overlay pattern as playLikeAnimation but with fixed pixel offsets: a like view at (400,
	 * 900) places the left half at (380, 580).
	 */
	private void playUnlikeLeftAnimation(CheckedTextView like) {
		final ImageView animationImage = new ImageView(activity);
		animationImage.setBackgroundResource(R.drawable.unlike_left);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);

		int[] locOnScreen = new int[2];
		like.getLocationOnScreen(locOnScreen);
		int extraMargin = (int) activity.getResources().getDimension(
				R.dimen.designstream_bottom_bck_height)
				+ (int) activity.getResources().getDimension(
						R.dimen.users_likes_design_stream_animate_top_margin);
		params.leftMargin = locOnScreen[0] - 20;
		params.topMargin = locOnScreen[1] - 320;

		animationImage.setVisibility(View.INVISIBLE);
		activity.streamFrame.addView(animationImage, params);

		AnimationSet anim = new AnimationSet(false);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animationImage.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Handler uiThread = new Handler();
				uiThread.post(new Runnable() {

					@Override
					public void run() {
						activity.streamFrame.removeView(animationImage);
					}
				});
			}
		});
		anim.addAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.comment_unlike_left));
		animationImage.setAnimation(anim);
	}

	private void playUnlikeRightAnimation(CheckedTextView like) {
		final ImageView animationImage = new ImageView(activity);
		animationImage.setBackgroundResource(R.drawable.unlike_right);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);

		int[] locOnScreen = new int[2];
		like.getLocationOnScreen(locOnScreen);
		int extraMargin = (int) activity.getResources().getDimension(
				R.dimen.designstream_bottom_bck_height)
				+ (int) activity.getResources().getDimension(
						R.dimen.users_likes_design_stream_animate_top_margin);
		// Mirrors the left half: 20 px to the right, so the same like view places this half at
		// (420, 580).
		params.leftMargin = locOnScreen[0] + 20;
		params.topMargin = locOnScreen[1] - 320;

		animationImage.setVisibility(View.INVISIBLE);
		activity.streamFrame.addView(animationImage, params);

		AnimationSet anim = new AnimationSet(false);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animationImage.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Handler uiThread = new Handler();
				uiThread.post(new Runnable() {

					@Override
					public void run() {
						activity.streamFrame.removeView(animationImage);
					}
				});
			}
		});
		anim.addAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.comment_unlike_right));
		animationImage.setAnimation(anim);

	}

	/**
	 * Tap on a slot image: darkens the image's background with darkenFilter, sends an analytics
	 * event, then opens the item full screen.
	 */
	@Override
	public void onClick(final View v) {
		ImageView image = (ImageView) v;
		if (((ImageView) v).getBackground() != null) {
			((ImageView) v).getBackground().setColorFilter(darkenFilter);
		}
		DebugLog.logText("design stream item click");
		Item item = (Item) v.getTag(R.id.itemId);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", item.getTitle());
		map.put("url", item.getUrl());
		// Sends the analytics event only for adapter room type "4" ("emptyroom") or "1"
		// ("showroom"), with the item's title and url; other room types send nothing.
		if (roomType.equals("4")) {
			MobclickAgent.onEvent(activity, "emptyroom",
					map);
		} else if (roomType.equals("1")) {
			MobclickAgent.onEvent(activity, "showroom",
					map);
		}
		AppUtils2.openFullScreen(activity, item, false, true,
				activity.itemsType, "designs stream", false);
	}

	/**
	 * Builds or reuses the row view for position and binds each slot, then prefetches images for
	 * the following rows.
	 */
	private View buildRowView(int position, View convertView, ViewGroup parent) {
		RelativeLayout row = null;
		ItemRow mR = null;
		// Re-read on every call, so rows the manager has added since the adapter was created are
		// picked up.
		items = DesignStreamManager.getInstance().rows;

		// A position past the end of the list returns convertView as given, which can be null.
		if (position < items.size()) {
			mR = items.get(position);
			int itemAmount = mR.items.size();
			// Fresh row: the template is chosen by slot count. Each child i is a FrameLayout whose
			// child 0 is the image, 1 a container with the title at 0 and an action group at 1
			// (comment at 0, like at 1), 3 the bottom bar, 4 a container with the user image at 0,
			// and 5 the share button. Reordering the template breaks these casts.
			if (convertView == null) {
				row = DesignStreamManager.getInstance().buildStreamLayout(
						activity,
						DesignStreamManager.layoutData.catalog
								.findTemplateBySlotCount(itemAmount));

				convertView = row;

				RowHolder listItem = new RowHolder();

				listItem.holders = new ArrayList<ItemHolder>(itemAmount);

				for (int i = 0; i < itemAmount; i++) {
					ItemHolder item = new ItemHolder();
					listItem.holders.add(item);

					item.image = (ImageView) ((FrameLayout) row.getChildAt(i))
							.getChildAt(0);
					item.image.setOnClickListener(DesignStreamAdapter.this);
					item.image.setOnTouchListener(touchListener);
					item.image.setOnLongClickListener(longClickListener);

					item.titleView = (TextView) ((RelativeLayout) ((FrameLayout) row
							.getChildAt(i)).getChildAt(1)).getChildAt(0);

					item.likeCheck = (CheckedTextView) ((RelativeLayout) ((RelativeLayout) ((FrameLayout) row
							.getChildAt(i)).getChildAt(1)).getChildAt(1))
							.getChildAt(1);
					item.likeCheck.setOnClickListener(likeListener);

					item.commentCheck = (CheckedTextView) ((RelativeLayout) ((RelativeLayout) ((FrameLayout) row
							.getChildAt(i)).getChildAt(1)).getChildAt(1))
							.getChildAt(0);
					item.commentCheck.setOnClickListener(commentListener);

					item.bottomBar = (RelativeLayout) ((FrameLayout) row
							.getChildAt(i)).getChildAt(3);
					item.userImage = (ImageView) ((RelativeLayout) ((FrameLayout) row
							.getChildAt(i)).getChildAt(4)).getChildAt(0);
					item.userImage.setOnClickListener(profileListener);
					// Without a thumbnail, the title is re-anchored to the parent's left edge with
					// the user-image padding as margin, vertically centred and kept to the left of
					// the comment/like group.
					if (!userThumbsVisible) {
						item.userImage.setVisibility(View.GONE);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						lp.leftMargin = (int) activity.getResources()
								.getDimension(
										R.dimen.designstream_bottom_user_image_pad);
						lp.addRule(RelativeLayout.CENTER_VERTICAL,
								RelativeLayout.TRUE);
						lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
								RelativeLayout.TRUE);
						lp.addRule(RelativeLayout.LEFT_OF, ((RelativeLayout) ((RelativeLayout) ((FrameLayout) row
								.getChildAt(i)).getChildAt(1)).getChildAt(1))
								.getId());
						item.titleView.setLayoutParams(lp);
					}
					// itemsType "4" also hides the title container and the user-image container.
					if ("4".equals(activity.itemsType)) {
						((RelativeLayout) ((FrameLayout) row.getChildAt(i))
								.getChildAt(1)).setVisibility(View.GONE);
						((RelativeLayout) ((FrameLayout) row.getChildAt(i))
								.getChildAt(4)).setVisibility(View.GONE);
					}
					item.shareButton = ((FrameLayout) row.getChildAt(i))
							.getChildAt(5);
					item.shareButton.setOnClickListener(shareListener);

					// Share visibility is decided only when the row is created, from
					// AppCache.roomType at that moment.
					if (AppCache.roomType == RoomType.EmptyRoom) {
						item.shareButton.setVisibility(View.GONE);
					}
				}

				convertView.setTag(listItem);

			} else {
				row = (RelativeLayout) convertView;
				convertView = row;
			}
			RowHolder holder = (RowHolder) convertView.getTag();

			for (int i = 0; i < holder.holders.size(); i++) {
				currentHolder = holder.holders.get(i);

				// Stops when a reused row has more slots than the current row has items; counts 1
				// and 4, for example, share view type 2.
				if (i > mR.items.size() - 1) {
					break;
				}

				Item item = mR.items.get(i);

				// Loads the slot image at the image view's layout width and height, keyed by item
				// id, with fadeIn turned off.
				ImageLoader imageLoader = new ImageLoader(activity,
						item.getItemID(), false);
				imageLoader.fadeIn = false;

				imageLoader.loadImage(item.getUrl(), currentHolder.image,
						currentHolder.image.getLayoutParams().width,
						currentHolder.image.getLayoutParams().height, true);
				currentHolder.image.setTag(R.id.itemId, item);
				String userThumb = item.getUserThumb();
				// Resets the thumbnail to the placeholder and clears its filter first, so a reused
				// slot does not keep the previous user's picture.
				currentHolder.userImage
						.setBackgroundResource(R.drawable.comment_profile_image);
				currentHolder.userImage.getBackground().setColorFilter(null);
				// Skips null, empty and the literal string "null", and all thumbnails when they
				// are hidden.
				if (userThumb != null && !userThumb.equals("")
						&& !userThumb.equals("null") && userThumbsVisible) {

					ImageLoader imageLoader1 = new ImageLoader(activity,
							"thumb" + item.getUserID(), false);
					imageLoader1.isThumbnail = true;
					imageLoader1.roundCorners = true;

					imageLoader1.loadImage(userThumb, currentHolder.userImage,
							currentHolder.userImage.getLayoutParams().width,
							currentHolder.userImage.getLayoutParams().height,
							true, null);
				}
				currentHolder.userImage.setTag(R.id.itemId, item);
				currentHolder.shareButton.setTag(R.id.itemId, item);
				currentHolder.shareButton.setTag(R.id.itemImage,
						currentHolder.image);

				// Liked state comes from the current user's liked-id list. A match also marks the
				// item liked, while a miss only unchecks the view and leaves the item's flag
				// untouched.
				if (AppCache.getUserDetails().getUserProfile().getMyLikedItemsIDs()
						.contains(item.getItemID())) {
					item.setLikedOnUser(true);
					currentHolder.likeCheck.setChecked(true);
				} else {
					currentHolder.likeCheck.setChecked(false);
				}
				currentHolder.likeCheck.setText(AppUtils2.formatCapped(item
						.getLikes()));
				currentHolder.likeCheck.setTag(R.id.itemId, item);

				currentHolder.commentCheck.setText(AppUtils2.formatCapped(item
						.getComments()));
				currentHolder.commentCheck.setTag(R.id.itemId, item);

				// Item types "1" and "2" hide the bottom bar and show the title; for other types
				// both keep the state of the slot's previous binding.
				if ("1".equals(item.getItemType())) {

					currentHolder.bottomBar.setVisibility(View.INVISIBLE);
					currentHolder.titleView.setText(item.getTitle());

				} else if ("2".equals(item.getItemType())) {
					currentHolder.bottomBar.setVisibility(View.INVISIBLE);
					currentHolder.titleView.setText(item.getTitle());
				}
			}

			// preload the images of the next rows
			if (prefetchEnabled) {
				// Reads general.designStreamPreFetchCount from the app's JSON config as a string
				// and parses it to an int count of rows.
				JsonObject config = AppState.getInstance().getJsonConfig(
						activity);
				int rowsPrefetch = Integer.valueOf(config
						.get("general").getAsJsonObject()
						.get("designStreamPreFetchCount").getAsString());

				// Downloads each item of the next rows, with no target view, at the size of its
				// template slot (1-based). With position 10, a count of 2 and 12 rows, only row 11
				// is fetched, since 12 is not below 12.
				for (int c = 1; c <= rowsPrefetch; c++) {
					if (position + c < items.size()) {
						mR = items.get(position + c);
						int rowsize = mR.items.size();

						for (int i = 0; i < rowsize; i++) {
							Item item = mR.items.get(i);

							ImageLoader ld = new ImageLoader(activity,
									item.getItemID(), false);
							ArrayList<Integer> sizes = DesignStreamManager
									.getInstance()
									.getSlotSize(
											activity,
											DesignStreamManager.layoutData.catalog
													.findTemplateBySlotCount(rowsize), i + 1);
							ld.download(item.getUrl(), null, sizes.get(0),
									sizes.get(1), true, null, true, false);
						}
					}
				}
			}
		}

		return convertView;
	}

}

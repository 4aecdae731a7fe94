/*
 * Shows a professional's profile page. onCreate fills the header from Intent extras so the page
 * has content at once, shows a loading dialog and asks the server for the full profile through
 * loadProfessional. The reply comes back to setResult, which parses it with the inner
 * ProfessionalResponse. On status -1 it refreshes the header, wires the contact links and adds one
 * titled horizontal gallery per profile section to contentLayout. Follow taps go through
 * toggleFollow, which changes the count and color locally, sends the request, and mirrors the
 * change into the shared professionals feed and the user's liked lists in AppCache.
 */
package com.evrinex.homestyler.professionals;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.view.MenuItem;
import com.evrinex.homestyler.BaseFragmentActivity;
import com.evrinex.homestyler.BrowserActivity;
import com.evrinex.homestyler.FullScreenActivity;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.network.ProfessionalRequest;
import com.evrinex.homestyler.callbacks.FollowListener;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.controls.colorPicker.HorizontalListView;
import com.evrinex.homestyler.controls.colorPicker.TwoWayAdapterView;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.FontHelper;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.umeng.analytics.MobclickAgent;

/**
 * Acts as the ResultListener for its own profile and follow requests, whose replies arrive in
 * setResult, and as the FollowListener through resetFollowButton and refreshFollowState.
 */
public class ProfessionalPageActivity extends BaseFragmentActivity implements ResultListener, FollowListener {

	private FrameLayout pageFrame;
	private RelativeLayout proWrapper;
	private LinearLayout contentLayout;
	/**
	 * galleryViews and galleryAdapters run in parallel by section index, so a gallery's click
	 * listener can look up its adapter with the same index.
	 */
	private ArrayList<HorizontalListView> galleryViews;
	private ArrayList<GalleryAdapter> galleryAdapters;
	private ImageView bigImage, thumbImage;
	private TextView nameText, professionsText, descriptionText;
	private TextView followButton;
	private TextView followCountText;
	private TextView websiteLink, phoneLink1, phone2Text, phoneLink2, emailLink, addressLink;
	/**
	 * Set only in setResult; the website and email click listeners read it later, so those
	 * listeners exist only after a successful reply.
	 */
	private ProfessionalResponse professionalResponse;

	/**
	 * Starts as the Intent thumbnail and is replaced by the profile's thumbnail when the reply has
	 * one; the gallery items are stamped with whichever value it holds.
	 */
	private String thumbUrl;
	private String professionalName;
	private String professionalDescription;
	/**
	 * Key for the follow state, the feed preview lookup and the image cache ids.
	 */
	private String userId;
	/**
	 * Holds the raw reply text of the profile request, which ProfessionalResponse parses as JSON.
	 */
	private String professionalId;
	private String bigImageUrl;
	/**
	 * Local follow count. toggleFollow adjusts it by one, and the server value replaces it unless
	 * fromIndex is set.
	 */
	private int likes;

	/**
	 * When true, the follow count from the Intent is kept and the server's count is ignored.
	 */
	private boolean fromIndex;
	private int galleryCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise the platform throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.professional_page);
		// The dialog is dismissed in setResult, both on a null result and on a "professional by
		// id" reply.
		ServerApiManager.getInstance().showLoadingDialog(this, null, true);

		pageFrame = (FrameLayout) findViewById(R.id.professionalPageFrameLayout);

		this.contentLayout = (LinearLayout) findViewById(R.id.professionalPageRelativeLayoutInScrollView);
		nameText = (TextView) findViewById(R.id.professionalPageTopDetailsProfile);
		professionsText = (TextView) findViewById(R.id.professionalPageTopDetailsTos);

		followButton = (TextView) findViewById(R.id.professionalPageTopDetailsFollow);

		followCountText = (TextView) findViewById(R.id.professionalPageFollowNum);

		websiteLink = (TextView) findViewById(R.id.professionalPageTopDetailsWebsiteLink);
		phoneLink1 = (TextView) findViewById(R.id.professionalPageTopDetailsPhoneLink1);
		phoneLink2 = (TextView) findViewById(R.id.professionalPageTopDetailsPhoneLink2);
		emailLink = (TextView) findViewById(R.id.professionalPageTopDetailsEmailLink);
		addressLink = (TextView) findViewById(R.id.professionalPageTopDetailsAdressLink);
		descriptionText = (TextView) findViewById(R.id.professionalPageDiscription);
		proWrapper = (RelativeLayout) findViewById(R.id.proWrapper);
		phone2Text = (TextView) findViewById(R.id.professionalPageTopDetailsPhone2);

		if (AppCache.regularFont != null) {

			proWrapper.setPadding((int) (AppState.getAppContext().getResources().getDimension(R.dimen.elements_spacing)),
					(int) (AppState.getAppContext().getResources().getDimension(R.dimen.elements_spacing)),
					(int) (AppState.getAppContext().getResources().getDimension(R.dimen.elements_spacing)),
					(int) (AppState.getAppContext().getResources().getDimension(R.dimen.elements_spacing)));

		}

		bigImage = (ImageView) findViewById(R.id.bigImg);
		// These tags choose the loader mode in loadImage; an ImageView without one of them is
		// never loaded.
		bigImage.setTag("big");
		thumbImage = (ImageView) findViewById(R.id.smallImg);
		thumbImage.setTag("small");

		professionalName = getIntent().getStringExtra("name");
		professionalDescription = getIntent().getStringExtra("desc");
		// A missing "likes" extra gives 0. Missing string extras give null.
		likes = getIntent().getIntExtra("likes", 0);
		userId = getIntent().getStringExtra("uid");
		thumbUrl = getIntent().getStringExtra("thumb");
		bigImageUrl = getIntent().getStringExtra("bigImg");
		fromIndex = getIntent().getBooleanExtra("fromIndex", false);

		// Runs after userId is read, because the color depends on whether userId is among the
		// liked IDs.
		updateFollowColor();

		// Joins the professions passed as extras "profession0", "profession1" and so on. With 2
		// extras, "Architect" and "Designer", the loop builds "Architect, Designer, " and the trim
		// below removes the last ", ". A missing extra is appended as "null".
		int numProfessions = getIntent().getIntExtra("numProfessions", 0);
		String professionsString = "";
		for (int i = 0; i < numProfessions; i++) {

			professionsString += getIntent().getStringExtra("profession" + i) + ", ";

		}

		// With zero professions the string stays empty and the trim is skipped; substring(0, -2)
		// would throw.
		if (!professionsString.equals(""))
			professionsString = professionsString.substring(0, professionsString.length() - 2);

		professionsText.setText(professionsString);

		if (thumbUrl != null)
			loadImage(thumbImage, "ProfessionalThumb" + userId, thumbUrl);

		// The big image is the view width minus a padding dimension, and three quarters of the
		// view height. For example, width 1080 with padding 40 gives 1040, and height 1920 gives
		// 1440. loadImage reads these params, so they must be set before it runs.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppCache.getViewWidth()
			- (int) (getResources().getDimension(R.dimen.professionals_page_big_image_padding)),
			AppCache.getViewHeight() * 3 / 4);

		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The fixed id lets the description be placed BELOW the big image through params5.
		bigImage.setId(11);
		bigImage.setLayoutParams(params);

		if (bigImageUrl != null)
			loadImage(bigImage, "ProfessionalBig" + userId, bigImageUrl);

		nameText.setText(professionalName);
		descriptionText.setText(professionalDescription);

		RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(AppCache.getViewWidth()
			- (int) (getResources().getDimension(R.dimen.professionals_page_big_image_padding)),
			RelativeLayout.LayoutParams.WRAP_CONTENT);

		params5.addRule(RelativeLayout.BELOW, bigImage.getId());

		descriptionText.setPadding((int) (getResources().getDimension(R.dimen.elements_spacing)), (int) (getResources()
			.getDimension(R.dimen.elements_spacing)), (int) (getResources()
			.getDimension(R.dimen.elements_spacing)), (int) (getResources()
			.getDimension(R.dimen.elements_spacing)));

		descriptionText.setLayoutParams(params5);

		followCountText.setText(AppUtils.formatCount(likes));
		setupActionBar(pageFrame, 6, true, getString(R.string.professional_page_actionbar));

		// A signed-out user is sent to the login screen and the follow state is not changed; a
		// signed-in user toggles it.
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.logText("professional follow/unfollow");
				if (!AppUtils2.isLoggedIn(ProfessionalPageActivity.this)) {
					ServerApiManager.getInstance().startLoginActivityForType(ProfessionalPageActivity.this, null, 3);

					DebugLog.logMessage("View Sign in Dialog",
						new String[] { "Load Origin", "Follow Professional" });
				} else {
					toggleFollow();

				}
			}
		});

		// The reply is delivered to setResult under the request name "professional by id".
		loadProfessional(1, userId);

	}

	/**
	 * Membership of userId in the liked IDs decides the color. It is called from onCreate and
	 * refreshFollowState.
	 */
	private void updateFollowColor() {

		if (AppCache.getUserDetails().getUserProfile().getMyLikedProfessionalsIDs().contains(userId))
			followButton.setTextColor(getResources().getColor(R.color.like_button_liked));
		else
			followButton.setTextColor(getResources().getColor(R.color.like_button_not_liked));
	}

	/**
	 * Updates optimistically: the count, the color and the cached lists change before the server
	 * answers. The server reply reaches setResult, which only acts on a null result or on
	 * "professional by id" replies.
	 */
	public void toggleFollow() {

		if (AppCache.getUserDetails().getUserProfile().getMyLikedProfessionalsIDs().contains(userId)) {
			// Unfollow branch: a count of 12 becomes 11 on screen and in the feed preview.
			likes--;
			followCountText.setText(AppUtils.formatCount(likes));
			ServerApiManager.getInstance().followProfessional(ServerApiManager.getFollowUrl(), 1, userId, "secret", false, AppState.sessionId, this, null);

			followButton.setTextColor(getResources().getColor(R.color.like_button_not_liked));

			// The feed preview and the liked Professional objects are updated only when the feed
			// holds an entry for userId. The ID list below is updated either way.
			if (AppState.getInstance().professionalsFeed != null && AppState.getInstance().professionalsFeed.getHashPreviews() != null
				&& AppState.getInstance().professionalsFeed.getHashPreviews().get(userId) != null) {
				AppState.getInstance().professionalsFeed.getHashPreviews().get(userId).setLikes(likes);

				if (AppCache.getUserDetails().getUserProfile().getMyLikedProfessionals() != null) {
					for (int i = 0; i < AppCache.getUserDetails().getUserProfile().getMyLikedProfessionals().size(); i++) {
						Professional pr = AppCache.getUserDetails().getUserProfile().getMyLikedProfessionals().get(i);
						if (userId.equals(pr.getId())) {
							AppCache.getUserDetails().getUserProfile().getMyLikedProfessionals().remove(pr);
						}

					}
				}
			}

			if (AppCache.getUserDetails().getUserProfile().getMyLikedProfessionalsIDs() != null)
				AppCache.getUserDetails().getUserProfile().getMyLikedProfessionalsIDs().remove(userId);

		} else {

			// Follow branch. If the feed has no preview for userId, only the ID is recorded, not a
			// Professional object.
			likes++;
			followCountText.setText(AppUtils.formatCount(likes));
			ServerApiManager.getInstance().followProfessional(ServerApiManager.getFollowUrl(), 1, userId, "secret", true, AppState.sessionId, this, null);
			followButton.setTextColor(getResources().getColor(R.color.like_button_liked));

			if (AppState.getInstance().professionalsFeed != null && AppState.getInstance().professionalsFeed.getHashPreviews() != null
				&& AppState.getInstance().professionalsFeed.getHashPreviews().get(userId) != null) {
				AppState.getInstance().professionalsFeed.getHashPreviews().get(userId).setLikes(likes);

				if (AppCache.getUserDetails().getUserProfile().getMyLikedProfessionals() != null)
					AppCache.getUserDetails().getUserProfile().getMyLikedProfessionals()
						.add(AppState.getInstance().professionalsFeed.getHashPreviews().get(userId));
			}

			if (AppCache.getUserDetails().getUserProfile().getMyLikedProfessionalsIDs() != null)
				AppCache.getUserDetails().getUserProfile().getMyLikedProfessionalsIDs().add(userId);

		}

	}

	/**
	 * Builds the request body for usid and sends it. ProfessionalRequest calls back this
	 * activity's setResult.
	 */
	public void loadProfessional(int request, String usid) {

		String req = ServerApiManager.getInstance().buildProfessionalRequest(usid);
		new ProfessionalRequest(this, this).send(ServerApiManager.getProfessionalUrl(), req);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A child activity that returns result code 66 also closes this page; other codes go to
		// the base class.
		if (resultCode == 66) {

			closePage();
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The requested size comes from the view's current layout params, so callers set those params
	 * first. A view without a matching tag is skipped.
	 */
	private void loadImage(ImageView image, String id, String url) {
		// The view's tag tells the loader whether this is the big or the small image
		if ("big".equals(image.getTag()))
			new ImageLoader(this, id, true).loadImage(url, image, image.getLayoutParams().width,
				image.getLayoutParams().height, true);
		else if ("small".equals(image.getTag()))
			new ImageLoader(this, id, false).loadImage(url, image, image.getLayoutParams().width,
				image.getLayoutParams().height, true);
	}

	@Override
	public void setResult(Object result, String requestName) {

		// A null result is treated as a failed request: the user sees the no-connection notice and
		// the dialog is closed.
		if (result == null) {

			AppUtils.showNoConnection(this);
			ServerApiManager.getInstance().dismissLoadingDialog();
		} else {

			if (requestName.equals("professional by id")) {

				this.professionalId = (String) result;

				ServerApiManager.getInstance().dismissLoadingDialog();
				professionalResponse = new ProfessionalResponse(professionalId);

				// The page is filled only when parsing produced a profile and the status is -1.
				// Otherwise the header keeps the Intent values and no galleries are added.
				if (professionalResponse.getProfile() != null && professionalResponse.getStatus() == -1) {
					// Link text is built as underlined bold HTML from string resources; the actual
					// targets are set by the click listeners below.
					websiteLink.setText(Html.fromHtml("<u><b>"
						+ getResources().getString(R.string.goto_website)
						+ "</b></u>"));

					websiteLink.setMovementMethod(LinkMovementMethod.getInstance());

					emailLink.setText(Html.fromHtml("<u><b>"
						+ getResources().getString(R.string.send_email)
						+ "</b></u>"));

					websiteLink.setMovementMethod(LinkMovementMethod.getInstance());
					
					
					// A JSON null read with getString comes back as the text "null", so that text
					// is rejected like a real null.
					if (professionalResponse.getProfile().getPhone1() != null && !"null".equals(professionalResponse.getProfile().getPhone1()))
						phoneLink1.setText(professionalResponse.getProfile().getPhone1());
					
					// With no second phone, the second phone label is made INVISIBLE, which keeps
					// its space in the layout.
					if (professionalResponse.getProfile().getPhone2() != null && professionalResponse.getProfile().getPhone2().length() > 0)
						phoneLink2.setText(professionalResponse.getProfile().getPhone2());
					else
						phone2Text.setVisibility(View.INVISIBLE);
						
					// Clicking the address opens BrowserActivity on a map search for the displayed
					// address text.
					if (professionalResponse.getProfile().getAddress() != null && !"null".equals(professionalResponse.getProfile().getAddress())){
						addressLink.setText(Html.fromHtml("<u><b>" + professionalResponse.getProfile().getAddress() + "</b></u>") );
						addressLink.setMovementMethod(LinkMovementMethod.getInstance());
						addressLink.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								String url = "https://maps.google.com/maps?q=" + addressLink.getText().toString();
								Intent intent = new Intent(ProfessionalPageActivity.this, BrowserActivity.class);
								intent.putExtra("site", url);
								startActivityForResult(intent, 0);
								
							}
						});
						
						
					}

					// A null website makes the click do nothing.
					websiteLink.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (professionalResponse.getProfile().getWebsite() != null) {
								DebugLog.logText("open website professional");
								Intent intent = new Intent(ProfessionalPageActivity.this, BrowserActivity.class);
								intent.putExtra("site",
									professionalResponse.getProfile().getWebsite());
								startActivityForResult(intent, 0);
							}

						}
					});
					// ACTION_SEND with the message/rfc822 type fills only the recipient, and the
					// chooser has no title.
					emailLink.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							DebugLog.logText("open email professional");

							Intent i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("message/rfc822");
							i.putExtra(Intent.EXTRA_EMAIL,
								new String[] { professionalResponse.getProfile().getEmail() });

							Intent chooser = null;

							chooser = Intent.createChooser(i, null);

							startActivity(chooser);

						}
					});

					// The profile's professions are used only when the Intent supplied none; they
					// are joined and trimmed the same way as in onCreate.
					if ("".equals(professionsText.getText().toString())) {
						String professions = "";

						for (int j = 0; j < professionalResponse.getProfile().getProfessions().size(); j++) {
							professions += professionalResponse.getProfile().getProfessions().get(j) + ", ";
						}
						if (!professions.equals(""))
							professions = professions.substring(0, professions.length() - 2);

						professionsText.setText(professions);
					}

					// The profile's big image replaces the one from the Intent; the layout params
					// are rebuilt before loadImage reads them.
					if (professionalResponse.getProfile().getBigImage() != null
						   		&& !"null".equals(professionalResponse.getProfile().getBigImage())) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							AppCache.getViewWidth()
								- (int) (getResources()
									.getDimension(R.dimen.professionals_page_big_image_padding)),
							AppCache.getViewHeight() * 3 / 4);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

						bigImage.setId(11);
						bigImage.setLayoutParams(params);
						loadImage(bigImage, "ProfessionalBig" + userId, professionalResponse.getProfile()
							.getBigImage());
					}

					if (professionalResponse.getProfile().getThumb() != null
						&& !"null".equals(professionalResponse.getProfile().getThumb())) {
						// thumbUrl is updated before the gallery loop, so the items get the newer
						// thumbnail.
						thumbUrl = professionalResponse.getProfile().getThumb();
						loadImage(thumbImage, "ProfessionalThumb" + userId, thumbUrl);
					}

					nameText.setText(professionalResponse.getProfile().getName());
					descriptionText.setText(professionalResponse.getProfile().getDescription());

					RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(
						AppCache.getViewWidth()
							- (int) (getResources()
								.getDimension(R.dimen.professionals_page_big_image_padding)),
						RelativeLayout.LayoutParams.WRAP_CONTENT);

					params5.addRule(RelativeLayout.BELOW, bigImage.getId());

					descriptionText.setPadding(
						(int) (getResources().getDimension(R.dimen.elements_spacing)),
						(int) (getResources().getDimension(R.dimen.elements_spacing)),
						(int) (getResources().getDimension(R.dimen.elements_spacing)),
						(int) (getResources().getDimension(R.dimen.elements_spacing)));

					descriptionText.setLayoutParams(params5);

					// followCountText is refreshed from the server count only when the page was
					// not opened with fromIndex.
					if (followCountText != null && !fromIndex) {

						likes = professionalResponse.getProfile().likes;

						followCountText.setText(AppUtils.formatCount(professionalResponse.getProfile().getLikes()));

					}

					// Each section adds three views to contentLayout: a RelativeLayout holding the
					// title and the gallery, a spacer, and a divider line. With 2 sections the
					// titles get ids 1 and 2, the galleries ids 0 and 1, and six views are added.
					galleryCount = professionalResponse.getProfile().getSections().size();
					galleryViews = new ArrayList<HorizontalListView>();
					galleryAdapters = new ArrayList<GalleryAdapter>();

					for (int i = 0; i < galleryCount; i++) {

						RelativeLayout gallerySection = new RelativeLayout(contentLayout.getContext());
						RelativeLayout.LayoutParams params8 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params8.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						gallerySection.setLayoutParams(params8);

						TextView titleText = new TextView(gallerySection.getContext());
						// The title takes id i + 1, which is non-zero and differs from the gallery
						// id i, so that the gallery below it can be placed with BELOW within the
						// same section. Ids only need to be unique inside each section's
						// RelativeLayout.
						titleText.setId(i + 1);
						titleText.setText(professionalResponse.getProfile().getSections().get(i).getTitle());
						titleText.setTextColor(getResources().getColor(R.color.title));
						titleText.setTypeface(FontHelper.getInstance(this).getTypeface(FontHelper.Font.DEFAULT_BOLD));
						titleText.setTextSize(getResources()
							.getDimension(R.dimen.professionals_page_gallery_text_size));
						RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params6.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						params6.setMargins(
							(int) (getResources()
								.getDimension(R.dimen.professionals_page_gallery_padding)),
							(int) (getResources()
								.getDimension(R.dimen.professionals_page_gallery_padding)), 0, 0);
						titleText.setLayoutParams(params6);
						gallerySection.addView(titleText);

						HorizontalListView gallery = new HorizontalListView(contentLayout.getContext());

						// The loop index is copied into a final variable so the click listener can
						// use it to pick this section's adapter.
						final int index = i;
						gallery.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(TwoWayAdapterView<?> parent, View v, int position, long id) {

								// Prefer the cached instance of each item, caching the ones not seen yet
								final ArrayList<Item> itemsToReplace = new ArrayList<Item>();
								for (int m = 0; m < galleryAdapters.get(index).getItems().size(); m++) {

									Item galleryItem = galleryAdapters.get(index).getItems().get(m);

									final Item item = AppState.hashItems.get(galleryItem.getItemID());
									if (item != null)
										itemsToReplace.add(item);
									else {
										AppState.hashItems.put(galleryItem.getItemID(), galleryItem);
										itemsToReplace.add(galleryItem);
									}

								}

								// The whole section list goes to AppState so the full-screen view
								// can page through it. The lookup below cannot return null,
								// because the loop has just cached every item.
								AppState.getInstance().setGalleryItems(itemsToReplace);

								Item itemToOpen = AppState.hashItems.get(galleryAdapters.get(index).getItems()
									.get(position).getItemID());

								openItem(itemToOpen, false);
							}
						});

						// Each item is stamped with the author name from the Intent, the userId
						// and thumbUrl before the adapter receives the list.
						for (int j = 0; j < professionalResponse.getProfile().getSections().get(i).getItems()
							.size(); j++) {

							professionalResponse.getProfile().getSections().get(i).getItems().get(j)
								.setAuthor(professionalName);
							professionalResponse.getProfile().getSections().get(i).getItems().get(j)
								.setUserID(userId);
							professionalResponse.getProfile().getSections().get(i).getItems().get(j)
								.setUserThumb(thumbUrl);

						}

						// The gallery is appended at index i, so galleryViews.get(i) below is the
						// same view.
						galleryViews.add(gallery);
						galleryViews
							.get(i)
							.setHorizontalSpacing(
								(int) getResources().getDimension(
									R.dimen.professionals_page_gallery_horizontal_space));
						GalleryAdapter galleryAdapter = new GalleryAdapter(galleryViews.get(i).getContext(),
							professionalResponse.getProfile().getSections().get(i).getItems(), i);
						galleryViews.get(i).setAdapter(galleryAdapter);
						galleryAdapters.add(galleryAdapter);
						galleryViews.get(i).setId(i);

						RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (getResources()
								.getDimension(R.dimen.professionals_page_horizontal_gallery_width)));
						// Relies on the title id set above to place the gallery under its title
						// within the section.
						params7.addRule(RelativeLayout.BELOW, titleText.getId());
						params7.setMargins((int) (getResources()
							.getDimension(R.dimen.professionals_page_gallery_padding)), (int) (getResources()
							.getDimension(R.dimen.professionals_page_gallery_padding_top)), (int) (getResources()
							.getDimension(R.dimen.elements_small_spacing)), 0);

						galleryViews.get(i).setLayoutParams(params7);

						gallerySection.addView(galleryViews.get(i));

						contentLayout.addView(gallerySection);

						// Empty spacer whose height reuses the gallery spacing dimension.
						View divider = new View(contentLayout.getContext());
						ViewGroup.LayoutParams params4 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							(int) getResources().getDimension(R.dimen.professionals_page_gallery_horizontal_space));
						divider.setLayoutParams(params4);
						contentLayout.addView(divider);

						// Thin divider line, as thick as the action bar shadow height, inset by
						// the gallery padding on both sides.
						View view = new View(contentLayout.getContext());
						LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							(int) getResources().getDimension(R.dimen.action_bar_shadow_height));
						params3.gravity = Gravity.LEFT;
						params3.setMargins(
							(int) (getResources()
								.getDimension(R.dimen.professionals_page_gallery_padding)),
							0,
							(int) (getResources().getDimension(R.dimen.professionals_page_gallery_padding)),
							0);
						view.setLayoutParams(params3);
						view.setBackgroundColor(getResources().getColor(R.color.divider));

						contentLayout.addView(view);

					}
				}

			}
		}
	}

	/**
	 * Caches the item in hashItems and passes its fields as extras. withComments and isLiked are
	 * sent as the text "true" or "false", not as booleans, so the receiver must read them as
	 * strings.
	 */
	private void openItem(Item item, boolean focusComment) {

		Intent intent = new Intent(this, FullScreenActivity.class);

		// Re-puts the item so FullScreenActivity can find it in the cache by itemID.
		AppState.hashItems.put(item.getItemID(), item);
		intent.putExtra("likes", item.getLikes());
		intent.putExtra("comments", item.getComments());
		intent.putExtra("shoppingList", item.shoppingListCount);
		intent.putExtra("type", item.getItemType());
		intent.putExtra("title", item.getTitle());
		intent.putExtra("itemID", item.getItemID());
		intent.putExtra("userID", item.getUserID());
		intent.putExtra("userThumb", item.getUserThumb());
		intent.putExtra("userName", item.getAuthor());
		intent.putExtra("discription", item.getDescription());
		intent.putExtra("pro", item.getPro());
		intent.putExtra("withComments", String.valueOf(focusComment));
		intent.putExtra("position", item.getRelativePosition());
		intent.putExtra("isLiked", String.valueOf(item.isLikedOnUser()));
		intent.putExtra("background", item.getUrl());

		intent.putExtra("source", "professional page");

		startActivityForResult(intent, 0);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		// Back finishes the page directly. Other keys return false without calling the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK)// KEYCODE_BACK == 4
		{
			finish();
			processed = true;
		}

		return processed;
	}

	@Override
	public void resetFollowButton() {
		// Only the text is reset; the color stays until updateFollowColor runs.
		followButton.setText(R.string.follow);
	}

	@Override
	public void refreshFollowState() {
		// Re-reads the liked IDs, so the color follows changes made elsewhere in the app.
		updateFollowColor();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	private void closePage() {
		finish();
	}

	/**
	 * Parses the reply of the "professional by id" request. A status of -1 means success, and only
	 * then is the profile built. On any parse failure the exception goes to AppUtils.printError, pf stays
	 * null and er stays 0, so callers must check getProfile() for null before reading fields.
	 */
	private class ProfessionalResponse {
		ProfessionalProfile pf;
		int er;

		/**
		 * If any step throws, pf stays unset and er keeps whatever value it had reached.
		 */
		public ProfessionalResponse(String response) {

			try {

				JSONObject content = new JSONObject(response);

				// Values that hold JSON objects as text are replaced by parsed objects
				for (Iterator iter = content.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					String value = content.get(key).toString();
					if (value.startsWith("{")) {
						content.put(key, new JSONObject(value.toString()));
					}

				}

				// getInt throws when "er" is missing; the exception is caught and er stays 0.
				er = content.getInt("er");

				if (er == -1) {
					JSONObject profile = content.getJSONObject("pf");

					for (Iterator iter = profile.keys(); iter.hasNext();) {
						String key = (String) iter.next();
						String value = profile.get(key).toString();
						if (value.startsWith("{")) {
							profile.put(key, new JSONObject(value.toString()));
						}

					}

					// "loc" and "prof" must be arrays. A missing key anywhere in the profile
					// throws before pf is assigned, so a half-built profile is never stored.
					ArrayList<String> loc = new ArrayList<String>();
					JSONArray locArray = profile.getJSONArray("loc");
					for (int i = 0; i < locArray.length(); i++) {
						loc.add(locArray.getString(i));
					}

					ArrayList<String> prof = new ArrayList<String>();
					JSONArray profArray = profile.getJSONArray("prof");
					for (int i = 0; i < profArray.length(); i++) {
						prof.add(profArray.getString(i));
					}

					// Every listed key is required. "projs" is passed as a raw array together with
					// the activity.
					pf = new ProfessionalProfile(profile.getString("id"), profile.getString("firstname"),
						profile.getString("lastname"), profile.getString("userphoto"),
						profile.getString("img"), profile.getString("d"), profile.getInt("likes"), prof,
						profile.getString("web"), profile.getString("add"), profile.getString("p1"),
						profile.getString("p2"), profile.getString("email"), loc,
						profile.getJSONArray("projs"), ProfessionalPageActivity.this);

				}
			} catch (Exception e) {
				AppUtils.printError(ProfessionalPageActivity.this, e);
			}

		}

		public int getStatus() {
			return er;
		}

		public ProfessionalProfile getProfile() {
			return pf;
		}

	}

	@Override
	protected void onPause() {

		super.onPause();
		// The analytics agent's pause and resume calls are paired with the activity lifecycle so
		// it can track time spent on the page.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
	}

}

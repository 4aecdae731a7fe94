/*
 * Splits the app's furniture items into rows sized by fixed layout templates, and builds the card
 * grid view for one such row. populate picks the standard or alternate template id list by stream
 * type and sums the usable slot count of each template into a pattern. It then walks the shared
 * furniture list with itemIndex, appending one ItemRow per template per repeat and one-item rows
 * for the remainder. buildStreamLayout turns a template into a RelativeLayout of CardViews placed
 * by each slot's left and top neighbour, and getSlotSize reports the same image size. The stream
 * type stored by populate decides whether a bottom strip height is taken off each image, so
 * populate should run before the other two.
 */
package com.evrinex.homestyler.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class DesignStreamManager {

	/**
	 * Rows built by populate, each holding the items for one template or a single leftover item.
	 * populate only appends, and reset does not clear it. A row does not record its template, only
	 * its size.
	 */
	public ArrayList<ItemRow> rows = new ArrayList<>();
	
	/**
	 * Position of the next item to take from AppState's furnitureItems. It carries over between
	 * populate calls until reset, so each call continues where the last one stopped.
	 */
	public int itemIndex = 0;
	public int rowLimit = Integer.MAX_VALUE;
	/**
	 * Gap in pixels around each card. The constructor replaces this default of 12 with the
	 * design_stream_space dimension, and because the field is static every instance sees the
	 * latest value.
	 */
	public static int spacing = 12;
	
	/**
	 * Each overlay LayoutParams below is a single object passed to addView for every card's
	 * overlays, so all cards share it. userImageParams serves both the user icon background and
	 * the thumbnail holder.
	 */
	public FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
			(int) HomeStylerApplication.getContext().getResources().getDimension(R.dimen.designstream_bottom_bck_height), Gravity.BOTTOM);
	public FrameLayout.LayoutParams userImageParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.LEFT);
	public FrameLayout.LayoutParams articleParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.LEFT);
	public FrameLayout.LayoutParams boxParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.CENTER_HORIZONTAL);
	public FrameLayout.LayoutParams shareParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP|Gravity.RIGHT);
	
	private LayoutInflater mInflater;
	/**
	 * Stream type from the last populate call. "4" turns off the bottom strip deduction in
	 * buildStreamLayout and getSlotSize.
	 */
	private String streamType;
	
	private static Object instanceLock = new Object();
	private static DesignStreamManager instance;
	/**
	 * Shared template data, created lazily by populate through initLayouts.
	 */
	public static LayoutData layoutData;
	/**
	 * Pixel size of elements_small_spacing, used as the top and right padding of the share icon.
	 */
	public int mSpacing;

	public void setInflater(LayoutInflater inflater) {
		this.mInflater = inflater;
	}
	
	/**
	 * Creates the instance at most once by checking again inside the lock, then calls reset so the
	 * item cursor starts at zero.
	 */
	public static DesignStreamManager getInstance() {
		if (null == instance) {
			synchronized (instanceLock) {
				if (null == instance) {
					instance = new DesignStreamManager();
					instance.reset();
				}
			}
		}
		return instance;
	}
	
	public DesignStreamManager() {
		
		// getDimension results are truncated to int here, while mSpacing uses
		// getDimensionPixelSize.
		userImageParams.bottomMargin = (int) HomeStylerApplication.getContext().getResources().getDimension(R.dimen.designstream_bottom_user_image_pad);
		userImageParams.leftMargin = (int) HomeStylerApplication.getContext().getResources().getDimension(R.dimen.designstream_bottom_user_image_pad);
		articleParams.topMargin = (int) HomeStylerApplication.getContext().getResources().getDimension(R.dimen.design_stream_article_item_top_margin);
		mSpacing = HomeStylerApplication.getContext().getResources().getDimensionPixelSize(R.dimen.elements_small_spacing);
		spacing = (int) HomeStylerApplication.getContext().getResources().getDimension(R.dimen.design_stream_space);
	}
	
	/**
	 * Restarts item consumption at the first furniture item; rows is left as it is.
	 */
	public void reset() {
		itemIndex = 0;
		rowLimit = Integer.MAX_VALUE;
	}
	
	/**
	 * Returns how many items a template with ct slots takes per pattern, or 0 to skip it. A
	 * nonzero AppCache.gridOffset counts every template fully. With standard ids 1, 2, 3 (5, 2 and
	 * 1 slots) and an offset of zero, a default type yields 0+2+1 = 3 per pattern and type "3"
	 * yields 1.
	 */
	private int slotCount(int ind, int ct, String type) {
		// without a grid offset only templates with a matching slot count are used for the given stream type
		if (AppCache.gridOffset == 0) {
			if ("3".equals(type)) {
				if (ct == 1)
					return ct;
			} else if ("4".equals(type)) {
				if (ct == 3)
					return ct;
			} else if (ct != 5)
				return ct;
		} else
			return ct;
		return 0;
	}
	
	/**
	 * Appends rows for count items starting at itemIndex. A pattern is one row per template with a
	 * nonzero slot count, repeated count / patternSize times, and each of the count % patternSize
	 * leftover items gets its own row. For example, count 10 with patternSize 3 gives three rounds
	 * of a 2-item row and a 1-item row, then one single-item row.
	 */
	public void populate(Context ctx, int count, String type) {
		streamType = type;
		if (null == layoutData || null == layoutData.catalog) {
			initLayouts();
		}
		// Type "4" uses the alternate list, which holds template 4. Every other type uses the
		// standard list of templates 1, 2 and 3.
		ArrayList<Integer> layoutsList;
		if ("4".equals(type))
			layoutsList = layoutData.alternateLayoutIds;
		else 
			layoutsList = layoutData.standardLayoutIds;
		
		int i, j, patternSize = 0;
		for (i = 0; i < layoutsList.size(); i++) {
			patternSize += slotCount(i, layoutData.catalog.findTemplateById(layoutsList.get(i)).slots.slots.size(), type);
		}
		// No template contributes slots for this type, so nothing is added. This return also keeps
		// the division below from dividing by zero.
		if (patternSize == 0) {
			return;
		}
		int patterns = count / patternSize;
		int extra = count % patternSize;
		
		// Running past the end of furnitureItems throws inside get. The catch prints the error and
		// returns, dropping the row being filled but keeping earlier rows and itemIndex where it
		// stopped.
		try {
			for (j = 0; j < patterns; j++) {
				for (i = 0; i < layoutsList.size(); i++) {
					ItemRow newRow = new ItemRow(new ArrayList<Item>());
					int ccount = slotCount(i, layoutData.catalog.findTemplateById(layoutsList.get(i)).slots.slots.size(), type);
					for (int k = 0; k < ccount; k++) {
						newRow.items.add(AppState.getInstance().furnitureItems.get(itemIndex));
						itemIndex++;
					}
					// Templates skipped by slotCount add no empty row.
					if (ccount != 0)
						rows.add(newRow);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	
		ItemRow tmpRow;
		try {
			// An out-of-range index ends this loop and keeps the rows added so far.
			for (i = 0; i < extra; i++) {
				tmpRow = new ItemRow(new ArrayList<Item>());
				tmpRow.items.add(AppState.getInstance().furnitureItems.get(itemIndex));
				itemIndex++;
				rows.add(tmpRow);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one row view as wide as the view, whose height is 75% of the view width scaled by the
	 * template's widthPercent. With view width 1000 and template 1 (widthPercent 120), that is
	 * 1000*75/100 = 750, then 750*120/100 = 900 pixels.
	 */
	public RelativeLayout buildStreamLayout(Context ctx, LayoutTemplate template) {
		// determine the total height
		RelativeLayout baseLayout = new RelativeLayout(ctx);
		int height = AppCache.getViewWidth()*75/100*template.widthPercent/100;

		baseLayout.setLayoutParams(new AbsListView.LayoutParams(AppCache.getViewWidth(), height));

		// Slot ids must run from 1 to n. Each card takes id i, RIGHT_OF and BELOW refer to
		// neighbours by those ids, and findSlot returns null for a missing id.
		for (int i = 1; i <= template.slots.slots.size(); i++) {
			CardView card = new CardView(ctx);
			card.setPreventCornerOverlap(true);
			card.setRadius(20.0f);
			card.setId(i);
			card.setBackgroundResource(R.drawable.community_shape);
			int vertMarg = (int) ctx.getResources().getDimension(R.dimen.design_stream_shadow_padding);
			card.setPadding(vertMarg / 3, vertMarg, vertMarg / 3, vertMarg);
			ImageView image = new NoLayoutRequestImageView(ctx); 
			RelativeLayout.LayoutParams vlp;
			SlotSpec slot = template.slots.findSlot(i);
			// A leftSlotId of 0 pins the card to the parent's left edge; otherwise it sits right
			// of that slot. A topSlotId of 0 pins it to the top; otherwise it sits below that
			// slot. Left and top margins are spacing either way.
			if (slot.leftSlotId == 0) {
				// Width is a percentage of the view width and height a percentage of the row
				// height, in one integer expression. For template 1 slot 1 at width 1000 this
				// gives 600 by 750*50*120/10000 = 450.
				vlp = new RelativeLayout.LayoutParams(AppCache.getViewWidth()*slot.widthPercent/100, 
						AppCache.getViewWidth()*75/100*slot.heightPercent*template.widthPercent/10000);
				vlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				vlp.leftMargin = spacing;
				if (slot.topSlotId == 0) {
					vlp.topMargin = spacing; 
					vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				} else {
					vlp.topMargin = spacing;
					vlp.addRule(RelativeLayout.BELOW, slot.topSlotId);
				}
			} else {
				vlp = new RelativeLayout.LayoutParams(AppCache.getViewWidth()*slot.widthPercent/100, 
						AppCache.getViewWidth()*75/100*slot.heightPercent*template.widthPercent/10000);
				vlp.leftMargin = spacing;
				vlp.addRule(RelativeLayout.RIGHT_OF, slot.leftSlotId);
				if (slot.topSlotId == 0) {
					vlp.topMargin = spacing;
					vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				} else {
					vlp.topMargin = spacing;
					vlp.addRule(RelativeLayout.BELOW, slot.topSlotId);
				}
			}
			// only the rightmost slot in a row gets a right margin
			boolean last = true;
			// A slot is rightmost when no slot names it as leftSlotId. In template 1, slots 1 and
			// 3 have right neighbours, so slots 2, 4 and 5 get the right margin.
			for (int k = 1; k <= template.slots.slots.size(); k++) {
				if (template.slots.findSlot(k).leftSlotId == slot.slotId)
					last = false;
			}
			if (last == true) {
				vlp.rightMargin = spacing;
			}
			card.setLayoutParams(vlp);
			int roundedHeight = vlp.height;
			
			// Except for type "4", the image is shortened by the bottom strip height, which
			// matches the height of the bottom overlay added below; the card keeps its full
			// height.
			if (!"4".equals(streamType))
				roundedHeight -= (int) HomeStylerApplication.getContext().getResources().getDimension(R.dimen.designstream_bottom_bck_height); 
			
			image.setLayoutParams(new RelativeLayout.LayoutParams(vlp.width, roundedHeight));
			card.addView(image);
			baseLayout.addView(card);
			// CardView is a FrameLayout, so it can take the overlays. mInflater may be null, in
			// which case addOverlayViews fetches the system inflater.
			addOverlayViews(ctx, mInflater, card);
		}
		return baseLayout;
	}
	
	/**
	 * Returns [width, height] in pixels for one slot's image, using the same formulas as
	 * buildStreamLayout, including the strip deduction unless the stream type is "4".
	 */
	public ArrayList<Integer> getSlotSize(Context ctx, LayoutTemplate template, int slotId) {
		SlotSpec slot = template.slots.findSlot(slotId);
		int width = AppCache.getViewWidth()*slot.widthPercent/100;
		int height = AppCache.getViewWidth()*75/100*slot.heightPercent*template.widthPercent/10000; 
		if (!"4".equals(streamType))
			height -= (int) HomeStylerApplication.getContext().getResources().getDimension(R.dimen.designstream_bottom_bck_height); 
		ArrayList<Integer> res = new ArrayList<>();
		res.add(Integer.valueOf(width));
		res.add(Integer.valueOf(height));
		Logger.debug("wwwwwww", "width= "+width + "  height= " + height);
		return res;
	}
	
	/**
	 * One cell of a template. widthPercent is relative to the view width and heightPercent to the
	 * row height. leftSlotId and topSlotId name the neighbours to the left and above, with 0
	 * meaning the parent edge.
	 */
	public static class SlotSpec {
		int widthPercent;
		int heightPercent;
		int slotId; 
		int leftSlotId; 
		int topSlotId; 
		
		public void setWidthPercent(int p) { widthPercent = p; }
		public void setHeightPercent(int p) { heightPercent = p; }
		public void setSlotId(int id) { slotId = id; }
		public void setLeftSlotId(int id) { leftSlotId = id; }
		public void setTopSlotId(int id) { topSlotId = id; }
	}
	
	private static class SlotList {
		public ArrayList<SlotSpec> slots;
		
		public void setSlots(ArrayList<SlotSpec> lst) { slots = lst; }
		
		/**
		 * Linear search by slotId that returns the first match, or null.
		 */
		public SlotSpec findSlot(int id) {
			for (int i = 0; i < slots.size(); i++) {
				if (slots.get(i).slotId == id)
					return slots.get(i);
			}
			return null;
		}
	}
	
	/**
	 * A numbered arrangement of slots. Its widthPercent sets the row height as that percentage of
	 * 75% of the view width.
	 */
	public static class LayoutTemplate {
		public int templateId;
		public int widthPercent;
		public SlotList slots;
		
		public void setTemplateId(int id) { templateId = id; }
		public void setWidthPercent(int p) { widthPercent = p; }
		public void setSlots(SlotList lst) { slots = lst; }
	}
	
	public static class TemplateCatalog {
		public ArrayList<LayoutTemplate> templates;
		
		/**
		 * Builds the four built-in templates, ids 1 to 4, in that order.
		 */
		public TemplateCatalog() {
			templates = new ArrayList<>();
			templates.add(createLayoutOne());
			templates.add(createLayoutTwo());
			templates.add(createLayoutThree());
			templates.add(createLayoutFour());
		}
		
		/**
		 * A left column of two 60%-wide slots split 50/50, and a right column of three 40%-wide
		 * slots at 33, 33 and 34 percent. The right column is stacked by topSlotId 2, then 4. Row
		 * height is 120.
		 */
		public LayoutTemplate createLayoutOne(){
			SlotSpec slot = new SlotSpec();
			
			slot.setWidthPercent(60);
			slot.setHeightPercent(50);
			slot.setSlotId(1);
			slot.setLeftSlotId(0);
			slot.setTopSlotId(0);
			
			SlotSpec slot2 = new SlotSpec();
			slot2.setWidthPercent(40);
			slot2.setHeightPercent(33);
			slot2.setSlotId(2);
			slot2.setLeftSlotId(1);
			slot2.setTopSlotId(0);
			
			SlotSpec slot3 = new SlotSpec();
			slot3.setWidthPercent(60); 
			slot3.setHeightPercent(50);
			slot3.setSlotId(3);
			slot3.setLeftSlotId(0);
			slot3.setTopSlotId(1);
			
			SlotSpec slot4 = new SlotSpec();
			slot4.setWidthPercent(40);
			slot4.setHeightPercent(33);
			slot4.setSlotId(4);
			slot4.setLeftSlotId(1);
			slot4.setTopSlotId(2);
			
			SlotSpec slot5 = new SlotSpec();
			slot5.setWidthPercent(40);
			slot5.setHeightPercent(34);
			slot5.setSlotId(5);
			slot5.setLeftSlotId(3);
			slot5.setTopSlotId(4);
			
			ArrayList<SlotSpec> lst = new ArrayList<>();
			lst.add(slot);
			lst.add(slot2);
			lst.add(slot3);
			lst.add(slot4);
			lst.add(slot5);
			SlotList slot_list = new SlotList();
			slot_list.setSlots(lst);
			
			LayoutTemplate template = new LayoutTemplate();
			template.setTemplateId(1);
			template.setWidthPercent(120);
			template.setSlots(slot_list);
			
			return template;
		}
		
		/**
		 * Two half-width slots side by side at full row height, with row height 50.
		 */
		public LayoutTemplate createLayoutTwo(){
			SlotSpec slot = new SlotSpec();
			
			slot.setWidthPercent(50);
			slot.setHeightPercent(100);
			slot.setSlotId(1);
			slot.setLeftSlotId(0);
			slot.setTopSlotId(0);
			
			SlotSpec slot2 = new SlotSpec();
			slot2.setWidthPercent(50);
			slot2.setHeightPercent(100);
			slot2.setSlotId(2);
			slot2.setLeftSlotId(1);
			slot2.setTopSlotId(0);
			
			ArrayList<SlotSpec> lst = new ArrayList<>();
			lst.add(slot);
			lst.add(slot2);
			SlotList slot_list = new SlotList();
			slot_list.setSlots(lst);
	
			LayoutTemplate template = new LayoutTemplate();
			template.setTemplateId(2);
			template.setWidthPercent(50);
			template.setSlots(slot_list);
			return template;
		}
	
		/**
		 * One full-width slot with row height 70.
		 */
		public LayoutTemplate createLayoutThree(){
			SlotSpec slot = new SlotSpec();
			slot.setWidthPercent(100);
			slot.setHeightPercent(100);
			slot.setSlotId(1);
			slot.setLeftSlotId(0);
			slot.setTopSlotId(0);
			
			ArrayList<SlotSpec> lst = new ArrayList<>();
			lst.add(slot);
			SlotList slot_list = new SlotList();
			slot_list.setSlots(lst);
			
			LayoutTemplate template = new LayoutTemplate();
			template.setTemplateId(3);
			template.setWidthPercent(70);
			template.setSlots(slot_list);
			return template;
		}
		
		/**
		 * Three 32%-wide slots in one row, each right of the previous one, with row height 33.
		 */
		public LayoutTemplate createLayoutFour(){
			SlotSpec slot = new SlotSpec();
			slot.setWidthPercent(32);
			slot.setHeightPercent(100);
			slot.setSlotId(1);
			slot.setLeftSlotId(0);
			slot.setTopSlotId(0);
			
			SlotSpec slot2 = new SlotSpec();
			slot2.setWidthPercent(32);
			slot2.setHeightPercent(100);
			slot2.setSlotId(2);
			slot2.setLeftSlotId(1);
			slot2.setTopSlotId(0);
			
			SlotSpec slot3 = new SlotSpec();
			slot3.setWidthPercent(32);
			slot3.setHeightPercent(100);
			slot3.setSlotId(3);
			slot3.setLeftSlotId(2);
			slot3.setTopSlotId(0);
			
			ArrayList<SlotSpec> lst = new ArrayList<>();
			lst.add(slot);
			lst.add(slot2);
			lst.add(slot3);
			SlotList slot_list = new SlotList();
			slot_list.setSlots(lst);
			
			LayoutTemplate template = new LayoutTemplate();
			template.setTemplateId(4);
			template.setWidthPercent(33);
			template.setSlots(slot_list);
			
			return template;
		}
		
		/**
		 * Returns the first template with the given id, or null when none matches.
		 */
		public LayoutTemplate findTemplateById(int id) {
			for (int i = 0; i < templates.size(); i++) {
				if (templates.get(i).templateId == id)
					return templates.get(i);
			}
			return null;
		}
		
		/**
		 * Returns the first template whose slot count equals count, or null. In the built-in set,
		 * counts 5, 2, 1 and 3 each match exactly one template.
		 */
		public LayoutTemplate findTemplateBySlotCount(int count) {
			for (int i = 0; i < templates.size(); i++) {
				if (templates.get(i).slots.slots.size() == count)
					return templates.get(i);
			}
			return null;
		}
	}

	@SuppressWarnings("unused")
	static public class LayoutData {
		public static ArrayList<Integer> standardLayoutIds = new ArrayList<>();
		public static ArrayList<Integer> alternateLayoutIds = new ArrayList<>();
		public TemplateCatalog catalog = null;
		
		public LayoutData() {
			alternateLayoutIds.add(Integer.valueOf(4));
			catalog = new TemplateCatalog(); 
			Logger.debug("Track407", "LayoutsParser-1");
			standardLayoutIds.add(Integer.valueOf(1));
			standardLayoutIds.add(Integer.valueOf(2));
			standardLayoutIds.add(Integer.valueOf(3));
		}
	}
	
	public static class ItemRow {
		public ArrayList<Item> items = new ArrayList<>();
		
		/**
		 * Keeps the passed list itself, replacing the initializer's list.
		 */
		public ItemRow(ArrayList<Item> cont) {
			items = cont;
		}
	}
	
	
	/**
	 * Replaces the shared layoutData, which also appends ids to its static lists.
	 */
	public void initLayouts() {
		layoutData = new LayoutData();
	}
	
	@SuppressLint("NewApi")
	public void addOverlayViews(Context ctx, LayoutInflater inflater, FrameLayout root) {
		if (null == inflater)
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View bottomHolder = inflater.inflate(R.layout.design_stream_bottom_of_3d_image, null);
		bottomHolder.setLayoutParams(bottomParams);
		root.addView(bottomHolder, bottomParams);
			
		RelativeLayout userIconBck = new RelativeLayout(ctx);
		userIconBck.setBackgroundResource(R.drawable.round_circle_article);
		root.addView(userIconBck, userImageParams);
		userIconBck.setVisibility(View.INVISIBLE);
		
		RelativeLayout artImageBck = (RelativeLayout)inflater.inflate(R.layout.design_stream_article_box, null);
		root.addView(artImageBck, boxParams);

		RelativeLayout p = new RelativeLayout(ctx);
		// The density is truncated to int and used as one unit of padding around the thumbnail on
		// every side.
		float density = HomeStylerApplication.getContext().getResources().getDisplayMetrics().density;
		p.setPadding((int)density, (int) density, (int)density, (int)density);
		ImageView userImage = new ImageView(p.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(HomeStylerApplication.getContext().getResources().getDimension(R.dimen.fullscreen_bottombar_more_user_thumb_dim)),
				Math.round(HomeStylerApplication.getContext().getResources().getDimension(R.dimen.fullscreen_bottombar_more_user_thumb_dim)));

		userImage.setLayoutParams(params);
		p.addView(userImage);
		root.addView(p, userImageParams);
		
		ImageView share = new ImageView(ctx);
		share.setImageResource(R.drawable.ic_share_white_24dp);
		share.setPadding(0, mSpacing, mSpacing, 0);
		AppUtils.addAlphaTouchEffect(share);
		root.addView(share, shareParams);
	}
}

/*
 * Shows a picker dialog at the bottom of the screen. For walls it offers paint colors or wallpaper
 * textures; otherwise it offers flooring items, drawn from vendors listed in the app's JSON
 * config. build inflates the layout and fills parallel name and adapter lists for each section
 * from the config. It then shows either the colors and textures tabs or the single flooring tab,
 * depending on isWalls. Vendor data lives in shared parsers on AppState; an empty vendor slot
 * starts a network task whose result returns through setResult, which parses it and refills the
 * grid on the UI thread. currentVendor ties list taps, fetches and item clicks together, and an
 * item tap closes the dialog and passes the choice to the listener set for that kind.
 */
package com.evrinex.homestyler.controls.colorPicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.network.VendorColorsTask;
import com.evrinex.homestyler.network.VendorFlooringFetchTask;
import com.evrinex.homestyler.network.VendorWallpapersTask;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.callbacks.ItemActionListener;
import com.evrinex.homestyler.callbacks.ViewActionListener;
import com.evrinex.homestyler.callbacks.SelectionListener;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.immersive.ImmersiveDialog;
import com.evrinex.homestyler.util.parsedObjects.ColorsParser;
import com.evrinex.homestyler.util.parsedObjects.FlooringParser;
import com.evrinex.homestyler.util.parsedObjects.WallpapersParser;
import com.evrinex.homestyler.util.ServerApiManager;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a ColorPickerDialog that builds a dialog and implements results listener in
 * order to parse the vendor data and implements the actions while picking color,
 * texture or flooring.
 * 
 */
public class ColorPickerDialog implements ResultListener {

    /**
     * A reference to the current activity context.
     */
    private Activity mContext;

    /**
     * The colors grid view holder.
     */
    private HorizontalScrollView                gridViewColors;

    /**
     * The textures grid view holder.
     */
    private HorizontalGridViewTextures          gridViewTextures;

    
    /**
     * The flooring grid view holder.
     */
    private HorizontalListView          gridViewFlooring;
    /**
     * Raw response text of the latest vendor fetch, set in setResult just before it is handed to
     * the matching parser.
     */
    private String                              json;
    
    /**
     * Starting position to restore: for the colors row it is a horizontal scroll offset in pixels,
     * for the textures and flooring grids an item index.
     */
    private int                                 m_position;
    /**
     * Which walls tab is active, true for colors and false for textures; the tab click handlers
     * flip it and only act when it differs, so tapping the active tab does nothing.
     */
    private boolean                             m_isColor;
    /**
     * Fixed at construction: true shows the colors and textures tabs, false shows only flooring;
     * it also decides which section setOnListVendorsItemSelected loads.
     */
    private boolean                             m_isWalls;
    /**
     * Pick callbacks for colors, textures and flooring; item taps call them directly, so they
     * should be set before the dialog is shown.
     */
    private ItemActionListener                  m_color_listener;
    private SelectionListener                   m_texture_listener;
    private ViewActionListener                  m_floor_listener;

    /**
     * Cache of built color rows keyed by vendor index, so getColorsAsRelativeLayout inflates each
     * vendor's swatches once and later calls reuse the same views.
     */
    private HashMap<Integer, LinearLayout>      vendorsColorsHashLinearLayout = new HashMap<>();

    /**
     * Vendor keys per section in config order; each index lines up with the matching ForAdapter
     * entry, the VendorsAdapter row and the vendor slot in the AppState parser, so one index
     * serves all of them.
     */
    private ArrayList<String>                   colorsVendorsNames            = new ArrayList<>();
    private ArrayList<String>                   wallpapersVendorsNames        = new ArrayList<>();
    private ArrayList<String>                   flooringVendorsNames           = new ArrayList<>();
    
    /**
     * Icon and url per vendor, in the same order as the name lists above, fed to VendorsAdapter
     * for the vendor list.
     */
    private ArrayList<VendorData>               colorsVendorsForAdapter       = new ArrayList<>();
    private ArrayList<VendorData>               wallpapersVendorsForAdapter   = new ArrayList<>();
    private ArrayList<VendorData>               flooringVendorsForAdapter      = new ArrayList<>();

    private IconAndTextViewExtended             btnColors;
    private IconAndTextViewExtended             btnTextures;
    private IconAndTextViewExtended             btnFlooring;
    
    private Dialog                              dialog;
    private ListView                            vendorsList;
    /**
     * Adapter for the vendor list now shown; it is replaced whenever the section changes, and its
     * pressed row marks the current vendor.
     */
    private VendorsAdapter                      m_vendorAdapter;
    private TexturePickerAdapter                m_TexturesAdapter;
    private FloorPickerAdapter		            m_FloorAdapter;
    /**
     * Last chosen texture or flooring item, read from the adapter before being passed to the
     * listener.
     */
    private String                              m_currentTexture;
    /**
     * Index of the vendor on display; fetches, list taps and item clicks all use it, and the pick
     * listeners receive it.
     */
    private int                                 currentVendor                 = 0;


    /**
     * Only stores the arguments; no views exist until build runs, and vendorSelected becomes the
     * starting currentVendor.
     */
    public ColorPickerDialog(Activity context, int position, boolean isWalls, boolean isColor , int vendorSelected) {
        mContext = context;
        m_position = position;
        m_isColor = isColor;
        m_isWalls = isWalls;
        currentVendor = vendorSelected;
    }

    /**
     * This method get a vendor color and make a VendorColorsTask get for the
     * vendor;
     * 
     * @param vendorName
     *            ;
     * @param numberVendor
     *            ;
     * @return void;
     */
    private void getVendorColors(String vendorName, int numberVendor) {

        // The loading dialog shown here is dismissed by setResult once the task reports back.
        ServerApiManager.getInstance().showLoadingDialogNoMessage(mContext, true);

        // The url is read from config colors, then vendorName, then json_url; the task runs on
        // AppState.executor, reports to this object through setResult, and carries numberVendor so
        // the parsed data lands in that vendor's slot.
        new VendorColorsTask(this, mContext, numberVendor).executeOn(AppState.executor,
                AppState.getInstance().getJsonConfig(mContext).get("colors").getAsJsonObject().get(vendorName).getAsJsonObject().get("json_url")
                        .getAsString());
    }

    /**
     * This method get a vendor wallpapers and make a VendorWallpapersTask get
     * for the vendor;
     * 
     * @param vendorName
     *            ;
     * @param numberVendor
     *            ;
     * @return void;
     */
    private void getVendorWallpapers(String vendorName, int numberVendor) {

        ServerApiManager.getInstance().showLoadingDialogNoMessage(mContext, true);

        // Same flow as getVendorColors, reading json_url from the wallpapers section of the
        // config.
        new VendorWallpapersTask(this, mContext, numberVendor).executeOn(AppState.executor,
                AppState.getInstance().getJsonConfig(mContext).get("wallpapers").getAsJsonObject().get(vendorName).getAsJsonObject().get("json_url")
                        .getAsString());
    }

    /**
     * This method get a vendor flooring and make a VendorFlooringFetchTask get
     * for the vendor;
     * 
     * @param vendorName
     *            ;
     * @param numberVendor
     *            ;
     * @return void;
     */
    private void getVendorFlooring(String vendorName, int numberVendor) {

        ServerApiManager.getInstance().showLoadingDialogNoMessage(mContext, true);

        // Same flow as getVendorColors, reading json_url from the flooring section of the config.
        new VendorFlooringFetchTask(this, mContext, numberVendor).executeOn(AppState.executor,
                AppState.getInstance().getJsonConfig(mContext).get("flooring").getAsJsonObject().get(vendorName).getAsJsonObject().get("json_url")
                        .getAsString());
    }
    
    
    /**
     * This method build the dialog by adding the ui items and setting their
     * actions
     * 
     * @return dialog;
     */
    public Dialog build() {

        // The no-title feature is requested before setContentView, since Android requires window
        // features to be set before content is added.
        dialog = new ImmersiveDialog(mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the inflated layout show without the default dialog
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.color_picker, null);
        dialog.setContentView(layout);

        // Anchored to the bottom edge, full width, with a fixed height from
        // dialog_pick_color_height.
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
                (int) mContext.getResources().getDimension(R.dimen.dialog_pick_color_height));

        // Three item grids share the body; each mode makes one visible and hides the others.
        gridViewColors = (HorizontalScrollView) layout.findViewById(R.id.gridViewColors);

        gridViewTextures = (HorizontalGridViewTextures) layout.findViewById(R.id.gridViewTextures);
        
        gridViewFlooring = (HorizontalListView) layout.findViewById(R.id.gridViewFloor);

        btnColors = (IconAndTextViewExtended) layout.findViewById(R.id.btnColors);

        btnTextures = (IconAndTextViewExtended) layout.findViewById(R.id.btnTextures);
        
        btnFlooring = (IconAndTextViewExtended) layout.findViewById(R.id.btnFlooring);

        vendorsList = (ListView) layout.findViewById(R.id.vendorsList);

        // Each config entry's key is the vendor name and its icon and url fields fill a
        // VendorData; Gson's JsonObject iterates in config order, so a list index equals the
        // vendor position.
        for (Map.Entry<String, JsonElement> entry : AppState.getInstance().getJsonConfig(mContext).get("colors").getAsJsonObject().entrySet()) {

            // A missing url field gives a null element, which VendorData keeps as a null url.
            VendorData mVendorData = new VendorData(entry.getValue().getAsJsonObject().get("icon").getAsString(), entry.getValue().getAsJsonObject()
                    .get("url"));

            colorsVendorsForAdapter.add(mVendorData);
            colorsVendorsNames.add(entry.getKey());

        }

        // Same pass for wallpaper vendors, then for flooring vendors below.
        for (Map.Entry<String, JsonElement> entry : AppState.getInstance().getJsonConfig(mContext).get("wallpapers").getAsJsonObject().entrySet()) {
            VendorData mVendorData = new VendorData(entry.getValue().getAsJsonObject().get("icon").getAsString(), entry.getValue().getAsJsonObject()
                    .get("url"));

            wallpapersVendorsForAdapter.add(mVendorData);
            wallpapersVendorsNames.add(entry.getKey());
        }
        
        for (Map.Entry<String, JsonElement> entry : AppState.getInstance().getJsonConfig(mContext).get("flooring").getAsJsonObject().entrySet()) {
            VendorData mVendorData = new VendorData(entry.getValue().getAsJsonObject().get("icon").getAsString(), entry.getValue().getAsJsonObject()
                    .get("url"));

            flooringVendorsForAdapter.add(mVendorData);
            flooringVendorsNames.add(entry.getKey());
            
        }

        // Walls mode shows the colors and textures tabs and hides flooring; m_isColor picks the
        // tab that opens first.
        if (m_isWalls) {
            btnColors.setVisibility(View.VISIBLE);
            btnTextures.setVisibility(View.VISIBLE);
			btnFlooring.setVisibility(View.GONE);

            if (m_isColor) {
                // Flow of picking colors

                if (currentVendor >= 0 && currentVendor < colorsVendorsNames.size()) {
                    // This branch only runs when currentVendor indexes a known color vendor;
                    // otherwise no adapter is set and the grids keep the visibility they were
                    // inflated with.
                    setSelected(btnColors, true);
                    setSelected(btnFlooring, false);
                    setSelected(btnTextures, false);

                    m_vendorAdapter = new VendorsAdapter(mContext, colorsVendorsForAdapter, ColorPickerDialog.this);

                    vendorsList.setAdapter(m_vendorAdapter);
                    // Highlights the starting vendor row in the list.
                    m_vendorAdapter.setPressedRow(currentVendor);

                    // An empty parser slot means the vendor was never loaded, so it is fetched and
                    // setResult draws it; otherwise the cached data is drawn without a network
                    // call.
                    if (AppState.colorsParser.getVendors().get(currentVendor) == null) {
                        getVendorColors(colorsVendorsNames.get(currentVendor), currentVendor);
                    } else {
                        // new Handler() binds to the calling thread's looper, so the row is filled
                        // on that thread 200 ms later.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                gridViewColors.removeAllViews();
                                gridViewColors.addView(getColorsAsRelativeLayout(
                                        AppState.getInstance().colorsParser.getVendors().get(currentVendor), currentVendor));

                                // Posting queues the scroll behind the current work, so the row
                                // just added is in place before scrollTo moves to m_position
                                // pixels and the vendor list scrolls to the chosen vendor.
                                gridViewColors.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        gridViewColors.scrollTo(m_position, 0);
                                        vendorsList.smoothScrollToPosition(currentVendor);
                                    }
                                });
                            }
                        }, 200);

                    }

                    gridViewColors.setVisibility(View.VISIBLE);
                    gridViewTextures.setVisibility(View.INVISIBLE);
                }

            } else {
                // Flow of picking textures
                setSelected(btnColors, false);
                setSelected(btnFlooring, false);
                setSelected(btnTextures, true);
                // The textures tab opens with the wallpaper vendor list and the stored vendor row
                // highlighted.
                m_vendorAdapter = new VendorsAdapter(mContext, wallpapersVendorsForAdapter, ColorPickerDialog.this);

                vendorsList.setAdapter(m_vendorAdapter);
                m_vendorAdapter.setPressedRow(currentVendor);

                if (AppState.wallpapersParser.getVendors().get(currentVendor) == null) {
                    getVendorWallpapers(wallpapersVendorsNames.get(currentVendor), currentVendor);
                } else {
                    // With data cached, a TexturePickerAdapter is built from the vendor's
                    // m_wallpapersList and attached on the UI thread.
                    mContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            m_TexturesAdapter = new TexturePickerAdapter(mContext, AppState.getInstance().wallpapersParser.getVendors().get(currentVendor)
                                    .m_wallpapersList);

                            gridViewTextures.setAdapter(m_TexturesAdapter);
                            // The selection is set both before and after requestFocusFromTouch so
                            // the grid ends on m_position once it holds focus.
                            gridViewTextures.setSelection(m_position);
                            gridViewTextures.requestFocusFromTouch();
                            gridViewTextures.setSelection(m_position);
                            vendorsList.smoothScrollToPosition(currentVendor);

                        }
                    });
                }

                gridViewColors.setVisibility(View.INVISIBLE);
                gridViewTextures.setVisibility(View.VISIBLE);

            }

            btnColors.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Acts only when textures is the active tab; a tap on the colors tab while it
                    // is active is ignored.
                    if (!m_isColor) {
                        DebugLog.logText("paint select");

                        setSelected(btnColors, true);
                        setSelected(btnFlooring, false);
                        setSelected(btnTextures, false);

                        // Swaps the vendor list back to color vendors; no pressed row is set on
                        // this path.
                        m_vendorAdapter = new VendorsAdapter(mContext, colorsVendorsForAdapter, ColorPickerDialog.this);

                        vendorsList.setAdapter(m_vendorAdapter);

                        gridViewColors.setVisibility(View.VISIBLE);
                        gridViewTextures.setVisibility(View.INVISIBLE);
                        m_isColor = true;
                        // Switching tabs always starts at vendor 0, so currentVendor is reset to 0
                        // on both the fetch and the cached path.
                        currentVendor = 0;
                        if (AppState.colorsParser.getVendors().get(0) == null) {

                            getVendorColors(colorsVendorsNames.get(0), 0);
                        } else {
                            // Cached vendor 0 is drawn after 200 ms as in the opening flow, but
                            // without the scroll restore.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    gridViewColors.removeAllViews();
                                    gridViewColors.addView(getColorsAsRelativeLayout(AppState.getInstance().colorsParser.getVendors().get(0), 0));
                                }
                            }, 200);

                        }
                    }

                }

            });

            btnTextures.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Mirrors the colors tab: acts only when colors is active, switches the list
                    // to wallpaper vendors, starts at vendor 0 and fetches it if its slot is
                    // empty.
                    if (m_isColor) {
                        DebugLog.logText("paint wallpaper select");
                        setSelected(btnColors, false);
                        setSelected(btnFlooring, false);
                        setSelected(btnTextures, true);

                        m_vendorAdapter = new VendorsAdapter(mContext, wallpapersVendorsForAdapter, ColorPickerDialog.this);

                        vendorsList.setAdapter(m_vendorAdapter);

                        gridViewTextures.setVisibility(View.VISIBLE);
                        gridViewColors.setVisibility(View.INVISIBLE);
                        m_isColor = false;
                        currentVendor = 0;
                        if (AppState.wallpapersParser.getVendors().get(0) == null) {
                            getVendorWallpapers(wallpapersVendorsNames.get(0), 0);
                        } else {

                            mContext.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    m_TexturesAdapter = new TexturePickerAdapter(mContext, AppState.getInstance().wallpapersParser.getVendors().get(0)
                                            .m_wallpapersList);

                                    gridViewTextures.setAdapter(m_TexturesAdapter);

                                }
                            });

                        }
                    }
                }

            });
 
            // A texture tap shows a blocking loading dialog, takes the title and tile size at the
            // tapped position in the current vendor's lists, and hands them with the texture item
            // to the texture listener.
            gridViewTextures.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(TwoWayAdapterView<?> parent, final View view, int position, long id) {

                    mContext.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            ServerApiManager.getInstance().showBlockingLoadingDialog(mContext);
                        }
                    });

                    // On success the blocking dialog is not dismissed here; only an exception,
                    // such as an unset listener or an index beyond the lists, dismisses it. Either
                    // way, finally closes the picker.
                    try {
                        DebugLog.logTagged("Wallpaper", "uuidSerial",
                                AppState.wallpapersParser.getVendors().get(currentVendor).m_titleList.get(position));
                        m_currentTexture = m_TexturesAdapter.getItem(position);
                        // Title and tile size come from parallel lists indexed by the tapped
                        // position, so position 3 reads m_titleList entry 3 and mTileSize entry 3.
                        WallpapersParser.W_Vendor curentVendor = AppState.wallpapersParser.getVendors().get(currentVendor);

                        m_texture_listener.onSelectionAction(view, m_currentTexture, curentVendor.m_titleList.get(position), curentVendor
                                .mTileSize.get(position), position, currentVendor);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ServerApiManager.getInstance().dismissLoadingDialog();
                    } finally {

                        dialog.dismiss();
                    }

                }

            });

        } else {
            // Flooring mode shows only the flooring tab, hides the colors and textures grids, and
            // opens the flooring vendor list on currentVendor.
            btnColors.setVisibility(View.GONE);
            btnTextures.setVisibility(View.GONE);
            btnFlooring.setVisibility(View.VISIBLE);

            setSelected(btnColors, false);
            setSelected(btnTextures, false);
            setSelected(btnFlooring, true);    

            m_vendorAdapter = new VendorsAdapter(mContext, flooringVendorsForAdapter, ColorPickerDialog.this);

            vendorsList.setAdapter(m_vendorAdapter);
            m_vendorAdapter.setPressedRow(currentVendor);

            gridViewFlooring.setVisibility(View.VISIBLE);
            gridViewColors.setVisibility(View.INVISIBLE);            
            gridViewTextures.setVisibility(View.INVISIBLE);
            
            // Same cache check as the other sections: an empty slot starts a fetch, otherwise a
            // FloorPickerAdapter is built from the cached vendor.
            if(AppState.flooringParser.getVendors().get(currentVendor) == null)
            {
                  getVendorFlooring(flooringVendorsNames.get(currentVendor), currentVendor);   
            }
            else
            {
                mContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        
                        m_FloorAdapter = new FloorPickerAdapter(mContext,ColorPickerDialog.this, AppState.flooringParser.getVendors().get(currentVendor)); 

                        gridViewFlooring.setAdapter(m_FloorAdapter);
                        gridViewFlooring.setSelection(m_position);
                        gridViewFlooring.requestFocusFromTouch();
                        gridViewFlooring.setSelection(m_position);
                        vendorsList.smoothScrollToPosition(currentVendor);                                
                    }
                });
            }
            
            // Flooring is the only tab in this mode, so its click does nothing.
            btnFlooring.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                }

            });
            
        }

        // Registered in both modes, though the flooring grid is only visible in flooring mode.
        gridViewFlooring.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Each flooring row is a RelativeLayout whose child at index 1 works as an arm
                // flag: the first tap only makes it clickable, and a later tap on that row
                // performs the pick.
                RelativeLayout currentLayout = (RelativeLayout)view;
                
                View floorGrid = currentLayout.getChildAt(1);
                
                if(!floorGrid.isClickable())
                {
                	floorGrid.setClickable(true);
                }
                else
                {
                	
                     mContext.runOnUiThread(new Runnable() {

                         @Override
                         public void run() {
                             ServerApiManager.getInstance().showBlockingLoadingDialog(mContext);
                         }
                     });
                     
                     // Same success and failure handling as texture taps: the blocking dialog is
                     // dismissed only on exception, and the picker always closes.
                     try {
	                	 DebugLog.logTagged("Flooring", "uuidSerial",AppState.flooringParser.getVendors().get(currentVendor).m_titleList.get(position));
	                     m_currentTexture = m_FloorAdapter.getItem(position).m_flooringList.get(position);
	                     
	                     // This local shadows the currentVendor field, so the field is reached
	                     // through ColorPickerDialog.this.
	                     FlooringParser.F_Vendor currentVendor = AppState.flooringParser.getVendors().get(ColorPickerDialog.this.currentVendor);
	                     
	                     m_floor_listener.onViewAction(view, m_currentTexture, currentVendor.m_titleList.get(position), position, ColorPickerDialog.this.currentVendor,currentVendor.m_tileSizeList.get(position));
	                     
                     } catch (Exception e) {
	                         e.printStackTrace();
	                         ServerApiManager.getInstance().dismissLoadingDialog();
	                     } finally {
	
	                         dialog.dismiss();
                     }
                     
                }

            }

        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        return dialog;

    }

    /**
     * This method set selected to the selected button
     * 
     * @param btn
     *            ;
     * @param check
     *            ;
     * @return void;
     */
    private void setSelected(IconAndTextViewExtended btn, boolean check) {
        // Sets the button's selected state and colors both of its text lines: gallery_bg when
        // selected, text otherwise.
        btn.setSelected(check);
        int color = mContext.getResources().getColor(check ? R.color.gallery_bg : R.color.text);
        btn.text1.setTextColor(color);
        btn.text2.setTextColor(color);
    }

    /**
     * This method Search What is the Next Vendor when Sliding to the next
     * Vendor so when the Reponse back, it will be the current vendor.
     * 
     * @param index;
     * @return void;
     */
    public void setOnListVendorsItemSelected(final int index) {
        // Marks the tapped row and stores index in currentVendor before loading, so later item
        // clicks and listener calls refer to this vendor.
        m_vendorAdapter.setPressedRow(index);
        currentVendor = index;

        // The section is chosen as in build: walls with m_isColor for colors, walls without it for
        // textures, otherwise flooring.
        if (m_isWalls) {
			if (m_isColor) {
	            DebugLog.logTagged("paint option", "paint_option", colorsVendorsNames.get(index));
	            // An empty slot starts a fetch for setResult to draw; otherwise the row is redrawn
	            // from cache, reusing the layout getColorsAsRelativeLayout built before.
	            if (AppState.colorsParser.getVendors().get(index) == null) {
	                getVendorColors(colorsVendorsNames.get(index), index);
	            } else {

	                mContext.runOnUiThread(new Runnable() {

	                    @Override
	                    public void run() {
	                        // Fill colors vendors container to display them on
	                        // the picker dialog
	                        gridViewColors.removeAllViews();
	                        gridViewColors.addView(getColorsAsRelativeLayout(AppState.colorsParser.getVendors().get(index), index));

	                    }
	                });
	            }
	        } else {
	            DebugLog.logTagged("paint option", "paint_option", wallpapersVendorsNames.get(index));
	            if (AppState.wallpapersParser.getVendors().get(index) == null) {
	                getVendorWallpapers(wallpapersVendorsNames.get(index), index);
	            } else {
	                mContext.runOnUiThread(new Runnable() {

	                    @Override
	                    public void run() {

	                        // A fresh adapter is built on each selection; texture adapters are not
	                        // cached.
	                        m_TexturesAdapter = new TexturePickerAdapter(mContext, AppState.wallpapersParser.getVendors().get(index)
	                                .m_wallpapersList);

	                        gridViewTextures.setAdapter(m_TexturesAdapter); 
	                    }
	                });
	            }
	        }
			
		} else {

            // Flooring follows the same fetch-or-draw rule with a new FloorPickerAdapter.
            if (AppState.flooringParser.getVendors().get(index) == null) {
                getVendorFlooring(flooringVendorsNames.get(index), index);
            } else {
                mContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {                   
                    	m_FloorAdapter = new FloorPickerAdapter(mContext,ColorPickerDialog.this, AppState.flooringParser.getVendors().get(index));                         gridViewFlooring.setAdapter(m_FloorAdapter);
                    }
                });
                
            }
        }
    }

    /**
     * This method gets the dialog reference
     * 
     * @return d;
     */
    public Dialog getDialog() {
        // Returns the dialog from the last build or setDialog call, or null before either.
        return dialog;
    }

    /**
     * This method sets the dialog reference
     * 
     * @param d
     *            ;
     * @return void;
     */
    public void setDialog(Dialog d) {
        // Replaces the dialog that item clicks dismiss; a later build overwrites it again.
        this.dialog = d;
    }

    /**
     * This method set on color pick listener
     * 
     * @param l
     *            ;
     * @return void;
     */
    public void setOnColorPickListener(ItemActionListener l) {
        // Swatch and label clicks call it with the view, parsed color, title, cell x offset and
        // vendor index.
        m_color_listener = l;
    }

    /**
     * This method set on texture pick listener
     * 
     * @param l
     *            ;
     * @return void;
     */
    public void setOnTexturePickListener(SelectionListener l) {
        // Texture taps call it with the view, texture item, title, tile size, position and vendor
        // index.
        m_texture_listener = l;
    }
    
    /**
     * This method set on Floor pick listener
     * 
     * @param l
     *            ;
     * @return void;
     */
    public void setOnFloorPickListener(ViewActionListener l) {
        // Flooring taps call it with the view, item, title, position, vendor index and tile size.
        m_floor_listener = l;
    }

    /**
     * This method set a result by a listener and parse it
     * 
     * @param result
     *            ;
     * @param url;
     * @return void;
     */
    @Override
    public void setResult(Object result, String url) {
        // A null result is treated as a network failure. showNoConnection also dismisses the
        // loading dialog shown by the fetch methods.
        if (result == null) {
            AppUtils.showNoConnection(mContext);
            return;
        }
        // The url argument holds a section prefix and a vendor index after the first underscore,
        // so a value such as vendorColors_3 stores the colors JSON at index 3 and draws that
        // vendor. A url with none of the three prefixes is ignored, and the loading dialog stays
        // up.
        if (url.startsWith("vendorColors")) {
            json = (String) result;
            final int numVendor = Integer.valueOf(url.substring(url.indexOf("_") + 1));
            // Parsing runs on the calling thread; only the view update is posted to the UI thread.
            AppState.colorsParser.addVendor(json, numVendor);

            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    gridViewColors.removeAllViews();
                    // Draws numVendor from the url, the vendor the fetch was started for.
                    gridViewColors.addView(getColorsAsRelativeLayout(AppState.colorsParser.getVendors().get(numVendor), numVendor));
                }
            });

            // Dismissed right after the redraw is posted, so the loading dialog may close before
            // the row appears.
            ServerApiManager.getInstance().dismissLoadingDialog();

        } else if (url.startsWith("vendorWallpapers")) {

            json = (String) result;
            final int numVendor = Integer.valueOf(url.substring(url.indexOf("_") + 1));

            AppState.wallpapersParser.addVendor(json, numVendor);
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A fresh texture adapter is attached for the fetched vendor.
                    m_TexturesAdapter = new TexturePickerAdapter(mContext, AppState.wallpapersParser.getVendors().get(numVendor).m_wallpapersList);
                    gridViewTextures.setAdapter(m_TexturesAdapter);
                }
            });
            ServerApiManager.getInstance().dismissLoadingDialog();
        } else if (url.startsWith("vendorFlooring")) {

            json = (String) result;

            final int numVendor = Integer.valueOf(url.substring(url.indexOf("_") + 1));

            AppState.flooringParser.addVendor(json, numVendor);
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
        
                    // A fresh flooring adapter is attached for the fetched vendor.
                    m_FloorAdapter = new FloorPickerAdapter(mContext,ColorPickerDialog.this, AppState.flooringParser.getVendors().get(numVendor)); 

                	gridViewFlooring.setAdapter(m_FloorAdapter);
                }
            });
            ServerApiManager.getInstance().dismissLoadingDialog();
        }

    }

    /**
     * This method create a LinearLayour and add the colors to it as a
     * relative layouts.
     * 
     * @param vendor
     *            ;
     * @param vendorPosition
     *            ;
     * @return LinearLayout;
     */
    private LinearLayout getColorsAsRelativeLayout(final ColorsParser.C_Vendor vendor, final int vendorPosition) {
        // Returns the cached row for vendorPosition when one exists; callers clear gridViewColors
        // first because a view can have only one parent and a HorizontalScrollView takes only one
        // child.
        try {
            if (vendorsColorsHashLinearLayout.get(vendorPosition) != null)
                return vendorsColorsHashLinearLayout.get(vendorPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds one horizontal row holding an inflated cell per quad, each cell followed by a
        // spacer.
        LinearLayout mainLinearLayout = new LinearLayout(gridViewColors.getContext());
        mainLinearLayout.setPadding((int) mContext.getResources().getDimension(R.dimen.color_picker_gridview_colors_margin_left),
                (int) mContext.getResources().getDimension(R.dimen.color_picker_gridview_colors_margin_top), 0, 0);
        
        mainLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        int colorItemWidth = (int) mContext.getResources().getDimension(R.dimen.color_picker_list_item_color_width);

        int colorItemHeight = (int) mContext.getResources().getDimension(R.dimen.color_picker_list_height);

        // A vendor with no quads yields a row holding only padding, which is still cached.
        int colorItemsCount = vendor.getVendroQuads().size();
        int quadIndex = 0;
        while (quadIndex < colorItemsCount) {
            // Each cell is inflated from lst_color_picker_test at a fixed width and height; its
            // children alternate swatch and label, four pairs in all.
            RelativeLayout curView = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.lst_color_picker_test, null);
            LayoutParams mLayoutParams = new LayoutParams(colorItemWidth, colorItemHeight);
            curView.setLayoutParams(mLayoutParams);

            ColorsParser.Vendor4ColorsPackage vcp = vendor.getVendroQuads().get(quadIndex);

            int quadSize = vcp.getQuad().size();

            for (int i = 0; i < 4; i += 1) {

                // Uses the last four colors of the quad, in order
                final ColorsParser.VendorColor currentItem = vcp.getQuad().get(quadSize - (4 - i));
                // Child i*2 is the swatch and i*2+1 its label, so i = 2 uses children 4 and 5;
                // with a quad of six colors the loop reads indices 2, 3, 4 and 5.
                View currentImgView = curView.getChildAt(i * 2);
                // Color.parseColor turns the vendor's color string, such as a #RRGGBB value, into
                // the swatch color.
                currentImgView.setBackgroundColor(Color.parseColor(currentItem.getColor()));
                currentImgView.invalidate();
                final RelativeLayout rootRelLayout = curView;
                currentImgView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Shows a loading dialog, closes the picker, then reports the color; getX
                        // gives the cell's left offset in the row, and currentVendor is read at
                        // click time. Exceptions here are only logged.
                        try {
                            mContext.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    ServerApiManager.getInstance().showLoadingDialogNoMessage(mContext, true);
                                }
                            });

                            dialog.dismiss();
                            m_color_listener.onItemAction(v, Color.parseColor(currentItem.getColor()), currentItem.getTitle(), (int)rootRelLayout.getX(), currentVendor);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
                View curText = curView.getChildAt(i * 2 + 1);
                TextView colorName = (TextView) curText;
                colorName.setText(currentItem.getTitle());
                // A label tap reports the same values as its swatch and also logs the title; this
                // handler has no try block, so a listener exception propagates.
                colorName.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {

                        mContext.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ServerApiManager.getInstance().showLoadingDialogNoMessage(mContext, true);
                            }
                        });

                        dialog.dismiss();
                        m_color_listener.onItemAction(v, Color.parseColor(currentItem.getColor()), currentItem.getTitle(), (int)rootRelLayout.getX(), currentVendor);
                        DebugLog.logTagged("Paint", "uuidSerial", currentItem.getTitle());

                    }
                });
            }
            mainLinearLayout.addView(curView);

            // A zero-height spacer, as wide as the left margin, separates consecutive cells.
            View div = new View(mainLinearLayout.getContext());
			div.setLayoutParams(new LayoutParams((int) mContext.getResources()
					.getDimension(
							R.dimen.color_picker_gridview_colors_margin_left),
					0));
            mainLinearLayout.addView(div);
            quadIndex++;

        }

        // Stored under vendorPosition so later calls for this vendor return this same row.
        vendorsColorsHashLinearLayout.put(vendorPosition, mainLinearLayout);

        return mainLinearLayout;
    }


    /**
     * This is a class implements VendorData by adding Vendor properties to it.
     */
    public class VendorData {
        /**
         * A reference to the current VendorData icon.
         */
        public String icon = "";
        /**
         * A reference to the current VendorData url.
         */
        public String url  = null;

        /**
         * Keeps the icon string and, when the url element is present, its string value; otherwise
         * url stays null.
         */
        public VendorData(String icon, JsonElement url) {
            this.icon = icon;
            if (url != null) {
                this.url = url.getAsString();
            }
        }
    }
}

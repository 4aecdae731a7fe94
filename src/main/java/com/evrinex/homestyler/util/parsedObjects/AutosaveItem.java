package com.evrinex.homestyler.util.parsedObjects;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ServerApiManager;

import java.io.FileInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used for representing a design autosaved version
 *
 */
public class AutosaveItem extends Item implements Serializable{


	private static final long serialVersionUID = 46547647L;

	/**
	 * The date when it was saved
	 */
	private long date = 0;

	/**
	 * Specifies if this is a new Auto Save version.
	 */
	private boolean isNewAutosave = true;

	/**
	 * Specifies the design stream source of this autosave
	 */
	private String designStreamSource = null;

	/**
	 * Specifies the mask path of the autosave image
	 */
	private String maskPath = null;
	
	/**
	 * The constructor for this class
	 * @param id - the local design id
	 * @param date - The date when it was saved
	 * @param isNewAutosave - Specifies if this is a new Auto Save version
	 * @param streamSource - The design stream source of this autosave
	 * @param imagePath - The image path where the image was saved
	 * @param maskPath - The mask path of the autosave image
	 * @param description - The item description
	 * @param isloggedIn - A boolean specifying of the user is logged in: true for logged in, false otherwise
	 * @param autoSaveDate - Text appended to the title after the current date
	 */
	public AutosaveItem(String id, long date, boolean isNewAutosave, String streamSource, String imagePath, String maskPath, String description, boolean isloggedIn,
			String autoSaveDate) {

		this.itemID = id;
		// Items built here always carry type "1", status 0, pro "false" and are marked local.
		itemType = "1";
		this.date = date;
		this.isNewAutosave = isNewAutosave;
		this.designStreamSource = streamSource;
		url = imagePath;
		this.maskPath = maskPath;
		status = 0;
		pro = "false";
		// The same path is added three times so that every images index reads the local file;
		// redesignAutosaveDesign reads index 1.
		this.images.add(imagePath);
		this.images.add(imagePath);
		this.images.add(imagePath);
		setLocal(true);

		// Getting the current date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		// A non-empty suffix becomes " - suffix", e.g. "2020/01/02 10:00:00 - note"; null or ""
		// adds nothing.
		if (autoSaveDate != null && !"".equals(autoSaveDate)){
			autoSaveDate = " - " + autoSaveDate;
		}
		else{
			autoSaveDate = "";
		}
		// The title uses the creation time, not the date argument.
		String currentDate = sdf.format(Calendar.getInstance().getTime()) + autoSaveDate;
		this.title = currentDate;
		this.description = description;

		if (isloggedIn) {
			// Requires a cached current user whenever isloggedIn is true.
			this.author = AppCache.getUserDetails().getFullName();
			this.userID = AppCache.getUserDetails().getUserId();
			this.userThumb = AppCache.getUserDetails().getUrlUserThumbnail();
		}

	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isNewAutosave() {
		return isNewAutosave;
	}

	public void setNewAutosave(boolean isNewAutosave) {
		this.isNewAutosave = isNewAutosave;
	}

	public String getDesignStreamSource() {
		return designStreamSource;
	}

	public void setDesignStreamSource(String designStreamSource) {
		this.designStreamSource = designStreamSource;
	}

	/**
	 * @return the maskPath
	 */
	public String getMaskPath() {
		return maskPath;
	}

	/**
	 * @param maskPath the maskPath to set
	 */
	public void setMaskPath(String maskPath) {
		this.maskPath = maskPath;
	}

	/**
	 * This method is used for parsing the server result containing the server result for an autosave redesign   
	 * @param result - the server design redesign result
	 * @param serverManager - the server manager class
	 */
    public void redesignAutosaveDesign(String result, ServerApiManager serverManager) {

		try {

			JSONObject jObj = new JSONObject(result);
			String er = AppUtils2.optString(jObj, "er");

			// Error code "124" means the design was not found; the loading dialog is closed and
			// nothing else is done.
			if (er.equals("124"))
			{
				ServerApiManager.getInstance().dismissLoadingDialog();
				AppUtils.showToastResource(R.string.design_not_found, AppState.getCurrentActivity(), false);
			}
			else
			{

				try{
					JSONObject jObjVersion = new JSONObject(jObj.getString("content"));

					// If the design's version is not accepted by compareVersions against the app's
					// version, an update prompt is shown and the redesign stops.
					if (!AppUtils2.compareVersions(jObjVersion.getString("version"), AppState.getInstance().versionString))
					{
						//show dialog since there is a new version of the HSA 
						final AlertDialog.Builder adb = new AlertDialog.Builder(AppState.getCurrentActivity());
						adb.setMessage(R.string.redesign_need_update);
						adb.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppUtils2.openDownloadPage(AppState.getCurrentActivity());
								dialog.dismiss();
							}
						});
						adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						adb.create();
						adb.show();
						ServerApiManager.getInstance().dismissLoadingDialog();
						return;
					}

				}catch (Exception e) {
					AppUtils.printError(AppState.getCurrentActivity(), e);
					ServerApiManager.getInstance().dismissLoadingDialog();
				}

				// Throws if "er" is missing or non-numeric, sending control to the outer catch.
				jObj.getInt("er");
				String content = jObj.getString("content");
				this.setContent(content);
				String roomType = AppUtils2.optString(jObj, "rt");
				// The literal text "null" from the server is treated as no room type.
				if (roomType != null && roomType.equals("null")) roomType = "";

				ArrayList<String> imagesTmp = new ArrayList<String>();
				JSONArray jsonImages = jObj.getJSONArray("images");
				// JSON nulls are skipped, so indices in imagesTmp may shift compared with the
				// server array.
				for (int i = 0; i < jsonImages.length(); i++)
					if (!jsonImages.get(i).equals(null))
						imagesTmp.add((String) jsonImages.get(i));

				String maskPath = AppUtils2.optString(jObj, "mask");
				if (maskPath != null && (maskPath.equals("")||maskPath.equals("null"))) maskPath = null;

				this.setImages(imagesTmp);
				// Index 1 of the server image list is opened as a local private file; fewer than
				// two images throws and is caught below.
				FileInputStream localFile = AppState.currentActivity.openFileInput(this.getImages().get(1));
				Bitmap scaledBitmap = BitmapFactory.decodeStream(localFile);
				localFile.close();

				AppUtils2.openToolWithImage(scaledBitmap, AppState.getCurrentActivity(), content, "autosave source tool", this.getItemID(),  
						this.getTitle(), this.getDescription(), roomType, maskPath, "", false, this.getDesignStreamSource(), false, "false");

			}

		} catch (Exception e) {
			AppUtils.printError(AppState.getCurrentActivity(), e);
			ServerApiManager.getInstance().dismissLoadingDialog();
		}

	}
	


}

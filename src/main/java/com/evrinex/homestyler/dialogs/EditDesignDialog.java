/*
 * Edits one of the user's designs from the profile grid, filling the title, description, public
 * flag and thumbnail from the Item. Save and delete change the Item and MyDesignsAdapter locally
 * and send the change through ServerApiManager without waiting. Duplicate waits for the server
 * reply in setResult, which inserts the copy first. Delete and duplicate rebuild the profile's
 * mobile designs working array from the adapter and shift later items' relativePosition by one;
 * AutosaveItem instances get reduced actions from applyAutosaveRestrictions.
 */
package com.evrinex.homestyler.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.callbacks.ResultListener;
import com.evrinex.homestyler.myhome.MyDesignsAdapter;
import com.evrinex.homestyler.myhome.ProfileDesignsFragment;
import com.evrinex.homestyler.myhome.ProfilePageActivity;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.AutosaveItem;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONObject;

public class EditDesignDialog extends BaseDialog implements ResultListener
{

	/**
	 * These fields hold the design being edited, its grid thumbnail, the adapter that shows it and
	 * its index there. Save, delete and duplicate change the item and the adapter in place.
	 */
	Item item;
	Drawable thumbnail;
	MyDesignsAdapter adapter;
	int position;
	private Button saveButton;
	private View openDesignView;
	private CheckBox publicCheckBox;
	private EditText titleField;
	private EditText descriptionField;
	private Button duplicateButton, deleteButton;
	private ImageView bigImage;
	/**
	 * activity is the context for every server call and owns the profile's design lists. host
	 * opens the design when the open view is tapped.
	 */
	private ProfilePageActivity activity;
	private ProfileDesignsFragment host;

	public EditDesignDialog(final ProfilePageActivity activity, final ProfileDesignsFragment host, final Item item, Drawable thumbnail, final MyDesignsAdapter adapter, final int position)
	{
		// A gridOffset of 0 picks the full-screen style; any other value picks the regular dialog
		// style.
		super(activity, AppCache.gridOffset == 0 ? R.style.custom_dialog_fullscreen : R.style.custom_dialog);
		this.activity = activity;
		this.host = host;
		this.item = item;
		this.thumbnail = thumbnail;
		this.adapter = adapter;
		this.position = position;

		saveButton = (Button) findViewById(R.id.btnEditSave);
		bigImage = (ImageView) findViewById(R.id.editDesignBigImage);
		openDesignView = findViewById(R.id.btnEditDesign);
		publicCheckBox = (CheckBox) findViewById(R.id.editDesignCheckBox);
		titleField = (EditText) findViewById(R.id.editDesignTitle);
		descriptionField = (EditText) findViewById(R.id.editDesignText);
		duplicateButton = (Button) findViewById(R.id.btnDuplicateDesign);
		deleteButton = (Button) findViewById(R.id.btnDeleteDesign);

		// on short screens, set the dialog height to 300dp
		float viewHeightdp = AppCache.getViewHeight() / getContext().getResources().getDisplayMetrics().density;
		// The view height in pixels becomes dp by dividing by the display density. For example,
		// 640 px at density 2.0 is 320 dp, which is under 360, so the layout's parent is set to
		// 300 dp, or 600 px at that density.
		if (viewHeightdp < 360)
		{
			View relativeLayout = findViewById(R.id.editDesignRelativeLayout);
			ViewGroup parent = (ViewGroup) relativeLayout.getParent();
			ViewGroup.LayoutParams params = parent.getLayoutParams();
			float dp = 300.0f;
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
			params.height = px;
			parent.setLayoutParams(params);
		}

		if (thumbnail != null)
		{
			// The passed thumbnail is used only when it is non-null. For autosave items it may be
			// replaced below by a screenshot from local storage.
			bigImage.setBackground(thumbnail);
		}
		if (item.getTitle() != null)
		{
			titleField.setText(item.getTitle());
		}
		if (item.getDescription() != null)
		{
			descriptionField.setText(item.getDescription());
		}

		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				item.setTitle(titleField.getText().toString());
				item.setDescription(descriptionField.getText().toString());
				adapter.notifyDataSetChanged();
				// The item and adapter are updated before the server calls, which take no callback
				// here, so the grid shows the new text at once.
				ServerApiManager.getInstance().changeDesignMetadata(item.getItemID(), titleField.getText().toString(), descriptionField.getText().toString(),
						EditDesignDialog.this.activity);
				// Status 1 is sent when the public box is checked and 0 otherwise. The same value
				// is stored on the item, so reopening the dialog shows it.
				if (publicCheckBox.isChecked())
				{
					ServerApiManager.getInstance().changeDesignStatus(item.getItemID(), 1, EditDesignDialog.this.activity);
					item.setStatus(1);
				}
				else
				{
					ServerApiManager.getInstance().changeDesignStatus(item.getItemID(), 0, EditDesignDialog.this.activity);
					item.setStatus(0);
				}
				dismiss();
			}
		});
		openDesignView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// host.openDesign receives the adapter position that was passed to the
				// constructor.
				EditDesignDialog.this.host.openDesign(position);
				dismiss();
			}
		});
		duplicateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The duplicate reply comes back to setResult, with this dialog as the listener.
				// The loading dialog shown next is dismissed there on both the success and the
				// exception path.
				ServerApiManager.getInstance().duplicateDesign(EditDesignDialog.this, item.getItemID(), EditDesignDialog.this.activity);
				ServerApiManager.getInstance().showBlockingLoadingDialog(EditDesignDialog.this.activity);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(EditDesignDialog.this.activity);
				deleteDialogBuilder.setMessage(R.string.are_you_sure_delete_design);

				deleteDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Status 2 is the value sent for a delete. The item's relativePosition is
						// read before removal to mark where the later items start.
						ServerApiManager.getInstance().changeDesignStatus(item.getItemID(), 2, EditDesignDialog.this.activity);
						int deletedItemRelativePosition = item.getRelativePosition();

						adapter.remove(item);
						adapter.notifyDataSetChanged();

						// The working array is rebuilt from the adapter's non-autosave items, so
						// it no longer holds the deleted item.
						EditDesignDialog.this.activity.getUserDetails().getUserProfile().setMobileDesignsWorkingArray(adapter.getNonAutosaveItems());

						// upon deletion of an item, adjust the relative positions of the other items
						for (int i = deletedItemRelativePosition; i < EditDesignDialog.this.activity.getUserDetails().getUserProfile().getMobileDesignsWorkingArray()
								.size(); i++)
						{
							// Each entry from the deleted item's old relative position to the end
							// moves back by one. For example, with positions 0 to 4 and 2 deleted,
							// the array holds 0, 1, 3, 4, and the entries at indexes 2 and 3
							// become 2 and 3.
							Item tmp = EditDesignDialog.this.activity.getUserDetails().getUserProfile().getMobileDesignsWorkingArray().get(i);
							tmp.setRelativePosition(tmp.getRelativePosition() - 1);
						}

						// Counts and pages are refreshed only after the array is rebuilt, so they
						// read the new list.
						EditDesignDialog.this.activity.updateDesignsCount();
						EditDesignDialog.this.activity.refreshPages(true);
						EditDesignDialog.this.dismiss();
					}
				});
				deleteDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				deleteDialogBuilder.create();
				deleteDialogBuilder.show();
			}
		});
		// The checkbox mirrors the stored status, and only 1 counts as public.
		if (item.getStatus() == 1)
		{
			publicCheckBox.setChecked(true);
		}
		else
		{
			publicCheckBox.setChecked(false);
		}
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{

			}
		});

		// check if the dialog is for an autosave
		if (item instanceof AutosaveItem)
		{
			// This runs last so that its listeners replace the duplicate and delete handlers set
			// above.
			applyAutosaveRestrictions();
		}
	}

	/**
	 * Locks an autosave against editing: save and both text fields are disabled and greyed, and
	 * duplicate only shows a toast. Delete removes the item from the adapter and from local
	 * autosave storage, with no server call and no working-array update. The thumbnail is then
	 * replaced with the screenshot stored under the item's url, when that file can be read.
	 */
	private void applyAutosaveRestrictions()
	{
		// Change the visual cue of the save button and text fields
		saveButton.setEnabled(false);
		saveButton.setBackgroundColor(Color.LTGRAY);
		descriptionField.setEnabled(false);
		descriptionField.setBackgroundColor(Color.LTGRAY);
		titleField.setEnabled(false);
		titleField.setBackgroundColor(Color.LTGRAY);

		// Replace the duplicate and delete actions:
		duplicateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppUtils.showToastResource(R.string.autosave_edit_message, activity, false);
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(activity);
				deleteDialogBuilder.setMessage(R.string.are_you_sure_delete_design);

				deleteDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// The adapter is updated and this dialog dismissed before the local
						// autosave is removed by item id.
						adapter.remove(item);
						adapter.notifyDataSetChanged();

						dismiss();

						AppUtils2.removeAutosave(item.getItemID());
					}
				});
				deleteDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				deleteDialogBuilder.create();
				deleteDialogBuilder.show();
			}
		});

		// load the autosave screenshot from local storage
		Bitmap bitmap = loadBitmapFromFile(item.getUrl());
		// Without a readable file, the thumbnail set in the constructor stays.
		if (bitmap != null)
		{
			BitmapDrawable bd = new BitmapDrawable(bitmap);
			bigImage.setBackgroundDrawable(bd);
		}
	}

	/**
	 * The path is opened with openFileInput, so it names a file in the app's private files
	 * directory and is decoded from there. A missing file is swallowed and gives null, as does a
	 * stream BitmapFactory cannot decode. The stream is closed in finally either way.
	 */
	private Bitmap loadBitmapFromFile(String path)
	{
		FileInputStream fis = null;
		Bitmap bitmap = null;
		try
		{
			fis = activity.openFileInput(path);
			bitmap = BitmapFactory.decodeStream(fis);
		}
		catch (FileNotFoundException e)
		{
		}
		finally
		{
			if (fis != null)
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
				}
		}
		return bitmap;
	}

	@Override
	public void setResult(Object result, String source)
	{
		// A null result counts as a failed request and only shows the no-connection notice.
		if (result == null)
		{
			try
			{
				AppUtils.showNoConnection(activity);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// Only the duplicate reply is handled; results from other sources are ignored.
			if (source.equals("duplicate design"))
			{
				final String originalText = (String) result;
				try
				{
					JSONObject object = new JSONObject(originalText);
					Iterator<String> i = object.keys();
					while (i.hasNext())
					{
						String key = i.next();
						String value = object.get(key).toString();
						// Top-level values whose text starts with a brace are reparsed into nested
						// JSONObjects before the new id is read.
						if (value.startsWith("{"))
						{
							object.put(key, new JSONObject(value.toString()));
						}
					}
					String design_id = object.getString("id");
					// The copy is built from the original item with the server's new id and the
					// adapter count. It then gets zero comments and likes, and relative position 0
					// because it is inserted first.
					Item copy = new Item(item, false, adapter.getCount(), design_id);
					copy.checkIfItemAllreadyExistInCache();
					copy.setComments(0);
					copy.setLikes(0);
					copy.setRelativePosition(0);
					adapter.insert(copy, 0);
					activity.getUserDetails().getUserProfile().setMobileDesignsWorkingArray(adapter.getNonAutosaveItems());
					activity.updateDesignsCount();
					adapter.notifyDataSetChanged();

					// when inserting in the pos 0, shift the relative position of all the other items
					for (int i1 = 1; i1 < activity.getUserDetails().getUserProfile().getMobileDesignsWorkingArray().size(); i1++)
					{
						// Index 0 is the copy, so shifting starts at 1. For example, an array of
						// the copy, a at 0 and b at 1 becomes the copy at 0, a at 1 and b at 2.
						Item tmp = activity.getUserDetails().getUserProfile().getMobileDesignsWorkingArray().get(i1);
						tmp.setRelativePosition(tmp.getRelativePosition() + 1);
					}

					ServerApiManager.getInstance().dismissLoadingDialog();
					activity.refreshPages(true);
					dismiss();
				}
				catch (Exception e)
				{
					AppUtils.printError(activity, e);
					ServerApiManager.getInstance().dismissLoadingDialog();
				}
			}
		}
	}

	/**
	 * This and the overrides below give BaseDialog the layout, size, margin, title, colour and
	 * divider resources. They also set no left icon (0), a top bar, full screen width and no back
	 * button.
	 */
	@Override
	protected int getContentLayoutId()
	{
		return R.layout.edit_design;
	}

	@Override
	protected int getWidthDimenId()
	{
		return R.dimen.dialog_edit_design_width;
	}

	@Override
	protected int getHeightDimenId()
	{
		return R.dimen.dialog_edit_design_height;
	}

	@Override
	protected boolean showTopBar()
	{
		return true;
	}

	@Override
	protected int getTopMarginDimenId()
	{
		return R.dimen.dialog_find_friends_search_margin_top;
	}

	@Override
	protected int getLeftIconId()
	{
		return 0;
	}

	@Override
	protected int getTitleStringId()
	{
		return R.string.edit_design;
	}

	@Override
	protected int getTitleColorId()
	{
		return R.color.C858282;
	}

	@Override
	protected int getDividerDrawableId()
	{
		return R.drawable.find_friends_line_dark;
	}

	@Override
	protected boolean shouldFitScreenWidth()
	{
		return true;
	}

	@Override
	protected boolean showBackButton()
	{
		return false;
	}
}

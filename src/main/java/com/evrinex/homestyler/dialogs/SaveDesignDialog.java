/*
 * Form for naming and saving a design inside a BaseDialog frame, with title, description, room
 * type and a thumbnail checkbox. The room type is picked from a dropdown popup over the shared
 * pending room list, and the chosen list position is kept as a string index. The save button
 * validates the title and room, asks before overwriting when an existing design keeps its title,
 * and hands the values to the ToolActivity through saveDesign. Constructor arguments prefill the
 * fields, and an original type other than null, empty or "0" counts as a selected room.
 */
package com.evrinex.homestyler.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.ToolActivity;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.helpers.debug.DebugLog;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils2;

import java.util.ArrayList;

public class SaveDesignDialog extends BaseDialog {

	private ToolActivity toolActivity;

	private ViewGroup frameLayout;
	private EditText titleEditText;
	private EditText descEditText;
	CheckBox saveCheckBox;
	IconAndTextViewExtended roomTypeButton;
	private TextView errorTextView;
	/**
	 * One-based position in the room list, as a string; "0" or empty means no room is chosen.
	 */
	protected String roomIndex;
	/**
	 * The save button refuses to save until this is true.
	 */
	private boolean hasRoomSelected = false;
	private boolean editingExisting = false;
	/**
	 * Compared case-insensitively with the current title to decide whether saving would overwrite.
	 */
	private String originalTitle = "";

	/**
	 * Dialog for saving a design
	 */
	public SaveDesignDialog(ToolActivity activity,
			String designTitle, String descriptionText, String originalType, boolean editingExisting,
			boolean generateThumbnails) {
		super(activity, R.style.custom_dialog);

		this.toolActivity = activity;
		this.editingExisting = editingExisting;
		this.originalTitle = designTitle;

		// get elements

		this.frameLayout = (ViewGroup) this.findViewById(R.id.saveDesignFrameLayout);

		// The base constructor has already inflated pop_saving_design_newd, so these lookups find
		// its views.
		this.titleEditText = (EditText) this.findViewById(R.id.saveDesignTitleEditText);
		this.descEditText = (EditText) this.findViewById(R.id.saveDesignDescEditText);
		this.saveCheckBox = (CheckBox) this.findViewById(R.id.saveDesignCheckBox);
		this.errorTextView = (TextView) this.findViewById(R.id.save_design_error_tv);
		this.roomTypeButton = (IconAndTextViewExtended) this.findViewById(R.id.saveDesignSelectRoomTitle);
		this.saveCheckBox.setChecked(generateThumbnails);

		// Room type
		final ArrayAdapter<String> roomTypeAdpt = new ArrayAdapter<String>(this.toolActivity,
				R.layout.room_type_item_spinner);

		// The placeholder at position 0 shifts every room by one, so list position p shows
		// pendingList entry p - 1.
		roomTypeAdpt.add(this.toolActivity.getString(R.string.select_room));
		roomTypeAdpt.addAll(AppState.pendingList);

		InputFilter[] filters = new InputFilter[1];
		// titleFilter is a field initializer, which runs before this constructor body, so it is
		// already set here.
		filters[0] = this.titleFilter;
		this.titleEditText.setFilters(filters);

		this.roomTypeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LinearLayout viewGroup = (LinearLayout) SaveDesignDialog.this.getLayoutInflater().inflate(
						R.layout.spinner_layout, null);

				// The popup is as wide as the room button and is focusable, so it takes key and
				// touch input while open.
				final PopupWindow window = new PopupWindow(viewGroup, SaveDesignDialog.this.roomTypeButton.getWidth(),
						ViewGroup.LayoutParams.WRAP_CONTENT, true);

				window.setTouchable(true);
				window.setOutsideTouchable(true);
				window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

				window.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A touch outside the popup closes it and is consumed.
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							window.dismiss();
							return true;
						}
						return false;
					}
				});

				window.setContentView(viewGroup);
				// show the popup at bottom of the anchor view
				window.showAsDropDown(SaveDesignDialog.this.roomTypeButton, 0, 0);

				ListView list = (ListView) viewGroup.findViewById(R.id.PopUpViewList);
				list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

						// Example: picking position 3 stores roomIndex "3" and shows entry 2 of
						// getRoomTypes. Position 0, the placeholder, clears the selection and
						// restores the default label.
						if (position != 0) {
							SaveDesignDialog.this.roomIndex = String.valueOf(position);
							SaveDesignDialog.this.hasRoomSelected = true;
							SaveDesignDialog.this.errorTextView.setVisibility(View.INVISIBLE);

							SaveDesignDialog.this.roomTypeButton.text1.setText(SaveDesignDialog.this.getRoomTypes()
									.get(position - 1));
						} else {
							SaveDesignDialog.this.hasRoomSelected = false;
							SaveDesignDialog.this.roomTypeButton.text1.setText(R.string.select_room);
						}

						window.dismiss();
					}
				});

				list.setAdapter(roomTypeAdpt);

			}
		});

		this.findViewById(R.id.saveDesignBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: a title that is empty after trimming, then a missing room,
				// then the overwrite case. Only the first failing check is reported.
				if (SaveDesignDialog.this.titleEditText.getText().toString().trim().equals("")) {
					SaveDesignDialog.this.errorTextView.setText(R.string.save_design_error_no_title);
					SaveDesignDialog.this.errorTextView.setVisibility(View.VISIBLE);
				} else if (!SaveDesignDialog.this.hasRoomSelected) {
					SaveDesignDialog.this.errorTextView.setText(R.string.save_design_error_no_room_selected);
					SaveDesignDialog.this.errorTextView.setVisibility(View.VISIBLE);

				} else if (SaveDesignDialog.this.editingExisting
						&& SaveDesignDialog.this.titleEditText.getText().toString()
								.equalsIgnoreCase(SaveDesignDialog.this.originalTitle)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(SaveDesignDialog.this.toolActivity);
					builder.setMessage(R.string.overwrite_design_question);
					builder.setPositiveButton(R.string.overwrite, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							SaveDesignDialog.this.saveDesign();
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SaveDesignDialog.this.show();
							dialog.dismiss();
						}
					});
					builder.create();

					builder.show();
					// This dialog is hidden, not dismissed, while the question shows, so Back can
					// show it again with its fields intact. Overwrite saves, and saveDesign
					// dismisses the dialog.
					SaveDesignDialog.this.hide();
				} else {
					SaveDesignDialog.this.saveDesign();
					SaveDesignDialog.this.dismiss();
				}
			}
		});

		if (designTitle != null) {
			this.titleEditText.setText(designTitle);
		}

		if (descriptionText != null) {
			this.descEditText.setText(descriptionText);
		}

		// originalType must be a decimal number here, because parseInt throws on anything else.
		// hasRoomSelected is set even when the index falls outside the list; in that case only a
		// log line is written and the label is left unchanged.
		if (originalType != null && !originalType.equals("") && !originalType.equals("0")) {
			this.roomIndex = originalType;
			this.hasRoomSelected = true;

			// Example: originalType "2" gives index 1, the second entry of pendingList.
			int index = Integer.parseInt(this.roomIndex) - 1;

			if (index >= 0 && index < AppState.pendingList.size()) {
				this.roomTypeButton.text1.setText(AppState.pendingList.get(index));
			} else {
				DebugLog.log("Invalid Index " + index + " from array " + AppState.pendingList.size());
			}
		}
	}

	private ArrayList<String> getRoomTypes() {
		// A null shared list is replaced with an empty one, which is stored back in AppState.
		if (AppState.pendingList == null) {
			AppState.pendingList = new ArrayList<String>();
		}

		ArrayList<String> types = AppState.pendingList;
		// When the shared list is empty, room types are read through AppUtils2 into a separate
		// list; pendingList itself stays empty.
		if (types.size() == 0) {
			types = AppUtils2.readRoomTypes(this.toolActivity);
		}

		return types;
	}

	// Rejects input containing surrogate characters
	private InputFilter titleFilter = new InputFilter() {

		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			boolean keepOriginal = true;

			for (int i = start; i < end; i++) {
				// Each half of a surrogate pair reports type SURROGATE, so any character outside
				// the Basic Multilingual Plane triggers rejection.
				if (Character.getType((source.charAt(i))) == Character.SURROGATE) {
					keepOriginal = false;
					break;
				}
			}

			// Returning null accepts the edit unchanged. Returning "" drops the whole inserted
			// range, so pasting text that holds one such character inserts nothing at all.
			if (keepOriginal) {
				return null;
			} else {
				return "";
			}
		}
	};

	public void saveDesign() {
		this.errorTextView.setText("");
		this.errorTextView.setVisibility(View.INVISIBLE);

		// Arguments go in the order description, title, room index, thumbnail flag.
		this.toolActivity.onSaveStarted(this.descEditText.getText().toString(), this.titleEditText.getText().toString(),
				this.roomIndex, this.saveCheckBox.isChecked());

		// Dismissing here closes the dialog on both save paths, the direct one and the overwrite
		// confirmation.
		this.dismiss();
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.pop_saving_design_newd;
	}

	@Override
	protected int getWidthDimenId() {
		return R.dimen.dialog_save_design_width;
	}

	@Override
	protected int getHeightDimenId() {
		// The height reuses the find-friends dimension, while the width has its own.
		return R.dimen.dialog_find_friends_height;
	}

	@Override
	protected int getTopMarginDimenId() {
		return R.dimen.dialog_find_friends_search_margin_top;
	}

	@Override
	protected int getLeftIconId() {
		return 0;
	}

	@Override
	protected int getTitleStringId() {
		return R.string.save_design;
	}

	@Override
	protected int getTitleColorId() {
		return R.color.C858282;
	}

	@Override
	protected int getDividerDrawableId() {
		return R.drawable.find_friends_line_dark;
	}

	@Override
	protected boolean showBackButton() {
		return false;
	}
}

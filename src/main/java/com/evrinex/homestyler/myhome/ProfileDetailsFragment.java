/*
 * Shows a user's profile inside a pager page and, for the signed-in user, switches in place to an
 * edit form and back. setup() must run before the fragment is created, because onCreateView reads
 * the injected activity and user details. The root FrameLayout holds either the read-only
 * profileView or the editView. showEditProfile swaps in the form and locks paging, and saveProfile
 * or cancel swap back and unlock it. Saving writes the edits into AppCache's user details, sends
 * them to the server and stores names and description in preferences. The location switch persists
 * its state in the "location" preferences file and may trigger a permission request whose result
 * comes back through onRequestPermissionsResult.
 */
package com.evrinex.homestyler.myhome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.homestyler.R;
import com.evrinex.homestyler.controls.IconAndTextViewExtended;
import com.evrinex.homestyler.dialogs.ChangePasswordDialog;
import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.DebugLog;
import com.evrinex.homestyler.util.ImageLoader;
import com.evrinex.homestyler.util.LocationHelper;
import com.evrinex.homestyler.util.Logger;
import com.evrinex.homestyler.util.ServerApiManager;
import com.evrinex.homestyler.util.parsedObjects.UserDetails;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ProfileDetailsFragment extends Fragment {
    /**
     * Working copy of the gender selection while editing, cloned from userDetails in
     * showEditProfile. The popup replaces its contents, and saveProfile copies it into AppCache.
     * It is null until the edit view has been built once.
     */
    private LinkedHashMap<String, String> genderMap;
    private Button doneButton;
    private Button cancelButton;
    private TextView changeImageView;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private ImageView profileImage;
    private EditText descriptionEdit;
    private ImageView editProfileImage;
    private EditText locationEdit;
    private IconAndTextViewExtended genderEditView;
    private TextView firstNameView;
    private TextView lastNameView;
    private IconAndTextViewExtended locationInfoView;
    private TextView descriptionView;
    private TextView genderView;
    /**
     * Read from the fragment arguments in onCreate, so arguments with an int "position" must be
     * supplied when the fragment is created.
     */
    private int position;
    private View tagView;
    private Switch locationSwitch;
    /**
     * One params object shared by profileView and editView, so the horizontal margins set in
     * onCreateView apply to both views.
     */
    private FrameLayout.LayoutParams containerLayoutParams;
    /**
     * Container that always holds exactly one of profileView or editView. Every swap removes one
     * and adds the other.
     */
    private FrameLayout rootLayout;
    private View profileView;
    private View editView;
    private LayoutInflater layoutInflater;
    /**
     * Selects where the profile image comes from and whether the edit button is shown. It is set
     * only through setup().
     */
    private boolean isOwnProfile = false;
    /**
     * Details of the profile being displayed. For the signed-in user's own profile, the edits are
     * written to AppCache.getUserDetails() instead.
     */
    private UserDetails userDetails;
    private ProfilePageActivity activity;
    /**
     * Horizontal margin in pixels, computed from 8dp in onCreateView.
     */
    private int margin = 0;
    private View editProfileButtonView;
    /**
     * Tool names offered while editing: the shared catalogue from profileCombos plus any user
     * tools whose names are not already in it. findToolKey searches this map for the "tools" type.
     */
    private LinkedHashMap<String, String> toolsMap = new LinkedHashMap<>(); 
    /**
     * Keys with this prefix are not treated as real catalogue keys. findToolKey returns the list
     * index instead of such a key.
     */
    private final String toolAddedPrefix = "newToolAdded_";
    private View editTagView;
    private View showLocationView;
    /**
     * Private preferences file "location" whose boolean "location" remembers whether the user
     * chose to show their location.
     */
    private SharedPreferences locationPrefs;
    /**
     * Snapshot of the preference, taken each time the edit view is built. The switch listener
     * updates only the preference, not this field.
     */
    private boolean locationEnabled;

    /**
     * Injects the data the fragment needs. It must be called before onCreateView, which
     * dereferences activity and userDetails.
     */
    public void setup(UserDetails userDetails, ProfilePageActivity activity, boolean isOwnProfile) {
        this.userDetails = userDetails;
        this.activity = activity;
        this.isOwnProfile = isOwnProfile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, or creation fails with a NullPointerException.
        position = this.getArguments().getInt("position");
        locationPrefs = getActivity().getSharedPreferences("location", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        containerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout = new FrameLayout(getActivity());
        rootLayout.setLayoutParams(containerLayoutParams);

        // Converts 8dp to pixels for the current screen density, for example 16 px at density 2.0.
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources()
            .getDisplayMetrics());
        layoutInflater = inflater;

        // Inflated with a null parent, so the XML root's layout params are dropped. That is why
        // explicit params are set before adding the view to rootLayout.
        profileView = inflater.inflate(R.layout.profile_details, null);

        profileImage = (ImageView)profileView.findViewById(R.id.profile_image);
        firstNameView = (TextView)profileView.findViewById(R.id.profile_user_frist_name_tv);
        lastNameView = (TextView)profileView.findViewById(R.id.profile_user_last_name_et);
        descriptionView = (TextView)profileView.findViewById(R.id.profile_user_description_tv);
        locationInfoView = (IconAndTextViewExtended)profileView.findViewById(R.id.profile_location_ccs_tv);
        genderView = (TextView)profileView.findViewById(R.id.profile_gender_tv);
        editProfileButtonView = profileView.findViewById(R.id.edit_profile);
        tagView = profileView.findViewById(R.id.tag1);

        firstNameView.setVisibility(View.VISIBLE);
        lastNameView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);

        // The own profile takes its image from AppCache's user details and gets a placeholder
        // drawable when the URL is missing. Other users' profiles leave the image untouched when
        // there is no URL.
        if (isOwnProfile == true) {
            // A literal "null" string is treated like a missing URL, the same as null or empty.
            if (AppCache.getUserDetails().getUrlUserThumbnail() != null
                && !AppCache.getUserDetails().getUrlUserThumbnail().equals("null")
                && !AppCache.getUserDetails().getUrlUserThumbnail().equals("")) {
                AppUtils.loadProfileImage(activity, AppCache.getUserDetails().getUrlUserThumbnail(), profileImage, 1, null);
            }
            else {
                profileImage.setBackgroundResource(R.drawable.pro_image);
            }
            editProfileButtonView.setVisibility(View.VISIBLE);
            editProfileButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showEditProfile();
                }
            });
        }
        else {
            editProfileButtonView.setVisibility(View.GONE);

            if (userDetails.getUrlUserThumbnail() != null && !userDetails.getUrlUserThumbnail().equals("null")
                && !userDetails.getUrlUserThumbnail().equals("")) {
                ImageLoader loader = new ImageLoader(activity, (String)null, false);
                loader.isThumbnail = true;
                loader.isProfileImage = true;
                loader.placeholderResId = 0;
                loader.loadImage(userDetails.getUrlUserThumbnail(), profileImage, profileImage.getLayoutParams().width,profileImage.getLayoutParams().height , true, null);
            }
        }

        // A location equal to the app-wide country is treated like no location, so only a more
        // specific place is shown, together with its tag view.
        if (isEmptyText(userDetails.getPublicLocation()) || userDetails.getPublicLocation().equals(AppState.country)) {
            locationInfoView.setVisibility(View.GONE);
            tagView.setVisibility(View.GONE);
        }
        else {
            locationInfoView.setVisibility(View.VISIBLE);
            tagView.setVisibility(View.VISIBLE);
            locationInfoView.text2.setText(userDetails.getPublicLocation());
        }

        if (isEmptyText(userDetails.getFirstname())) {
            firstNameView.setVisibility(View.GONE);
        }
        else {
            firstNameView.setVisibility(View.VISIBLE);
            firstNameView.setText(userDetails.getFirstname());
        }

        if (isEmptyText(userDetails.getLastname())) {
            lastNameView.setVisibility(View.GONE);
        }
        else {
            lastNameView.setVisibility(View.VISIBLE);
            lastNameView.setText(userDetails.getLastname());
        }
        // INVISIBLE rather than GONE, so the description still reserves its space in the layout
        // when empty.
        if (isEmptyText(userDetails.getUserDescription())) {
            descriptionView.setVisibility(View.INVISIBLE);
        }
        else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(userDetails.getUserDescription());
        }

        // Empty gender maps give an empty string here. Nothing falls back to a placeholder in the
        // read-only view.
        genderView.setText(joinValues(userDetails.getGender()));

        containerLayoutParams.setMargins(margin, 0, margin, 0);
        profileView.setLayoutParams(containerLayoutParams);
        profileView.setBackgroundColor(0x00000000);
        rootLayout.addView(profileView);

        // If paging is still locked when the view is recreated, the fragment opens straight into
        // edit mode.
        if (activity.isPagingLocked() == true) {
            showEditProfile();
        }

        return rootLayout;
    }

    /**
     * Treats null, the literal "null" and whitespace-only text as empty. For example, "  " and
     * "null" are both empty, while " a " is not.
     */
    private boolean isEmptyText(String text) {
        if (text == null || text.equals("null") || text.trim().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * Joins the map's values in insertion order, separated by ", ". For example, {m=Male,
     * f=Female} gives "Male, Female" and an empty map gives "". The trailing ", " is cut only when
     * at least one value was appended. A null map throws.
     */
    private String joinValues(LinkedHashMap<String, String> map) {
        String str = "";
        boolean found = false;
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            found = true;
            String key = it.next();
            str += map.get(key);
            str += ", ";
        }
        if (found) {
            str = str.substring(0, str.length() - 2);
        }
        return str;
    }

    @SuppressLint("NewApi")
    private void saveProfile() {
    	
    	// Only reachable from the edit view's done button, so the edit fields and genderMap are
    	// already set.
    	DebugLog.logTagged("user profile done editing click", "add clicked", AppCache.getUserDetails().getUserId());

        // Only users not signed in through Facebook or Google+ edit their names, so only they must
        // supply a first name at least one character long. On failure a toast is shown and the
        // form stays open.
        if (!AppCache.getUserDetails().isFacebookUser() && !AppCache.getUserDetails().isGooglePlusUser() && ((firstNameEdit == null) || (firstNameEdit.getText().toString().length() < 1))) {
            AppUtils.showToastResource(R.string.profile_page_first_name_too_short_toast, activity, false);
            return;
        }
        if (!AppCache.getUserDetails().isFacebookUser() && !AppCache.getUserDetails().isGooglePlusUser()) {
            AppCache.getUserDetails().setFirstname(firstNameEdit.getText().toString());
            AppCache.getUserDetails().setLastname(lastNameEdit.getText().toString());
            // The full name is rebuilt as "first last", so an empty last name leaves a trailing
            // space.
            AppCache.getUserDetails().setFullName(AppCache.getUserDetails().getFirstname() + " " + AppCache.getUserDetails().getLastname());
            firstNameView.setText(AppCache.getUserDetails().getFirstname());
            lastNameView.setText(AppCache.getUserDetails().getLastname());
        }

        hideKeyboard();

        AppCache.getUserDetails().setUserDescription(descriptionEdit.getText().toString());
        // Passes the working gender map itself to AppCache rather than a copy.
        AppCache.getUserDetails().setGender(genderMap);
        AppCache.getUserDetails().setPublicLocation(locationEdit.getText().toString());

        // Refreshes the read-only views from the userDetails field, using the same visibility
        // rules as onCreateView.
        if (isEmptyText(userDetails.getPublicLocation()) || userDetails.getPublicLocation().equals(AppState.country)) {
            locationInfoView.setVisibility(View.GONE);
            tagView.setVisibility(View.GONE);
        }
        else {
            locationInfoView.setVisibility(View.VISIBLE);
            tagView.setVisibility(View.VISIBLE);
            locationInfoView.text2.setText(userDetails.getPublicLocation());
        }

        if (isEmptyText(userDetails.getFirstname())) {
            firstNameView.setVisibility(View.GONE);
        }
        else {
            firstNameView.setVisibility(View.VISIBLE);
            firstNameView.setText(userDetails.getFirstname());
        }

        if (isEmptyText(userDetails.getLastname())) {
            lastNameView.setVisibility(View.GONE);
        }
        else {
            lastNameView.setVisibility(View.VISIBLE);
            lastNameView.setText(userDetails.getLastname());
        }
        if (isEmptyText(userDetails.getUserDescription())) {
            descriptionView.setVisibility(View.INVISIBLE);
        }
        else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(userDetails.getUserDescription());
        }

        // Overwrites the description text set just above with the value from AppCache's user
        // details, so the saved value is what is shown.
        descriptionView.setText(AppCache.getUserDetails().getUserDescription());
        genderView.setText(joinValues(AppCache.getUserDetails().getGender()));

        activity.updateHeader();
        
        // Sends the edited AppCache user details, with the stored password, to the server. The
        // preference writes and view swap below follow without waiting for a reply.
        ServerApiManager.getInstance().editUser(AppCache.getUserDetails(), false, AppCache.getUserDetails().getUserPassword(), activity);
        SharedPreferences.Editor e = AppUtils2.getPreferences(activity).edit();

        e.putString("firstname", AppCache.getUserDetails().getFirstname());
        e.putString("lastname", AppCache.getUserDetails().getLastname());
        e.putString("fullName", AppCache.getUserDetails().getFullName());
        e.putString("description", AppCache.getUserDetails().getUserDescription());
        // commit() writes the preferences synchronously on the calling thread.
        e.commit();

        activity.supportInvalidateOptionsMenu();

        // Unlocking paging and swapping back to profileView must happen together. Otherwise
        // onCreateView's isPagingLocked check would reopen the editor.
        activity.setPagingLocked(false);
        rootLayout.removeView(editView);
        rootLayout.addView(profileView);
    }

    /**
     * getView() can be null once the view is gone, so any failure is caught and only printed
     * rather than crashing the save or cancel path.
     */
    private void hideKeyboard() {
    	try {
			InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Substitutes the resource string for null, empty or "null" input. For example, "" with
     * R.string.gender_empty gives that string's text.
     */
    private String getStringOrDefault(String s, int defaultId) {
        if (s == null || "".equals(s) || "null".equals(s)) {
            s = activity.getResources().getString(defaultId);
        }
        return s;
    }

    // Returns the key whose value matches; newly added or unmatched entries get the index instead.
    private String findToolKey(String value, String key , int index){
        LinkedHashMap<String, String> temp = (AppState.getInstance().profileCombos == null) ? new LinkedHashMap<String, String>()
            : AppState.getInstance().profileCombos.getHashByType(key);
        // "tools" searches the merged toolsMap built in showEditProfile instead of the catalogue
        // map.
        if("tools".equals(key)){
            temp = this.toolsMap;
        }
        for (Iterator<String> it = temp.keySet().iterator(); it.hasNext();) {
            key = it.next();
            // Returns on the first value match. For example, value "Female" in {m=Male, f=Female}
            // with index 1 gives "f". With key "newToolAdded_3" mapped to "Female", it gives "1"
            // instead.
            if(temp.get(key).equals(value)){
                key = (!key.startsWith(toolAddedPrefix))? key : String.valueOf(index);
                return key;
            }
        }
        return String.valueOf(index);
    }

    private void showEditProfile() {
    	DebugLog.logText("user profile edit click");

        // Paging stays locked while the form is open. saveProfile and cancel are the only places
        // in this class that unlock it.
        activity.setPagingLocked(true);
        rootLayout.removeView(profileView);
        // A fresh edit layout is inflated on every call, so all edit-field references and
        // listeners are rebound here.
        editView = layoutInflater.inflate(R.layout.edit_profile, null);

        editProfileImage = (ImageView)editView.findViewById(R.id.edit_profile_image);
        changeImageView = (TextView)editView.findViewById(R.id.profile_image_change);
        doneButton = (Button)editView.findViewById(R.id.edit_profile_done);

        firstNameEdit = (EditText)editView.findViewById(R.id.edit_profile_user_first_name_et);
        firstNameEdit.setFocusable(true);
        firstNameEdit.setFocusableInTouchMode(true);

        lastNameEdit = (EditText)editView.findViewById(R.id.edit_profile_user_last_name_et);
        lastNameEdit.setFocusable(true);
        lastNameEdit.setFocusableInTouchMode(true);

        locationEdit = (EditText)editView.findViewById(R.id.edit_profile_location_et);
        descriptionEdit = (EditText)editView.findViewById(R.id.edit_profile_user_description_et);

        genderEditView = (IconAndTextViewExtended)editView.findViewById(R.id.edit_profile_gender_tv);

        showLocationView = editView.findViewById(R.id.show_my_location_tv);
        locationSwitch = (Switch)editView.findViewById(R.id.switch_location);
        
        // The location row's visibility and initial text follow the saved preference. When it is
        // off, the field is cleared so saving stores an empty location.
        locationEnabled = locationPrefs.getBoolean("location", false);
        locationSwitch.setChecked(locationEnabled);
        editTagView = editView.findViewById(R.id.tag);
        if (!locationEnabled) {
            ((View)(locationEdit.getParent())).setVisibility(View.GONE);
            locationEdit.setText("");
            showLocationView.setVisibility(View.GONE);
        }
        else {
            ((View)(locationEdit.getParent())).setVisibility(View.VISIBLE);
            showLocationView.setVisibility(View.VISIBLE);
            // Seeds the field from the currently shown location text, which is blank when the
            // location row was hidden.
            locationEdit.setText(locationInfoView.text2.getText().toString());
        }
        TextView changePasswordView = (TextView)editView.findViewById(R.id.profile_edit_password_tv);

        cancelButton = (Button)editView.findViewById(R.id.edit_profile_cancel);

        // Clones the catalogue so that adding the user's own tools does not modify the shared
        // profileCombos map. Tools are added only when their name is not already present under any
        // key.
        if(AppState.getInstance().profileCombos != null) {
            toolsMap = (LinkedHashMap<String, String>) AppState.getInstance().profileCombos.getTools().clone();
            for (Iterator<String> it = userDetails.getTools().keySet().iterator(); it.hasNext();) {
                String toolKey = it.next();
                if(!toolsMap.containsValue(userDetails.getTools().get(toolKey))){
                    toolsMap.put(toolKey, userDetails.getTools().get(toolKey));
                }
            }
        }


        locationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(
                CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on stores the preference first. The location text is filled
                // either now, if permission is already held, or later in
                // onRequestPermissionsResult.
                if (isChecked) {
                    SharedPreferences.Editor editor = locationPrefs.edit();
                    editor.putBoolean("location", true);
                    editor.commit();
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                        // Sends request code 1, which onRequestPermissionsResult matches.
                        requestLocationPermission();
                    }
                    else {
                        String locationString = LocationHelper.getInstance(getActivity()).getLocationString();
                        locationEdit.setText(locationString);

                        showLocationView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // Turning the switch off clears and hides the location field. This branch also
                    // runs when onRequestPermissionsResult unchecks the switch after a denial.
                    locationEdit.setText("");
                    ((View) (locationEdit.getParent())).setVisibility(View.GONE);
                    showLocationView.setVisibility(View.GONE);
                    SharedPreferences.Editor editor= locationPrefs.edit();
                    editor.putBoolean("location", false);
                    editor.commit();
                }

            }

        });
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                saveProfile();
            }
        });

        // Cancel discards the form without touching AppCache or the server. profileView still
        // shows the values from before editing.
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                hideKeyboard();

                activity.setPagingLocked(false);
                rootLayout.removeView(editView);
                rootLayout.addView(profileView);
            }
        });

        changeImageView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {

                DebugLog.logText("user profile edit image click");

                AppUtils2.pickImage(activity);
            }
        });

        changePasswordView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {

                DebugLog.logText("user profile edit password click");

                ChangePasswordDialog dialog = new ChangePasswordDialog(activity, null);
                dialog.show();
            }
        });

        firstNameEdit.setText(AppCache.getUserDetails().getFirstname());
        lastNameEdit.setText(AppCache.getUserDetails().getLastname());
        changeImageView.setVisibility(View.VISIBLE);
        firstNameEdit.setVisibility(View.VISIBLE);
        lastNameEdit.setVisibility(View.VISIBLE);
        
        int hintColor = this.getActivity().getResources().getColor(R.color.text_hint);
        int normalColor = this.getActivity().getResources().getColor(R.color.text);
        
        // Facebook and Google+ users cannot change their names, picture or password here. Their
        // name fields are greyed out and disabled, matching the check in saveProfile.
        if (AppCache.getUserDetails().isFacebookUser() || AppCache.getUserDetails().isGooglePlusUser()) {
            firstNameEdit.setTextColor(hintColor);
            lastNameEdit.setTextColor(hintColor);
            changeImageView.setVisibility(View.GONE);
            firstNameEdit.setEnabled(false);
            lastNameEdit.setEnabled(false);
            changePasswordView.setVisibility(View.INVISIBLE);
        }
        else {
            changeImageView.setVisibility(View.VISIBLE);
            firstNameEdit.setTextColor(normalColor);
            lastNameEdit.setTextColor(normalColor);
            firstNameEdit.setEnabled(true);
            lastNameEdit.setEnabled(true);
        }

        descriptionEdit.setText(descriptionView.getText());
        // Falls back to the gender_empty text when the read-only gender view is blank.
        genderEditView.text1.setText(getStringOrDefault(genderView.getText().toString(), R.string.gender_empty));

        if (AppCache.getUserDetails().getUrlUserThumbnail() != null
            && !AppCache.getUserDetails().getUrlUserThumbnail().equals("null")
            && !AppCache.getUserDetails().getUrlUserThumbnail().equals("")) {
            AppUtils.loadProfileImage(activity,
                AppCache.getUserDetails().getUrlUserThumbnail(),
                editProfileImage,
                1,
                null);
        }
        else {
            editProfileImage.setBackgroundResource(R.drawable.pro_image);
        }

        // A clone, so gender choices made in the popup do not change userDetails unless the user
        // saves.
        genderMap = (LinkedHashMap<String, String>)userDetails.getGender().clone();
        genderEditView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The default list has three entries. If profileCombos exists, its values
                // overwrite from the start and the array grows when the catalogue is longer. For
                // example, a two-entry catalogue gives [combo1, combo2, gender_empty].
                String[] genderNames = new String[]{getString(R.string.gender_male), getString(R.string.gender_female), getString(R.string.gender_empty)};
                int i = 0;
                if (AppState.getInstance().profileCombos != null) {
                    if (AppState.getInstance().profileCombos.getGender().size() > genderNames.length) {
                        genderNames = Arrays.copyOf(genderNames, AppState.getInstance().profileCombos.getGender().size());
                    }
                    for (Iterator<String> it = AppState.getInstance().profileCombos.getGender().keySet().iterator(); it.hasNext();) {
                        genderNames[i++] = AppState.getInstance().profileCombos.getGender().get(it.next());
                    }
                }

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_simple_item, genderNames);
                adapter.setDropDownViewResource(R.layout.spinner_simple_item);

                LinearLayout viewGroup = (LinearLayout)layoutInflater.inflate(R.layout.spinner_layout, null);
                final PopupWindow popup =  new PopupWindow(viewGroup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
                // An empty background drawable is set so that outside touches reach the popup and
                // the interceptor below can dismiss it.
                popup.setBackgroundDrawable(new BitmapDrawable());
                popup.setTouchable(true);
                popup.setOutsideTouchable(true);


                popup.setHeight(LayoutParams.WRAP_CONTENT);

                popup.setTouchInterceptor(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean b =false;
                        // Consumes only touches outside the popup, dismissing it. All other
                        // touches pass through to the list.
                        if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                            popup.dismiss();
                            b = true;
                        }
                        return b;
                    }
                });
                popup.setContentView(viewGroup);
                // Anchored to the gender view, offset right by the anchor's width and upward by
                // the content height plus 100 pixels.
                popup.showAsDropDown(genderEditView, genderEditView.getWidth(), -(viewGroup.getHeight()+100));
                ListView listView = (ListView) viewGroup.findViewById(R.id.PopUpViewList);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
                        // Clearing first keeps a single gender in the map even though the list
                        // allows multiple choice. The key comes from the "gender" catalogue, or is
                        // the row index when no entry matches.
                        genderMap.clear();
                        genderMap.put(findToolKey(adapter.getItem(pos), "gender", pos), adapter.getItem(pos).toString());
                        String genderText = joinValues(genderMap);
                        genderEditView.text1.setText(getStringOrDefault(genderText, R.string.gender_empty));
                        popup.dismiss();
                    }

                });
                listView.setAdapter(adapter);
            }
        });
        editView.setLayoutParams(containerLayoutParams);
        editView.setBackgroundColor(0x00000000);
        rootLayout.addView(editView);

    }
    
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// After a restore, refreshes the location text from LocationHelper, but only when the edit
		// view exists and the preference was on when it was built.
		if (locationEdit != null && locationEnabled) {
			String locationString = LocationHelper.getInstance(this.getActivity()).getLocationString();
			locationEdit.setText(locationString);
		}
	}
	
	/**
	 * Callback that logs provider changes. On a location update, it copies AppCache's location
	 * structure into the location field while the snapshot flag is on.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle arg2) {
			Logger.info("TAG", "onStatusChanged");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Logger.info("TAG", "onProviderEnabled");
		}

		@Override
		public void onProviderDisabled(String provider) {
			Logger.info("TAG", "onProviderDisabled");
		}

		@Override
		public void onLocationChanged(Location location) {
			Logger.info("TAG", "CHANGE");
			if(locationEnabled){
				locationEdit.setText(AppCache.getUserDetails().getLocationStracture());
			}
		}
	};
	
	/**
	 * Returns whether the first occurrence of the permission in the result arrays was granted. It
	 * is false when the permission is absent, including the empty arrays returned for a cancelled
	 * request.
	 */
	public static boolean hasPermissionGranted(String[] permissions, int[] grantResults, String permission) {
		boolean result = false;
		for (int i = 0; i < permissions.length; i++) {
			if (permission.equals(permissions[i])) {
				result |= grantResults[i] == PackageManager.PERMISSION_GRANTED;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Matches the request code used by requestLocationPermission.
			case 1: {
				if (hasPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
					Log.e("_DEBUG_", "onRequestPermissionResult()!!!");

					String locationString = LocationHelper.getInstance(getActivity()).getLocationString();
					locationEdit.setText(locationString);
				}
				else {
                    // After a denial, false here means the system will not show the request again,
                    // such as after "don't ask again". In that case a tip toast explains how to
                    // enable location instead.
                    boolean b = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);
                    Log.d("profile", "b= " + b);
					// Unchecking fires the switch listener, which clears the field and stores
					// false in the preference.
					locationSwitch.setChecked(false);
                    if (!b) {
                        Toast.makeText(getActivity(), R.string.location_tip, Toast.LENGTH_SHORT).show();
                    }
				}
				break;
			}
		}
	}

	private void requestLocationPermission() {
		ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
				1);
	}
}

/*
 * Keeps one user's account and profile fields, with the id-to-label maps kept in insertion order.
 * toJson turns the editable subset into the edit_user body, and the location string is read from
 * LocationHelper on each call rather than stored. The maps and userProfile start non-null and
 * empty, and their getters hand back the live objects.
 */
package com.evrinex.homestyler.util.parsedObjects;

import com.evrinex.homestyler.HomeStylerApplication;
import com.evrinex.homestyler.util.AppState;
import com.evrinex.homestyler.util.LocationHelper;
import com.evrinex.homestyler.util.ServerApiManager;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user (AppCache) or a profile being shown. The maps hold id -> label, as in
 * ProfileCombos.
 */
public class UserDetails
{
	private String userEmail;
	private String userPassword;
	private String firstname;
	private String lastname;
	private String fullName;
	private String userId;
	private String userDescription;
	private String urlUserThumbnail;
	private String uType;
	/**
	 * A String flag that starts as "false" rather than null.
	 */
	private String isPro = "false";
	private String publicLocation;
	private String showLocation;
	private String website;
	private String interests;
	private String viewsCount;
	/**
	 * Any setter for these maps must not pass null, since toJson calls gender.isEmpty() without a
	 * check.
	 */
	private LinkedHashMap<String, String> gender = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> profession = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> favoriteStyle = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> tools = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> userType = new LinkedHashMap<String, String>();
	private boolean facebookUser;
	private boolean googlePlusUser;
	private UserProfile userProfile = new UserProfile();

	/**
	 * The edit_user request body: the signature and session, the editable fields (gender as its
	 * id) and, when the password changes, the new password as "p".
	 */
	public JSONObject toJson(boolean isUpdatePass, String newPassword)
	{
		JSONObject json = new JSONObject();
		// The auth parameters are added before the try, so they stay in the body even if a later
		// put fails.
		ServerApiManager.addAuthParams(json, ServerApiManager.createSignature("secret"));
		try {
			json.put("v", 1.3);
			// Reads the session id at call time, so the body carries whatever session is current
			// when it is built.
			json.put("s", AppState.sessionId);
			// With org.json, putting a null value removes the key, so an unset first name, last
			// name, description or location is left out of the body rather than sent as null.
			json.put("firstname", firstname);
			json.put("lastname", lastname);
			json.put("description", userDescription);
			// Sends only the first key in insertion order, e.g. a map {"2": "Female"} sends "2",
			// and an empty map sends "".
			json.put("gender", gender.isEmpty() ? "" : gender.keySet().iterator().next());
			json.put("location", publicLocation);
			// The new password is added only when isUpdatePass is true, otherwise the "p" key is
			// never present.
			if (isUpdatePass) {
				json.put("p", newPassword);
			}
		} catch (JSONException e) {
			// On failure the body is still returned, holding only the keys put before the
			// exception.
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * "country,province,city" of the device's last location fix.
	 */
	public String getLocationStracture()
	{
		// Asks LocationHelper again on each call, so the result follows the latest fix and is not
		// kept in publicLocation.
		return LocationHelper.getInstance(HomeStylerApplication.getContext()).getLocationString();
	}

	public String getUserEmail() { return userEmail; }
	public void setUserEmail(String userEmail) { this.userEmail = userEmail; }

	public String getUserPassword() { return userPassword; }
	public void setUserPassword(String userPassword) { this.userPassword = userPassword; }

	public String getFirstname() { return firstname; }
	public void setFirstname(String firstname) { this.firstname = firstname; }

	public String getLastname() { return lastname; }
	public void setLastname(String lastname) { this.lastname = lastname; }

	public String getFullName() { return fullName; }
	public void setFullName(String fullName) { this.fullName = fullName; }

	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }

	public String getUserDescription() { return userDescription; }
	public void setUserDescription(String userDescription) { this.userDescription = userDescription; }

	public String getUrlUserThumbnail() { return urlUserThumbnail; }
	public void setUrlUserThumbnail(String urlUserThumbnail) { this.urlUserThumbnail = urlUserThumbnail; }

	public String getuType() { return uType; }
	public void setuType(String uType) { this.uType = uType; }

	public String getIsPro() { return isPro; }
	public void setIsPro(String isPro) { this.isPro = isPro; }

	public String getPublicLocation() { return publicLocation; }
	public void setPublicLocation(String publicLocation) { this.publicLocation = publicLocation; }

	public void setShowLocation(String showLocation) { this.showLocation = showLocation; }
	public void setWebsite(String website) { this.website = website; }
	public void setInterests(String interests) { this.interests = interests; }
	public void setViewsCount(String viewsCount) { this.viewsCount = viewsCount; }

	/**
	 * The live map is returned, so changes a caller makes to it show up in the next toJson.
	 */
	public LinkedHashMap<String, String> getGender() { return gender; }
	public void setGender(LinkedHashMap<String, String> gender) { this.gender = gender; }

	public void setProfession(LinkedHashMap<String, String> profession) { this.profession = profession; }
	public void setFavoriteStyle(LinkedHashMap<String, String> favoriteStyle) { this.favoriteStyle = favoriteStyle; }

	public LinkedHashMap<String, String> getTools() { return tools; }
	public void setTools(LinkedHashMap<String, String> tools) { this.tools = tools; }

	public void setUserType(LinkedHashMap<String, String> userType) { this.userType = userType; }

	public boolean isFacebookUser() { return facebookUser; }
	public void setIsFacebookUser(boolean facebookUser) { this.facebookUser = facebookUser; }

	public boolean isGooglePlusUser() { return googlePlusUser; }
	public void setIsGooglePlusUser(boolean googlePlusUser) { this.googlePlusUser = googlePlusUser; }

	public UserProfile getUserProfile() { return userProfile; }
	public void setUserProfile(UserProfile userProfile) { this.userProfile = userProfile; }
}

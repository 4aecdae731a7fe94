/*
 * Holds a professional's page data, built once in the constructor. The plain fields are copied in,
 * and each project of the JSON array becomes a Section whose items are parsed into Item objects in
 * order. If a project or item is malformed, parsing stops there and the error is printed, but the
 * sections already added stay. The getters return the stored lists themselves.
 */
package com.evrinex.homestyler.professionals;

import android.app.Activity;

import com.evrinex.homestyler.util.AppUtils;
import com.evrinex.homestyler.util.AppUtils2;
import com.evrinex.homestyler.util.parsedObjects.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A professional's page ("pf" of the professional reply): details, contacts and the projects,
 * each a titled section ("t") of design items ("items", stream layout). The id and locations
 * are not kept; the page reads neither.
 */
public class ProfessionalProfile {

	private String firstName, lastName, thumb, bigImage, description;
	/**
	 * Unlike the other fields, this one is package-private, so classes in this package can write
	 * it.
	 */
	int likes;
	private ArrayList<String> professions;
	private String website, address, phone1, phone2, email;
	private List<Section> sections = new ArrayList<Section>();

	public ProfessionalProfile(String id, String firstName, String lastName, String thumb, String bigImage,
			String description, int likes, ArrayList<String> professions, String website, String address,
			String phone1, String phone2, String email, ArrayList<String> locations, JSONArray projects,
			Activity activity) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.thumb = thumb;
		this.bigImage = bigImage;
		this.description = description;
		this.likes = likes;
		this.professions = professions;
		this.website = website;
		this.address = address;
		this.phone1 = phone1;
		this.phone2 = phone2;
		this.email = email;
		// One try covers every project, so a project without "items" or with a bad entry stops the
		// loop there; that project's section is not added, but earlier sections stay.
		try {
			for (int i = 0; i < projects.length(); i++) {
				JSONObject project = projects.getJSONObject(i);
				JSONArray items = project.getJSONArray("items");
				Section section = new Section(AppUtils2.optString(project, "t"));
				for (int j = 0; j < items.length(); j++) {
					// Each Item gets its index within its own project, so numbering restarts at 0
					// in every section.
					section.items.add(new Item(items.getJSONObject(j), j, false));
				}
				sections.add(section);
			}
		} catch (Exception e) {
			AppUtils.printError(activity, e);
		}
	}

	/** One project: its title and design items. */
	public static class Section {
		private final String title;
		private final ArrayList<Item> items = new ArrayList<Item>();

		Section(String title) {
			this.title = title;
		}

		public String getTitle() {
			return title;
		}

		public ArrayList<Item> getItems() {
			return items;
		}
	}

	public String getName() {
		// Joins the two names with one space: "A" and "B" give "A B".
		return firstName + " " + lastName;
	}

	public String getThumb() {
		return thumb;
	}

	public String getBigImage() {
		return bigImage;
	}

	public String getDescription() {
		return description;
	}

	public int getLikes() {
		return likes;
	}

	public ArrayList<String> getProfessions() {
		return professions;
	}

	public String getWebsite() {
		return website;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone1() {
		return phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getEmail() {
		return email;
	}

	public List<Section> getSections() {
		// This returns the live list, so changes made by callers alter the profile.
		return sections;
	}
}

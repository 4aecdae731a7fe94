/*
 * Parses one vendor's color JSON into a C_Vendor, which holds category mappings, palettes of
 * titled colors, and flat parallel lists of parsed color ints and titles. Each vendor is stored in
 * vendors under its id, and an existing id is replaced. Any exception thrown in addVendor is
 * printed and the vendor is not stored, so earlier vendors stay as they were.
 */
package com.evrinex.homestyler.util.parsedObjects;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorsParser {

    public HashMap<Integer,C_Vendor> vendors = new HashMap<Integer, C_Vendor>();

    public void addVendor(String value, int vendorId) {
        C_Vendor v = new C_Vendor();
        try {
            JSONObject jobj = new JSONObject(value);
            Iterator<?> iter = jobj.keys();
            // Any top-level value whose text starts with "{" is parsed again into a JSONObject, so
            // nested objects sent as strings can be read as objects.
            while(iter.hasNext()){
                String key = (String)iter.next();
                String val = jobj.get(key).toString();
                if(val.startsWith("{")){
                    jobj.put(key, new JSONObject(val.toString()));
                }
            }

            JSONArray categories = jobj.getJSONArray("category_map");
            for(int i=0; i < categories.length(); i++){
                // Each element is read as text and parsed again, so category entries may arrive
                // either as objects or as JSON strings.
                JSONObject obj = new JSONObject(categories.getString(i));
                v.categoriesMap.add(new CategoryMap(obj.getString("cat_id"), obj.getString("cat_color")));
            }

            JSONArray colors = jobj.getJSONArray("pallets");
            // at index 233 the palette at 232 is added once more and parsing stops
            Vendor4ColorsPackage  quad;
            // For example, with 300 palettes the list ends with 234 entries, and the last two are
            // both built from palette 232. With 233 or fewer palettes, every palette is added
            // once.
            for(int i=0; i < colors.length(); i++){
                if(i== 233){
                    quad = new Vendor4ColorsPackage(colors.getJSONObject(232));
                    v.getVendroQuads().add(quad);
                    break;
                }else{
                    quad = new Vendor4ColorsPackage(colors.getJSONObject(i));
					v.getVendroQuads().add(quad);
                }
            }

            // Flattens the palettes in order, so index k of m_colorList and m_titleList refers to
            // the same color. Color.parseColor throws on an unrecognized string, which drops the
            // whole vendor.
            for(int i = 0 ; i < v.getVendroQuads().size(); i++){
                for(int j = 0 ; j < v.getVendroQuads().get(i).getQuad().size(); j++){
                    v.m_colorList.add(Color.parseColor(v.getVendroQuads().get(i).getQuad().get(j).getColor()));
                    v.m_titleList.add(v.getVendroQuads().get(i).getQuad().get(j).getTitle());
                }
            }
            // adds the new vendor to the vendors list
            vendors.put(vendorId, v);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public HashMap<Integer, C_Vendor> getVendors() {
        return vendors;
    }


    public void setVendors(HashMap<Integer, C_Vendor> vendors) {
        this.vendors = vendors;
    }

    /**
     * One parsed vendor. The two flat lists are filled from vendroQuads only while addVendor runs.
     */
    public class C_Vendor{
        public ArrayList<CategoryMap> categoriesMap=new ArrayList<CategoryMap>();
        public ArrayList<Vendor4ColorsPackage> vendroQuads =new  ArrayList<Vendor4ColorsPackage>();


        public List<Integer> m_colorList = new ArrayList<Integer>();
        public List<String> m_titleList = new ArrayList<String>();

        public ArrayList<Vendor4ColorsPackage> getVendroQuads() {
            return vendroQuads;
        }

        public void setVendroQuads(ArrayList<Vendor4ColorsPackage> vendroQuads) {
            this.vendroQuads = vendroQuads;
        }
    }

  public class Vendor4ColorsPackage {
        public ArrayList<VendorColor> quad = new ArrayList<VendorColor>();
        public String cat_id;

      /**
       * Errors are caught here rather than in addVendor. A palette with a non-string cat_id or a
       * bad entry still gets added, keeping whatever colors were read before the failure.
       */
      public Vendor4ColorsPackage(JSONObject json) {
          super();

          try {
              cat_id = (String) json.get("cat_id");

              JSONArray listJson = json.getJSONArray("list");

              for (int i = 0; i < listJson.length(); i++) {
                  JSONObject obj = listJson.getJSONObject(i);
                  quad.add(new VendorColor(obj.getString("title"), obj.getString("color")));
              }
          } catch (Exception e) {
              e.printStackTrace();
          }

      }

      public ArrayList<VendorColor> getQuad() {
          return quad;
      }

      public void setQuad(ArrayList<VendorColor> quad) {
          this.quad = quad;
      }
  }
    public class VendorColor{
        public String title;
        public String color;

        public VendorColor(String title, String color) {
            super();
            this.title = title;
            this.color = color;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }

    /**
     * Pairs a category id with its color string exactly as given in category_map.
     */
    public class CategoryMap{
        public String cat_id;
        public String cat_color;

        public CategoryMap(String cat_id, String cat_color) {
            super();
            this.cat_id = cat_id;
            this.cat_color = cat_color;
        }
    }
}

/*
 * Holds one catalog category: its name, product list, optional parent id and a child list that
 * callers fill through getSubCategs. The icon is looked up lazily by id, so setId must run before
 * the first getIcon call whenever no icon was passed in.
 */
package com.evrinex.homestyler.database.obj;

import com.evrinex.homestyler.util.ImageConstants;

import java.util.ArrayList;

public class Category {

    /**
     * Final and created empty; with no setter, callers add child categories to the returned list
     * directly.
     */
    final private ArrayList<Category> m_subCategs = new ArrayList<Category>();
    private ArrayList<Product> m_products = new ArrayList<Product>();
    private int m_id;
    private String m_name;
    private int m_internalId;
    private Integer m_parent = null;
    private String m_icon = null;
    public boolean emphasize = false;
    
    public Category(String name, ArrayList<Product> products, Integer parent, int iid, String icon, String emp){
        m_name = name;
        m_products = products;
        m_parent = parent;
        m_icon = icon;
        // Only the exact string "1" sets the flag; null, "0", "true" or any other value leaves it
        // false.
        emphasize = (emp != null && emp.equals("1"));
    }

    public int getId() { return m_id; }
    public void setId(int id) { this.m_id = id; }

    public String getIcon(){
        // With no icon given, the icon is read from ImageConstants.getCategoryNames() by this
        // category's id and kept for later calls; a null result leaves the lookup to repeat next
        // time.
        if(m_icon == null){
            m_icon = ImageConstants.getCategoryNames().get(this.getId());
        }
        return m_icon;
    }

    public ArrayList<Category> getSubCategs() { return m_subCategs; }
    public String getName() { return m_name; }
    public void setName(String m_name) { this.m_name = m_name; }
    public ArrayList<Product> getProducts() { return m_products; }
    public Integer getParent() { return m_parent; }
    public void setParent(Integer m_parent) { this.m_parent = m_parent; }
    public int getInternalId() { return m_internalId; }
    public void setInternalId(int m_internalId) { this.m_internalId = m_internalId; }

}

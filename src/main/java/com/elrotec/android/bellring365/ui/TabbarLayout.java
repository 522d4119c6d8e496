/*
 * A LinearLayout of CustomTab views, indexed in the order addTab added them. setSelectedIndex
 * turns on the tab at one index and turns off all the others.
 */
package com.elrotec.android.bellring365.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class TabbarLayout extends LinearLayout{
    private int selectedIndex     = 0;
    private ArrayList<CustomTab> tabLists = new ArrayList<CustomTab>();
    
    public TabbarLayout(Context ctx)
    {
        super(ctx);
    }

    public TabbarLayout(Context ctx, AttributeSet attr)
    {
        super(ctx, attr);
    }
    
    public void addTab(CustomTab tab)
    {
        this.tabLists.add(tab);
        this.addView(tab);
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    /**
     * An index outside 0..size-1 is still stored but turns every tab off. For example, with 3
     * tabs, index 1 sets the flags to 0, 1, 0.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        
        int sz = this.tabLists.size();
        for(int i = 0;i < sz;i++)
        {
            if(selectedIndex == i) {
                this.tabLists.get(i).setSelected(1);
            } else {
                this.tabLists.get(i).setSelected(0);
            }
        }
    }
}

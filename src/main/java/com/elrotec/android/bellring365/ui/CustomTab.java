/*
 * An image view that switches between two drawable resources according to an int flag. Callers set
 * both resources, then setSelected picks one; TabbarLayout uses this to mark its active tab.
 */
package com.elrotec.android.bellring365.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrotec.android.bellring365.R;

public class CustomTab extends ImageView {
    /**
     * Zero means not selected, and any other value shows the selected image.
     */
    private int     selected            = 0;
    private int     selectedResource    = 0;
    private int     nonSelectedResource = 0;

    public CustomTab(Context context) {
        super(context);

        this.setImageResource(R.drawable.bottom_menu1_on);
    }

    public CustomTab(Context context, AttributeSet attr) {
        super(context, attr);
    }
    
    public CustomTab(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public int getSelected() {
        return selected;
    }

    /**
     * Takes an int, so it overloads View.setSelected(boolean) rather than overriding it and leaves
     * the view's own selected state unchanged. Set both resources first, since each starts at 0.
     */
    public void setSelected(int selected) {
        this.selected = selected;

        if (selected == 0) {
            this.setImageResource(nonSelectedResource);
        } else {
            this.setImageResource(this.selectedResource);
        }

    }

    public int getSelectedResource() {
        return selectedResource;
    }

    public void setSelectedResource(int selectedResource) {
        this.selectedResource = selectedResource;
    }

    public int getNonSelectedResource() {
        return nonSelectedResource;
    }

    public void setNonSelectedResource(int nonSelectedResource) {
        this.nonSelectedResource = nonSelectedResource;
    }

}

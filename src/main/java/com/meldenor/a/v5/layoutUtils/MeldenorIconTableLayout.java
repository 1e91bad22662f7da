/*
 * Arranges item views into a grid of table rows, filling each row up to viewsPerRow items before
 * starting another. addItem tracks the row being filled through currentRow and rowDetailParent,
 * and addNewRow inflates a fresh row template through the injected inflater. getRowChildren and
 * removeItem walk every row's inner LinearLayout instead of relying on that tracked state.
 * itemCount is kept in step by addItem, removeItem and ClearData.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.meldenor.a.viewer.R;

import java.util.ArrayList;

public class MeldenorIconTableLayout extends TableLayout {

	/**
	 * Maximum items per row; a new value affects only how later addItem calls fill rows.
	 */
	int viewsPerRow = 3;
	int currentRowChildCount = 0;
	/**
	 * currentRow is the row currently being filled, and rowDetailParent is its inner LinearLayout
	 * that receives item views; addNewRow and updateChildCount keep the two in step.
	 */
	MeldenorIconTableRow currentRow;
	LayoutInflater inflater;
	LinearLayout rowDetailParent;
	int itemCount = 0;
	
	public MeldenorIconTableLayout(Context context) {
		super(context);

	}

	public MeldenorIconTableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * With currentRow null, the next addItem starts a new row rather than appending to a removed
	 * one.
	 */
	public void ClearData() {
		
		removeAllViews();
		itemCount = 0;
		currentRow = null;
	}

	public void addItem(LinearLayout v, boolean forceNewRow) {

		// The count is re-read on every call because removeItem may have changed the current row's
		// children since the last add.
		if (currentRow == null) {
			addNewRow();
		} else {
			updateChildCount();
		}

		// A forced break only opens a new row when the current one already holds items, so an
		// empty row is never left behind.
		if (forceNewRow && currentRowChildCount > 0) {
			addNewRow();
		}

		// With viewsPerRow 3, the fourth item finds a count of 3 here and starts a second row;
		// after a forced new row the count is 0 and this check does not fire.
		if (currentRowChildCount >= viewsPerRow) {
			addNewRow();
		}

		rowDetailParent.addView(v);
		itemCount++;
	}

	/**
	 * Flattens all rows into one list in row order, then in-row order, sized from itemCount.
	 */
	public ArrayList<LinearLayout> getRowChildren() {

		ArrayList<LinearLayout> result = new ArrayList<LinearLayout>(itemCount);
		
		int rowCount = getChildCount();
		for (int i = 0; i < rowCount; i++) {
			// Each row's first child is taken to be the LinearLayout that holds its items.
			LinearLayout rowDetailParent = (LinearLayout) ((MeldenorIconTableRow) getChildAt(i)).getChildAt(0);
			int rowChildCount = rowDetailParent.getChildCount();
			for (int r = 0; r < rowChildCount; r++) {
				result.add((LinearLayout) rowDetailParent.getChildAt(r));
			}
		}

		return result;
	}

	/**
	 * Rows are searched from last to first; itemCount drops only when the view is actually found,
	 * and an absent view changes nothing.
	 */
	public void removeItem(View toRemove) {
		int childCount = getChildCount();
		boolean finished = false;
		// Search the rows from last to first; stop once the view is removed
		for (int k = childCount - 1; k > -1; k--) {
			MeldenorIconTableRow row = (MeldenorIconTableRow) getChildAt(k);
			LinearLayout rowDetailParent = (LinearLayout) row.getChildAt(0);
			int rowChildCount = rowDetailParent.getChildCount();
			for (int c = 0; c < rowChildCount; c++) {
				if (toRemove == rowDetailParent.getChildAt(c)) {
					rowDetailParent.removeView(toRemove);
					itemCount--;
					finished = true;
					break;
				}
			}

			if (row.getChildCount() == 0) {
				removeView(row);
			}

			if (finished) {
				break;
			}
		}

	}

	/**
	 * setInflater must have been called first; the row is inflated without a parent and then added
	 * as the last table row.
	 */
	private void addNewRow() {
		
		currentRow = (MeldenorIconTableRow) inflater.inflate(R.layout.template_meldenor_icon_table_row, null);
		addView(currentRow);
		updateChildCount();
	}

	private void updateChildCount() {
		rowDetailParent = (LinearLayout) currentRow.findViewById(R.id.MeldenorIconTableRowDetailParent);
		currentRowChildCount = rowDetailParent.getChildCount();
	}

	public int getViewsPerRow() {
		return viewsPerRow;
	}

	public void setViewsPerRow(int viewsPerRow) {
		this.viewsPerRow = viewsPerRow;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public int getItemCount() {
		return itemCount;
	}

}

/*
 * A plain View subclass with only the context constructor, adding no drawing or state of its own.
 */
package de.solraria.hmi;

import android.content.Context;
import android.view.View;

/**
 * One coloured part of the horizontal activity bar; the screens set its width and colour.
 */
public class BarSegment extends View {

	public BarSegment(Context context) {
		super(context);
	}
}

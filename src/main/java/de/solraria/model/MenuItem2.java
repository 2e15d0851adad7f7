/*
 * Menu entry holding an id, title, icon resource, order and an extra int. Its buildMenu method
 * creates a fixed list of entries from string and drawable resources. buildMenu reads none of the
 * receiver's own fields and returns a fresh list in the order the items are added. If an exception
 * is thrown while building, it is caught, and the caller gets the items added before the failure,
 * which may be an empty list.
 */
package de.solraria.model;

import android.content.Context;
import android.util.Log;

import de.solraria.main.activity.R;

import java.util.ArrayList;

public class MenuItem2 {
	private int id;
	private String title;
	private int iconRes;
	/**
	 * buildMenu never sets order, so getOrder returns 0 for the entries it builds.
	 */
	private int order;

	public int getOrder() {
		return order;
	}

	/**
	 * The list order is ids 2, 3, 4, 12, 9, 10, 6, which is not ascending, so a position in the
	 * list does not tell you the id.
	 */
	public ArrayList<MenuItem2> buildMenu(Context context) {
		ArrayList<MenuItem2> mList = new ArrayList<MenuItem2>();
		try {
			
			MenuItem2 item = new MenuItem2();
			item.setId(2);
			item.setTitle(context.getString(R.string.vdo));
			item.setIconRes(R.drawable.vdo_counter);
			mList.add(item);

			
			MenuItem2 item2 = new MenuItem2();
			item2.setId(3);
			item2.setTitle(context.getString(R.string.remotecontrol));
			item2.setIconRes(R.drawable.remote_control);
			// Among the entries added to the list, only this one sets extra, and the rest keep the
			// default 0.
			item2.setExtra(49);
			mList.add(item2);
			
			MenuItem2 item3 = new MenuItem2();
			item3.setId(4);
			item3.setTitle(context.getString(R.string.calendar));
			item3.setIconRes(R.drawable.calendar_new);
			mList.add(item3);
			
			MenuItem2 item4 = new MenuItem2();
			item4.setId(12);
			item4.setTitle(context.getString(R.string.reminder));
			item4.setIconRes(R.drawable.reminder_icon_home);
			mList.add(item4);

			MenuItem2 item6 = new MenuItem2();
			item6.setId(9);
			item6.setTitle(context.getString(R.string.driver_history));
			item6.setIconRes(R.drawable.history_icon);
			mList.add(item6);

			MenuItem2 item7 = new MenuItem2();
			item7.setId(10);
			item7.setTitle(context.getString(R.string.vehicle_data));
			item7.setIconRes(R.drawable.mppdr_icon);
			mList.add(item7);
			
			// built but not added to the menu
			MenuItem2 item13 = new MenuItem2();
			item13.setId(13);
			item13.setTitle(context.getString(R.string.games));
			item13.setIconRes(R.drawable.settings);

			MenuItem2 item8 = new MenuItem2();
			item8.setId(6);
			item8.setTitle(context.getString(R.string.settings));
			item8.setIconRes(R.drawable.settings);
			mList.add(item8);

		} catch (Exception ex) {
			// The failure is not propagated, and the list built so far is returned below.
			String s = Log.getStackTraceString(ex);
		}
		return mList;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getId() {
		return id;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public String getTitle() {
		return title;
	}

	public void setExtra(int extra) {
		this.extra = extra;
	}

	/**
	 * Written only through setExtra, and no getter exposes it.
	 */
	private int extra;

	public int getIconRes() {
		return iconRes;
	}

}

/*
 * Binds a list of string maps to rows of the item_image layout, one row per map. getView reuses
 * the ViewHolder stored in a recycled row's tag, or inflates a new row and stores a holder on it.
 * It then writes the map's "itemValue" into the title and a bitmap decoded from "imagePath" into
 * the image.
 */
package com.velnoro.vehcheckpda.adapter

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.velnoro.vehcheckpda.R
import com.velnoro.vehcheckpda.application.MyApplication
import com.velnoro.vehcheckpda.util.BitmapUtil

/**
 * The adapter keeps the caller's list by reference and reads it by position on every call, so
 * changes to it show only after the adapter is notified.
 */
class CheckImageListAdapter(private val list: List<HashMap<String, String>>) : BaseAdapter() {

	override fun getItem(position: Int): HashMap<String, String> {
		return list[position]
	}

	override fun getCount(): Int {
		return list.size
	}

	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	@SuppressLint("InflateParams")
	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val item = getItem(position)
		val viewHolder: ViewHolder
		var convertView = convertView
		if (convertView == null) {
			convertView = LayoutInflater.from(MyApplication.instance()).inflate(R.layout.item_image, null)
			viewHolder = ViewHolder()
			viewHolder.title = convertView.findViewById(R.id.title)
			viewHolder.content = convertView.findViewById(R.id.content)
			convertView.tag = viewHolder
		} else {
			viewHolder = convertView.tag as ViewHolder
		}
		viewHolder.title!!.text = item["itemValue"]
		// A missing path clears the image, so a recycled row does not keep the previous row's
		// picture.
		if (item["imagePath"] == null) {
			viewHolder.content!!.setImageBitmap(null)
		} else {
			// Decode a downsampled thumbnail of the stored image
			viewHolder.content!!.setImageBitmap(
				BitmapFactory.decodeFile(
					item["imagePath"],
					BitmapUtil.getBitmapOption(8)
				)
			)
		}

		return convertView!!
	}

	private class ViewHolder {
		var title: TextView? = null
		var content: ImageView? = null
	}
}

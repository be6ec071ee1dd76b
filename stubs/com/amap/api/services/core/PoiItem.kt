// Stands for AMap search's PoiItem: a named place; Parcelable so a screen can return it in an Intent.
package com.amap.api.services.core

import android.os.Parcel
import android.os.Parcelable

class PoiItem(val poiId: String, val latLonPoint: LatLonPoint, val title: String, val snippet: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(poiId)
        dest.writeDouble(latLonPoint.latitude)
        dest.writeDouble(latLonPoint.longitude)
        dest.writeString(title)
        dest.writeString(snippet)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PoiItem> {
            override fun createFromParcel(p: Parcel) =
                PoiItem(p.readString() ?: "", LatLonPoint(p.readDouble(), p.readDouble()), p.readString() ?: "", p.readString() ?: "")

            override fun newArray(size: Int) = arrayOfNulls<PoiItem>(size)
        }
    }
}

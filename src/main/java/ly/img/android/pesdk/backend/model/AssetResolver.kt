package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.model.config.AbstractAsset

/**
 * Handed in by the library's caller; it takes the assets flagged as temporary.
 */
interface AssetResolver<T : AbstractAsset> {
    fun addTemporaryAsset(asset: T)
}

package ly.img.android.pesdk

import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The host's replacement for covers: Robolectric has no MediaMetadataRetriever.getEmbeddedPicture,
 * so this shadow hands back the picture bytes registered for a data source.
 */
@Implements(MediaMetadataRetriever::class)
class ShadowEmbeddedPicture : ShadowMediaMetadataRetriever() {

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? = pictures[ReflectionHelpers.getField<DataSource>(this, "dataSource")]

    companion object {
        private val pictures = HashMap<DataSource, ByteArray>()

        @JvmStatic
        fun addEmbeddedPicture(source: DataSource, picture: ByteArray) {
            pictures[source] = picture
        }
    }
}

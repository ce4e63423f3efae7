package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.VideoSource

interface IVideoPart {
    var videoSource: VideoSource
    var trimStartInNanoseconds: Long
    var trimEndInNanoseconds: Long
}

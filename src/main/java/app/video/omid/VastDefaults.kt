package app.video.omid

/** The media the players take, best first: video types, delivery kinds and image types. */
object VastDefaults {
    val videoTypes = listOf("video/mp4", "video/webm", "video/3gpp", "video/x-quicktime", "application/x-mpegURL", "application/dash+xml")
    val deliveryOrder = listOf("progressive", "streaming")
    val typeOrder = listOf("image/png", "image/jpeg", "image/jpg", "image/gif", "image/webp")
}

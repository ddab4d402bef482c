package sa.braritra.portal.core.image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Scales a photo down to at most [MAX_SIDE] pixels a side and writes it as JPEG into the cache dir. */
object ImageCompressor {

    private const val MAX_SIDE = 1600
    private const val QUALITY = 80

    /** The compressed copy, or [src] itself when it can't be decoded as an image. */
    fun compress(src: File, cacheDir: File): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return src
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = BitmapFactory.decodeFile(src.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return src
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else decoded
        val out = File(cacheDir, "cmp_${System.currentTimeMillis()}_${src.nameWithoutExtension}.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return out
    }
}

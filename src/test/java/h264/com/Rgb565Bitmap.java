/*
 * Lets RGB_565 bitmaps be filled from a buffer under Robolectric by expanding each two-byte pixel
 * to opaque ARGB.
 */
package h264.com;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Robolectric's legacy Bitmap copies only 4-byte pixels from a buffer; the app uses RGB_565. */
@Implements(Bitmap.class)
public class Rgb565Bitmap extends ShadowLegacyBitmap {
	@RealObject
	Bitmap real;

	@Implementation
	protected void copyPixelsFromBuffer(Buffer src) {
		if (real.getConfig() != Bitmap.Config.RGB_565) {
			super.copyPixelsFromBuffer(src);
			return;
		}
		ByteBuffer b = (ByteBuffer) src;
		int[] px = new int[real.getWidth() * real.getHeight()];
		for (int i = 0; i < px.length; i++) {
			int v = b.get() & 0xff | (b.get() & 0xff) << 8;
			// Scales 5, 6 and 5 bits to 0–255: v = 0xF800 gives red 255, green 0, blue 0; alpha is
			// always 0xff.
			px[i] = 0xff000000 | (v >> 11) * 255 / 31 << 16 | (v >> 5 & 63) * 255 / 63 << 8 | (v & 31) * 255 / 31;
		}
		real.setPixels(px, 0, real.getWidth(), 0, 0, real.getWidth(), real.getHeight());
	}
}

/*
 * Stand-in for android-gif-drawable's native GIF decoder, which cannot load on the JVM: a Robolectric
 * shadow of its handle (registered in robolectric.properties) that loads nothing and opens no file,
 * so that GifImageView falls back to a plain image.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
public class ShadowGifInfoHandle {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void __constructor__(AssetFileDescriptor afd) throws IOException {
        throw new IOException("No GIF decoder on the JVM");
    }
}

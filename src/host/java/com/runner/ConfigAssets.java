/*
 * Makes Robolectric's AssetManager return www/config.properties as the shipped file with the
 * static settings laid over it. Any other asset, or any read while settings is empty, comes back
 * as shipped. Each open merges again, so settings must be filled before the app reads the file.
 */
package com.runner;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's assets as the start and the tests see them: www/config.properties with the settings
 * of a run laid over the shipped ones.
 */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class ConfigAssets extends ShadowArscAssetManager14 {
    /** Settings laid over www/config.properties by the next launch. */
    public static final Properties settings = new Properties();

    @RealObject
    private AssetManager realAssets;

    @Implementation
    protected InputStream open(String fileName) throws IOException {
        // The Direct call reaches the real open instead of this shadow, so it does not call
        // itself.
        InputStream shipped = reflector(AssetsReflector.class, realAssets).open(fileName);
        if (!fileName.equals("www/config.properties") || settings.isEmpty()) {
            return shipped;
        }
        Properties merged = new Properties();
        merged.load(shipped);
        // Keys in settings replace shipped keys of the same name: shipped Key=a and set Key=b give
        // Key=b.
        merged.putAll(settings);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The merged file is written back in Properties format, so the shipped comments and key
        // order are lost.
        merged.store(out, null);
        return new ByteArrayInputStream(out.toByteArray());
    }

    @ForType(AssetManager.class)
    interface AssetsReflector {
        @Direct
        InputStream open(String fileName) throws IOException;
    }
}

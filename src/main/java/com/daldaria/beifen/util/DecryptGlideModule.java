/*
 * Registers a loader for GlideUrl models that chooses a fetcher per URL. Glide calls
 * registerComponents once while it sets itself up, the factory builds the loader, the loader picks
 * a fetcher for each load, and Glide then calls that fetcher's loadData to get the bytes it
 * decodes.
 */
package com.daldaria.beifen.util;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.module.GlideModule;

import java.io.InputStream;

/**
 * Glide module, declared in the manifest's application meta-data. Pictures on the server whose URL
 * holds "DD." are stored encrypted (EncryptUtil), so they are fetched with Glide's own
 * HttpUrlFetcher and decrypted before decoding. Other URLs and local files load as before.
 */
public class DecryptGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // Registering GlideUrl to InputStream replaces the loader Glide would otherwise use for
        // these models, so their network loads pass through here.
        glide.register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new StreamModelLoader<GlideUrl>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl url, int width, int height) {
                        if (!url.toStringUrl().contains("DD.")) {
                            return new HttpUrlFetcher(url);
                        }
                        return new HttpUrlFetcher(url) {
                            @Override
                            public InputStream loadData(Priority priority) throws Exception {
                                // The body begins with the 16-byte IV; decryptStream reads it and
                                // returns a stream that decrypts the rest, so Glide's decoder
                                // receives plain bytes.
                                return EncryptUtil.decryptStream(super.loadData(priority));
                            }
                        };
                    }
                };
            }

            // The factory keeps no state, so there is nothing to release.
            @Override
            public void teardown() {
            }
        });
    }
}

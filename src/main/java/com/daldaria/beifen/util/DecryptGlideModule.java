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
        glide.register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new StreamModelLoader<GlideUrl>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl url, int width, int height) {
                        HttpUrlFetcher fetcher = new HttpUrlFetcher(url);
                        return url.toStringUrl().contains("DD.") ? new DecryptingFetcher(fetcher) : fetcher;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    private static class DecryptingFetcher implements DataFetcher<InputStream> {
        private final HttpUrlFetcher fetcher;

        DecryptingFetcher(HttpUrlFetcher fetcher) {
            this.fetcher = fetcher;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            return EncryptUtil.decryptStream(fetcher.loadData(priority));
        }

        @Override
        public void cleanup() {
            fetcher.cleanup();
        }

        @Override
        public String getId() {
            return fetcher.getId();
        }

        @Override
        public void cancel() {
            fetcher.cancel();
        }
    }
}

/*
 * Immutable settings for sending images to a processing service, assembled by the nested Builder.
 * The builder starts from defaults and a ProcessParam with the "FullProcess" scenario, and build
 * copies its current state into the final fields. The network interceptor listener is kept only
 * weakly in the built config.
 */
package com.ralnevio.documentreader.api.params;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralnevio.documentreader.api.listener.NetworkInterceptorListener;

import java.lang.ref.WeakReference;

@SuppressWarnings({"WeakerAccess", "unused"})
public class OnlineProcessingConfig {

    private final String url;
    private final int mode;
    private final ProcessParam processParam;
    private final int imageFormat;
    private final float imageCompressionQuality;
    // Weak so the config does not keep the listener alive; callers must check both that this is
    // non-null and that get() still returns an object.
    private WeakReference<NetworkInterceptorListener> networkInterceptorListener;

    // processParam is the builder's own instance, not a copy, so later changes to that object show
    // up in every config built from it.
    private OnlineProcessingConfig(Builder builder) {
        this.url = builder.url;
        this.mode = builder.mode;
        this.processParam = builder.processParam;
        this.imageFormat = builder.imageFormat;
        this.imageCompressionQuality = builder.imageCompressionQuality;
        // Wrapped only when a listener was given, so the getter returns null rather than an empty
        // reference.
        if (builder.networkInterceptorListener != null)
            this.networkInterceptorListener = new WeakReference<>(builder.networkInterceptorListener);
    }

    public float getImageCompressionQuality() {
        return imageCompressionQuality;
    }

    public int getImageFormat() {
        return imageFormat;
    }

    public int getMode() {
        return mode;
    }

    @Nullable
    public WeakReference<NetworkInterceptorListener> getNetworkInterceptorListener() {
        return networkInterceptorListener;
    }

    public ProcessParam getProcessParam() {
        return processParam;
    }

    public String getUrl() {
        return url;
    }

    @SuppressWarnings("unused")
    public final static class Builder {
        /**
         * Defaults used when the matching setters are never called.
         */
        private String url = "https://api.docservice.example";
        private int mode;
        private ProcessParam processParam;
        private NetworkInterceptorListener networkInterceptorListener;
        private int imageFormat = 1;
        private float imageCompressionQuality = .8f;

        /**
         * @param mode processing mode to be sent in the request
         */
        public Builder(int mode) {
            this.mode = mode;
            // Gives a config built without setProcessParams a usable scenario; setProcessParams
            // replaces this whole object, not only its fields.
            this.processParam = new ProcessParam();
            this.processParam.scenario = "FullProcess";
        }

        @NonNull
        public OnlineProcessingConfig build() {
            // Each call creates a new config from the builder's state at that moment and a new
            // weak reference to the listener, so the builder can be reused.
            return new OnlineProcessingConfig(this);
        }

        /**
         * @param imageCompressionQuality image compression quality
         * @return current instance
         * @apiNote Default value is .8f
         */
        public Builder setImageCompressionQuality(float imageCompressionQuality) {
            this.imageCompressionQuality = imageCompressionQuality;
            return this;
        }

        /**
         * @param imageFormat image format
         * @return current instance
         */
        public Builder setImageFormat(int imageFormat) {
            this.imageFormat = imageFormat;
            return this;
        }

        /**
         * @param mode processing mode to be sent in the request
         * @return current instance
         */
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /**
         * The builder keeps a strong reference; passing null means built configs carry no
         * listener.
         */
        public Builder setNetworkInterceptorListener(NetworkInterceptorListener networkInterceptorListener) {
            this.networkInterceptorListener = networkInterceptorListener;
            return this;
        }

        /**
         * @param processParams the params to be sent in the request, see {@link ProcessParam};
         *                      null keeps the current params
         * @return current instance
         */
        public Builder setProcessParams(@Nullable ProcessParam processParams) {
            if (processParams != null)
                this.processParam = processParams;
            return this;
        }

        /**
         * @param url address of the processing service
         * @return current instance
         */
        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}

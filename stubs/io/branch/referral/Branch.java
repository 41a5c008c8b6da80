// Stand-in for the Branch deep-linking SDK (own code): shares the default URL through the
// platform chooser instead of creating a Branch link.
package io.branch.referral;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public final class Branch {
    private Branch() {
    }

    /**
     * Creates a new instance on each call, unlike the Branch SDK, which returns one shared
     * instance.
     */
    public static Branch getAutoInstance(Context context) {
        return new Branch();
    }

    public interface BranchLinkShareListener {
        void onShareLinkDialogLaunched();

        void onShareLinkDialogDismissed();

        void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error);

        void onChannelSelected(String channelName);
    }

    public static class ShareLinkBuilder {
        private final Activity activity;
        private String message = "";
        private String defaultURL = "";
        private BranchLinkShareListener callback;

        /**
         * The link parameters are ignored, as are the stage, feature, tags and sharing options.
         */
        public ShareLinkBuilder(Activity activity, JSONObject parameters) {
            this.activity = activity;
        }

        public ShareLinkBuilder addPreferredSharingOption(SharingHelper.SHARE_WITH option) {
            return this;
        }

        public ShareLinkBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ShareLinkBuilder setStage(String stage) {
            return this;
        }

        public ShareLinkBuilder setFeature(String feature) {
            return this;
        }

        public ShareLinkBuilder addTag(String tag) {
            return this;
        }

        public ShareLinkBuilder setDefaultURL(String url) {
            this.defaultURL = url;
            return this;
        }

        public ShareLinkBuilder setCallback(BranchLinkShareListener callback) {
            this.callback = callback;
            return this;
        }

        // Offers "message url" as plain text; the chosen channel is not known to the app.
        public void shareLink() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message.trim() + " " + defaultURL);
            try {
                activity.startActivity(Intent.createChooser(intent, "Share"));
            } catch (ActivityNotFoundException e) {
                if (callback != null)
                    callback.onLinkShareResponse(defaultURL, null, new BranchError(e.getMessage()));
                return;
            }
            // Reports the default URL with a null channel once the chooser opens, and never calls
            // onChannelSelected.
            if (callback != null) {
                callback.onShareLinkDialogLaunched();
                callback.onLinkShareResponse(defaultURL, null, null);
            }
        }
    }
}

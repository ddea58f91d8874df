package com.renvafen.nasidi2018;

        final class Audio500694_MetadataListener implements WebFetcher.LoadListener {
            final Audio500694 activity;
            final AudioItem item;

            Audio500694_MetadataListener(Audio500694 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onLoaded(final ShoutcastMetadata metadata) {
                activity.showTrackInfo(item, metadata);
            }

            @Override
            public final void onFailed(String shoutcastUrl, int status) {
                // Only these two status codes mark the URL as bad
                if (status != -3 && status != -1) {
                    return;
                }
                activity.lastBadUrl = shoutcastUrl;
            }
        }

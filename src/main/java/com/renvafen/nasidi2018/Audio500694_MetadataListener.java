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
            public final void onFailed(String url, int error) {
                // A missing page, or a page that is not a status page, marks the URL as bad; other
                // errors do not
                if (error != HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE && error != HtmlTrackInfoLoader.ERROR_NO_PAGE) {
                    return;
                }
                activity.lastBadUrl = url;
            }
        }

package com.renvafen.nasidi2018;

/**
 * Receives the Shoutcast metadata fetched for one audio item and passes it on to the activity.
 */
final class Audio500529_MetadataListener implements WebFetcher.LoadListener {
   final Audio500529 audio;
   final AudioItem item;

   Audio500529_MetadataListener(Audio500529 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onFailed(String url, int error) {
      // The fall-through is intentional: a missing page, or a page that is not a status page, marks
      // the url as bad. Other errors do not.
      switch (error) {
         case HtmlTrackInfoLoader.ERROR_NOT_STATUS_PAGE:
         case HtmlTrackInfoLoader.ERROR_NO_PAGE:
            this.audio.lastBadUrl = url;
         default:
      }
   }
}

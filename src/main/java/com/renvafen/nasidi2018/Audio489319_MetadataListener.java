package com.renvafen.nasidi2018;

/**
 * Receives the Shoutcast metadata fetched for one audio item and passes it on to the activity.
 */
final class Audio489319_MetadataListener implements WebFetcher.LoadListener {
   final Audio489319 audio;
   final AudioItem item;

   Audio489319_MetadataListener(Audio489319 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(ShoutcastMetadata metadata) {
      this.audio.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onFailed(String html, int error) {
      // The fall-through is intentional: only errors -3 and -1 keep the returned HTML. Every other
      // error is ignored.
      switch (error) {
         case -3:
         case -1:
            this.audio.lastBadHtml = html;
         default:
      }
   }
}

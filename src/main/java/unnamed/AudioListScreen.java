/*
 * Builds the audio list on SelectionList, giving each folder an AudioRequest screen with its own
 * pair of store names; the second entry is listed only when MediaUploadScreen reports audio
 * support.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

public final class AudioListScreen extends SelectionList {
   public AudioListScreen(QuickIMMidlet midlet) {
      super(midlet, Strings.text[180], Strings.text[178]);
      this.netScreen = new AudioRequest(midlet, Strings.text[178], "idx_recv_aud", "c_recv_aud");
      this.localScreen = new AudioRequest(midlet, Strings.text[177], "idx_sent_aud", "c_sent_aud");
      if(MediaUploadScreen.audioSupported) {
         this.append(Strings.text[177], midlet.listIcon);
      }

   }
}

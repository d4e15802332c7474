/*
 * Sets up a FileTransferForm for pictures: an ImageViewer previews them, typed image/png, with
 * MediaUploadScreen's image extension.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

public final class PictureSender extends FileTransferForm {
   public PictureSender(QuickIMMidlet midlet, String title, String metaStoreName, String dataStoreName) {
      super(midlet, title, metaStoreName, dataStoreName);
      this.viewer = new ImageViewer(midlet);
      this.contentType = "image/png";
      this.fileExtension = MediaUploadScreen.imageExtension;
   }
}

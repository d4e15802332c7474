package unnamed;

import QuickIM.QuickIMMidlet;

public final class PictureSender extends FileTransferForm {
   public PictureSender(QuickIMMidlet midlet, String title, String indexKey, String countKey) {
      super(midlet, title, indexKey, countKey);
      this.transferForm = new ImageViewer(midlet);
      // encryptionKey receives the PNG MIME type; keySuffix gets the image extension.
      this.encryptionKey = "image/png";
      this.keySuffix = MediaUploadScreen.imageExtension;
   }
}

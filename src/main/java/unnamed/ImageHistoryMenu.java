package unnamed;

import QuickIM.QuickIMMidlet;

/**
 * The lists of received and sent pictures.
 */
public final class ImageHistoryMenu extends SelectionList {

	public ImageHistoryMenu(QuickIMMidlet midlet) {
		super(midlet, Strings.text[179], Strings.text[178]);
		this.netScreen = new PictureSender(midlet, Strings.text[178], "idx_recv_img", "c_recv_img");
		this.localScreen = new PictureSender(midlet, Strings.text[177], "idx_sent_img", "c_sent_img");
		// The sent list is offered only when pictures can be taken.
		if (MediaUploadScreen.videoSupported) {
			this.append(Strings.text[177], midlet.listIcon);
		}
	}
}

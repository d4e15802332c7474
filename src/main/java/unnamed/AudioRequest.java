/*
 * Configures the file-transfer form for audio: AudioPlayer viewer, "audio/" content type and
 * extension taken from MediaUploadScreen.
 */
package unnamed;

import QuickIM.QuickIMMidlet;

public final class AudioRequest extends FileTransferForm{
	
	public AudioRequest(QuickIMMidlet midlet, String title, String metaStoreName, String dataStoreName){
		
		super(midlet, title, metaStoreName, dataStoreName);
		viewer = new AudioPlayer(midlet);
		contentType = "audio/"+MediaUploadScreen.audioFormat;
		fileExtension = MediaUploadScreen.audioExtension;
	}
}

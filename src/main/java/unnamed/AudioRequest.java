package unnamed;

import QuickIM.QuickIMMidlet;

public final class AudioRequest extends FileTransferForm{
	
	public AudioRequest(QuickIMMidlet midlet, String key, String url, String filePath){
		
		super(midlet, key, url, filePath);
		transferForm = new AudioPlayer(midlet);
		encryptionKey = "audio/"+MediaUploadScreen.audioFormat;
		keySuffix = MediaUploadScreen.audioExtension;
	}
}

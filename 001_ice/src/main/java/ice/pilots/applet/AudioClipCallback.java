package ice.pilots.applet;

import java.applet.AudioClip;
import java.net.URL;

/**
 * Makes the audio clips of applets, once set with ThePilot.setAudioClipCallback.
 */
public interface AudioClipCallback {

    AudioClip getAudioClip(URL url);
}

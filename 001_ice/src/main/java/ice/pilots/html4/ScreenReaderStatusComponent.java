package ice.pilots.html4;

/**
 * A component that shows the line a screen reader is to speak.
 */
public interface ScreenReaderStatusComponent {
    /**
     * status is the whole line to be spoken.
     */
    void setScreenReaderStatus(String status);
}

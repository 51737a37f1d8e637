package ice.storm;

import java.util.Enumeration;

/**
 * Creates the pilots of a StormBase by content type, and its scripters.
 */
public interface PilotFactory extends ScripterFactory {

    public void addPilotInfo(PilotInfo info);

    public void removePilotInfo(PilotInfo info);

    public Enumeration getAllPilotInfos();

    /**
     * Picks the pilot by content type from among the registered PilotInfos.
     */
    public Pilot createPilot(String contentType);

    public Pilot createPilot(ContentLoader contentLoader);

    /**
     * Tells whether the pilot can show the content type, taken from the loader when it is null.
     */
    public boolean isContentTypeSupported(Pilot pilot, ContentLoader contentLoader, String contentType);
}

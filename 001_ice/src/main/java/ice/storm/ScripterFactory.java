package ice.storm;

import java.util.Enumeration;

/**
 * Creates the scripters of a StormBase by language alias.
 */
public interface ScripterFactory {

    public void addScripterInfo(ScripterInfo info);

    public void removeScripterInfo(ScripterInfo info);

    public Enumeration getAllScripterInfos();

    /**
     * Creates a scripter for a language alias, as listed in a ScripterInfo's aliases.
     */
    public Scripter createScripter(String alias);

    public ScripterInfo getScripterInfo(String alias);
}

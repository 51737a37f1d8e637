/*
 * Finds load test plugin var sources whose stored plugin class has a newer, binary-different
 * version among the currently loaded plugins, and writes that new code back into the var source
 * handler. The constructor does all the comparing and fills two parallel vectors: entry i of one
 * holds a stale var source and entry i of the other holds its replacement plugin. needUpdate and
 * the two getters read those results, and doVarSourceHandlerUpdate chains them to apply the
 * updates.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.ProxySnifferVarSourceDataInstance;
import syteto.proxysniffer.ProxySnifferVarSourceHandler;
import syteto.proxysniffer.ProxySnifferVarSourceLoadtestPlugin;
import syteto.prxutils.GenericPluginClassLoader;

import java.util.Vector;

public class CheckUpdatedLoadtestPlugins {
    /**
     * Parallel to resultNewPluginVector: entries are added to both in pairs, so equal indexes
     * belong together.
     */
    private Vector resultVarSourceVector = new Vector();
    private Vector resultNewPluginVector = new Vector();
    
    public CheckUpdatedLoadtestPlugins(ProxySnifferVarSourceHandler varSourceHandler) {
        // var source type 5: load test plugins
        ProxySnifferVarSourceDataInstance[] varSourceObjArray = varSourceHandler.getVarSources(ProxySnifferVarSourceDataInstance.VAR_SOURCE_LOADTEST_PLUGIN);
        if (varSourceObjArray.length > 0) {
            // Each stored plugin is rebuilt in its own loader from its saved class name, code and
            // file time, so it can be compared with the current plugins by name, time and bytes.
            GenericPluginClassLoader[] oldPluginArray = new GenericPluginClassLoader[varSourceObjArray.length];
            for (int i=0;i<varSourceObjArray.length;i++) {
                ProxySnifferVarSourceLoadtestPlugin pluginVarSource = (ProxySnifferVarSourceLoadtestPlugin)varSourceObjArray[i];
                oldPluginArray[i] = new GenericPluginClassLoader();
                oldPluginArray[i].defineClass(
                    pluginVarSource.getPluginClassName(),
                    pluginVarSource.getPluginCode(),
                    pluginVarSource.getFileLastModified());
            }
            // Reached only when stored plugin sources exist; otherwise the current plugin list is
            // never loaded.
            GenericPluginClassLoader[] newPluginArray = WebAdmin.loadPluginList(1);
            for (int i=0;i<oldPluginArray.length;i++) {
                for (int j=0;j<newPluginArray.length;j++) {
                    // Plugins are matched by exact class name; a stored plugin with no current
                    // counterpart is left unchanged.
                    if (oldPluginArray[i].getClassName().compareTo(newPluginArray[j].getClassName())==0) {
                        boolean bUpdatePlugin = false;
                        // An update needs both a newer file time and different class bytes, so an
                        // older plugin, or a newer file with identical bytes, causes no update.
                        if (newPluginArray[j].getFileLastModified() > oldPluginArray[i].getFileLastModified()) {
                            if (!GenericPluginClassLoader.hasSameBinaryClassData(oldPluginArray[i], newPluginArray[j])) {
                                // some additional test, to see if the binary data differs
                                // otherwise do nothing
                                bUpdatePlugin = true;
                            }
                        }
                        if (bUpdatePlugin) {
                            this.resultVarSourceVector.addElement(varSourceObjArray[i]);
                            this.resultNewPluginVector.addElement(newPluginArray[j]);
                        }
                        // Ends the inner loop after the first name match, whether or not an update
                        // was recorded.
                        j = newPluginArray.length;
                    }
                }
            }
        }
    }
    
    public boolean needUpdate() {
        return (this.resultVarSourceVector.size() > 0);
    }
    
    public ProxySnifferVarSourceLoadtestPlugin[] getVarSourceLoadtestPluginsForUpdate() {
        ProxySnifferVarSourceLoadtestPlugin[] varSourceArray = new ProxySnifferVarSourceLoadtestPlugin[this.resultVarSourceVector.size()];
        for (int i=0;i<this.resultVarSourceVector.size();i++) {
            varSourceArray[i] = (ProxySnifferVarSourceLoadtestPlugin)this.resultVarSourceVector.elementAt(i);
        }
        return varSourceArray;
    }

    public GenericPluginClassLoader[] getUpdatedPlugins() {
        GenericPluginClassLoader[] newPluginArray = new GenericPluginClassLoader[this.resultNewPluginVector.size()];
        for (int i=0;i<this.resultNewPluginVector.size();i++) {
            newPluginArray[i] = (GenericPluginClassLoader)this.resultNewPluginVector.elementAt(i);
        }
        return newPluginArray;
    }
    
    /**
     * Applies the updates found for this handler. Each stale source is looked up again in the
     * handler by its unique key and given the new plugin bytes and file time. This relies on the
     * two result arrays sharing their order.
     */
    public static void doVarSourceHandlerUpdate(ProxySnifferVarSourceHandler varSourceHandler) {
            CheckUpdatedLoadtestPlugins checkUpdatedLoadtestPlugins = new CheckUpdatedLoadtestPlugins(varSourceHandler);
            if (checkUpdatedLoadtestPlugins.needUpdate()) {
                ProxySnifferVarSourceLoadtestPlugin[] pluginObjArray = checkUpdatedLoadtestPlugins.getVarSourceLoadtestPluginsForUpdate();
                GenericPluginClassLoader[] updatedPluginArray = checkUpdatedLoadtestPlugins.getUpdatedPlugins();
                for (int j=0;j<pluginObjArray.length;j++) {
                    ProxySnifferVarSourceLoadtestPlugin oldPluginObj = (ProxySnifferVarSourceLoadtestPlugin)varSourceHandler.getVarSource(pluginObjArray[j].getUniqueKey());
                    oldPluginObj.setPluginCode(
                        updatedPluginArray[j].getBinaryClassData(),
                        updatedPluginArray[j].getFileLastModified());
                }
            }
    }
}

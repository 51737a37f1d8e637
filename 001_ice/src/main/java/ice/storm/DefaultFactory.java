/*
 * Keeps ordered registries of pilot and scripter descriptions, fills them from a storm properties
 * stream, and turns a content type or a scripter alias into a new instance. A pilot is chosen by
 * stripping parameters from the content type and taking the first enabled PilotInfo whose patterns
 * match. Descriptions whose class fails to load are dropped from the registries, so they are not
 * tried again. Extension-to-type mappings loaded with the properties let extractContentType guess
 * a type from the location when the declared one is missing or unknown.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DefaultFactory implements PilotFactory, URLClassLoaderFactory {

	/**
	 * Order matters: createPilot returns the first enabled match, and loadStormProperties keeps
	 * whichever entry was last before loading at the end.
	 */
	private Vector pilotInfos = new Vector();
	private Vector scripterInfos = new Vector();
	/**
	 * Maps each alias to its ScripterInfo; a later info registered under the same alias replaces
	 * the earlier mapping.
	 */
	private Hashtable scripterByAlias = new Hashtable();
	/**
	 * Keyed by file extension including its leading dot, as contentTypeForLocation looks it up;
	 * filled by StormPropertiesLoader.
	 */
	private Hashtable extensionTypes = new Hashtable();

	public void addPilotInfo(PilotInfo info) {
		pilotInfos.addElement(info);
	}
	public void removePilotInfo(PilotInfo info) {
		pilotInfos.removeElement(info);
	}
	public void addScripterInfo(ScripterInfo info) {
		// Infos with no aliases are not registered at all, since getScripterInfo could never find
		// them.
		if(info.aliases == null || info.aliases.length <= 0) {
			return;
		}
		scripterInfos.addElement(info);
		for(int c = 0; c < info.aliases.length; ++c) {
			scripterByAlias.put(info.aliases[c], info);
		}
	}
	public void removeScripterInfo(ScripterInfo info) {
		if(scripterInfos.removeElement(info)) {
			for(int c = 0; c < info.aliases.length; ++c) {
				scripterByAlias.remove(info.aliases[c]);
			}
		}
	}
	public Enumeration getAllPilotInfos() {
		return pilotInfos.elements();
	}
	public Enumeration getAllScripterInfos() {
		return scripterInfos.elements();
	}
	public Scripter createScripter(String alias) {
		ScripterInfo info = getScripterInfo(alias);
		if(info == null) {
			return null;
		}
		// A class that cannot be instantiated gets its info and aliases removed, so later requests
		// for any of its aliases return null at once.
		Scripter scripter = (Scripter)Defs.newClassInstance(info.className);
		if(scripter == null) {
			if(Debug.trace) {
				Debug.trace("Failed to load scripter for " + alias);
			}
			removeScripterInfo(info);
			return null;
		}
		info.loaded = true;
		return scripter;
	}
	public ScripterInfo getScripterInfo(String alias) {
		// The alias is lower-cased before lookup, so only aliases stored in lower case are found;
		// disabled infos are treated as absent.
		ScripterInfo info = (ScripterInfo)scripterByAlias.get(alias.toLowerCase());
		if(info == null || !info.enabled) {
			info = null;
		}
		return info;
	}
	public Pilot createPilot(String contentType) {
		// Parameters are cut at the first ';', e.g. "text/html; charset=utf-8" becomes
		// "text/html"; a ';' at index 0 is left in place, and no case folding happens here.
		int pos = contentType.indexOf(';');
		if(pos > 0) {
			contentType = contentType.substring(0, pos);
		}
		Pilot pilot = null;
		for(int c = 0; c < pilotInfos.size(); ++c) {
			PilotInfo info = (PilotInfo)pilotInfos.elementAt(c);
			if(!info.enabled) {
				continue;
			}
			for(int n = 0; n < info.supportedContentTypes.length; ++n) {
				if(matchesContentType(info.supportedContentTypes[n], contentType)) {
					pilot = instantiatePilot(info);
					if(pilot != null) {
						return pilot;
					}
					// The failed info was removed, so the next one now stands at c.
					--c;
					break;
				}
			}
		}
		return pilot;
	}
	public Pilot createPilot(ContentLoader contentLoader) {
		return createPilot(extractContentType(contentLoader));
	}
	public boolean isContentTypeSupported(Pilot pilot, ContentLoader contentLoader, String contentType) {
		String pilotName = pilot.getClass().getName();
		// A null type is derived from the loader, which may start its request and may store a
		// guessed type on it.
		if(contentType == null) {
			contentType = extractContentType(contentLoader);
		}
		// the last entry is not checked
		for(int c = 0, cs = pilotInfos.size() - 1; c < cs; ++c) {
			PilotInfo info = (PilotInfo)pilotInfos.elementAt(c);
			if(!info.enabled) {
				continue;
			}
			if(pilotName.equals(info.className)) {
				for(int n = 0, ns = info.supportedContentTypes.length; n != ns;
						++n) {
					if(matchesContentType(info.supportedContentTypes[n],
							contentType)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	private Pilot instantiatePilot(PilotInfo info) {
		Pilot pilot = null;
		try {
			// The class loader is built once from the code base URLs and cached on the info;
			// without URLs the class is resolved through Class.forName.
			if(info.cl == null
					&& info.codeBaseURLs != null
					&& info.codeBaseURLs.length > 0) {
				info.cl = createURLClassLoader(info.codeBaseURLs);
			}
			Class clazz = info.cl != null
					? info.cl.loadClass(info.className)
					: Class.forName(info.className);
			pilot = (Pilot)Defs.newClassInstance(clazz);
		} catch(Throwable ex) {
			if(Debug.ex) {
				Debug.ex(ex);
			}
		}
		if(pilot != null) {
			info.loaded = true;
		} else {
			if(Debug.trace) {
				Debug.trace("Could not load " + info.className);
			}
			// createPilot relies on this removal when it steps its index back after a failure.
			removePilotInfo(info);
		}
		return pilot;
	}
	public ClassLoader createURLClassLoader(URL[] urlPath) {
		return SecurityKit.newURLClassLoader(urlPath);
	}
	protected void loadDefaultResources() {
		// a system property may point to a replacement storm file
		String p = Defs.sysProperty("ice.storm.storm");
		boolean fLoaded = false;
		// The property is read as a URL; if opening or parsing it fails, the resource named storm,
		// resolved relative to the runtime class's package, is tried instead.
		if(p != null) {
			try {
				InputStream in = new URL(p).openStream();
				try {
					loadStormProperties(in);
					fLoaded = true;
				} finally {
					in.close();
				}
			} catch(IOException ex) {
				if(Debug.ex) {
					Debug.ex(ex);
				}
				if(Debug.trace) {
					Debug.trace("ERROR: failed to load properties from "
							+ p + ", trying built-in.");
				}
			}
		}
		if(!fLoaded) {
			InputStream in = getClass().getResourceAsStream("storm");
			if(in != null) {
				try {
					try {
						loadStormProperties(in);
						fLoaded = true;
					} finally {
						in.close();
					}
				} catch(IOException ex) {
					if(Debug.ex) {
						Debug.ex(ex);
					}
				}
			}
		}
		if(!fLoaded) {
			if(Debug.trace) {
				Debug.trace("ERROR: Could not load default storm properties file");
			}
		}
	}
	private void loadStormProperties(InputStream in) throws IOException {
		StormPropertiesLoader loader = new StormPropertiesLoader();
		loader.loadProperties(in, extensionTypes);
		Object fallbackPilot = null;
		// The current last pilot info is lifted off and re-appended after the loaded ones so it
		// stays last; e.g. [A, F] with loaded [B, C] becomes [A, B, C, F].
		int c, s = pilotInfos.size();
		if(s > 0) {
			fallbackPilot = pilotInfos.elementAt(s - 1);
			pilotInfos.removeElementAt(s - 1);
		}
		for(c = 0; c < loader.infos.size(); ++c) {
			pilotInfos.addElement(loader.infos.elementAt(c));
		}
		if(fallbackPilot != null) {
			pilotInfos.addElement(fallbackPilot);
		}
		for(c = 0; c < loader.scripters.size(); ++c) {
			// Scripters go through addScripterInfo, so entries without aliases are dropped and the
			// rest are indexed by alias.
			addScripterInfo((ScripterInfo)loader.scripters.elementAt(c));
		}
	}
	protected String extractContentType(ContentLoader contentLoader) {
		// Types with parameters are lower-cased and cut to the bare type with no guessing; a type
		// containing unknown, such as content/unknown, is replaced by a guess from the location,
		// which is also written back to the loader.
		String guessedType = null, contentType = contentLoader.getContentType();
		if(contentType == null) {
			guessedType = contentTypeForLocation(contentLoader.getLocation());
		} else {
			contentType = contentType.toLowerCase();
			int pos = contentType.indexOf(';');
			if(pos >= 0) {
				contentType = contentType.substring(0, pos).trim();
			} else if(contentType.indexOf("unknown") >= 0) {
				guessedType = contentTypeForLocation(contentLoader.getLocation());
			} else if(contentType.equalsIgnoreCase("text/html")) {
			} else if(contentType.equalsIgnoreCase("text/plain")) {
			}
		}
		if(guessedType != null) {
			contentType = guessedType;
			contentLoader.setContentType(guessedType);
		}
		return contentType;
	}
	private String contentTypeForLocation(String location) {
		String extension, contentType = "content/unknown";
		extension = null;
		if(location != null) {
			int pos = location.lastIndexOf('/');
			if(pos >= 0) {
				int pos2 = location.indexOf('#', pos + 1);
				int pos3 = location.indexOf('?', pos + 1);
				// the extension ends at the first '#' or '?', if any
				int end = pos2 >= 0 && (pos3 < 0 || pos2 <= pos3)
						? pos2
						: pos3 >= 0 ? pos3 : location.length();
				int dot = location.lastIndexOf('.', end - 1);
				if(dot > pos && dot != end - 1) {
					extension = location.substring(dot, end);
				}
			}
		}
		// An extension with no mapping leaves the result at content/unknown.
		if(extension != null) {
			extension = (String)extensionTypes.get(extension);
			if(extension != null) {
				contentType = extension;
			}
		}
		return contentType;
	}
	private boolean matchesContentType(
			String wildcard,
			String contentType) {
		if(wildcard.indexOf('*') < 0) {
			return wildcard.equals(contentType);
		}
		int pos = wildcard.indexOf('/');
		if(pos < 0) {
			return wildcard.length() == 1;
		}
		String p = wildcard.substring(0, pos), s = wildcard.substring(pos + 1);
		return (p.equals("*") || contentType.startsWith(p))
				&& (s.equals("*") || contentType.endsWith(s));
	}
}

/*
 * Assigns integer ids to namespace URIs, element names and attribute names, and maps the ids back
 * to names and namespaces. Predefined HTML tags take ids below 96. The nested HTMLTagMatcher
 * matches them without regard to case against the tagsPre names. Predefined HTML attributes take
 * ids 1 to 123, resolved by knownAttrId and named back by attrNameById. Any other tag or attribute
 * takes the next id from a shared counter the first time it is seen in a namespace; that id
 * indexes parallel name and namespace arrays that double as they fill. Namespaces are also created
 * on demand, with six built in at fixed ids.
 */
package ice.pilots.html4;

import ice.dombase.NamesBase;
import ice.storm.StormBase;
import ice.util.alg.CharKit;

import java.util.Hashtable;

public class Names extends NamesBase {

  /**
   * Maps every known URI to its Namespace, including the alias URIs of the HTML and XSL
   * namespaces, so several keys can share one Namespace.
   */
  private Hashtable namespacesByUri;
  /**
   * Indexed by namespace id; only the first namespaceCount slots are filled, and the array doubles
   * when full.
   */
  private Namespace namespaces[];
  private int namespaceCount = 0;
  /**
   * Parallel arrays for custom tags, indexed by tag id minus FIRST_CUSTOM_TAG: the owning
   * namespace id and the name as first given. Both start at 16 entries and grow together.
   */
  private int tagNamespaceIds[] = new int[16];
  private String tagNames[] = new String[16];
  /**
   * Parallel arrays for custom attributes, indexed by attribute id minus FIRST_CUSTOM_ATTR, kept
   * the same way as the tag arrays.
   */
  private int attrNamespaceIds[] = new int[16];
  private String attrNames[] = new String[16];

  /**
   * The constructor creates the namespaces in this order, so each namespace's slot in namespaces
   * equals its constant.
   */
  public static final int NS_GLOBAL = 0;
  public static final int NS_XML = 1;
  public static final int NS_XMLNS = 2;
  public static final int NS_HTML = 3;
  public static final int NS_XSL = 4;
  public static final int NS_MSIE_PLANET = 5;

  // Ids below these values are the predefined HTML tags and attributes.
  private static final int FIRST_CUSTOM_TAG = 96;
  private static final int FIRST_CUSTOM_ATTR = 124;

  /**
   * Next id for a newly seen custom tag or attribute. The constructor moves both counters to the
   * FIRST_CUSTOM values. They are shared across all namespaces, so the same name in two namespaces
   * gets two different ids.
   */
  private int nextTagId = 0;
  private int nextAttrId = 0;

  // Case-insensitive lookup of the predefined HTML tag names, grouped by name length.
  private static final class HTMLTagMatcher {
    /**
     * Slot numbers of registered names, bucketed by name length 0 to 10, with room for 19 names of
     * any one length.
     */
    private static int tagIdsByLength[][] = new int[11][19];
    /**
     * Number of filled entries in each length bucket.
     */
    private static int tagCounts[] = new int[11];
    /**
     * Upper-cased name characters per slot; slot 0 is never used because tagCount starts at 1.
     */
    private static char tagChars[][] = new char[100][10];
    /**
     * Tag id per slot; alias slots share the id of the tag they stand for.
     */
    private static int tagIds[] = new int[100];
    private static int tagCount = 1;

    static {
        // These ids are registered first, so they sit at the front of their length buckets and are
        // compared first when matching. When the loop below reaches them again, registerTag skips
        // them as duplicates.
        int preReservedTag[] =
        {
            1,
            81,
            14,
            26,
            79,
            31,
            73,
            46
        };

        for (int preReservedCtr = 0; preReservedCtr < preReservedTag.length;
             preReservedCtr++) {
            registerTag(tagsPre[preReservedTag[preReservedCtr]].toCharArray(),
                        preReservedTag[preReservedCtr]);
        }
        // Registers the predefined names with ids 1 to 95 except 92. No slot carries id 92 or 0,
        // so an HTML lookup never returns either.
        for (int ctr = 1; ctr < 96; ctr++) {
            if (ctr != 92) {
                registerTag(tagsPre[ctr].toCharArray(), ctr);
            }
        }
        // Aliases mapped onto existing tag ids
        registerTag("EMBED".toCharArray(), 45);
        registerTag("COMMENT".toCharArray(), 58);
        registerTag("NOEMBED".toCharArray(), 58);
        registerTag("XMP".toCharArray(), 58);
    }

    /**
     * Folds ASCII a-z to upper case in place, then adds the name to the bucket for its length. If
     * a name with the same spelling is already registered, it returns instead, so the first id
     * registered for a spelling wins. Example: registering "xmp" stores "XMP" in the length-3
     * bucket with id 58. Names must be at most 10 characters to fit the tables.
     */
    private final static void registerTag(char[] chars, int idx) {
        int charsNdx;
        for (charsNdx = 0; charsNdx < chars.length; charsNdx++) {
            // Only 'a' (97) to 'z' (122) are folded, by subtracting 32; all other characters are
            // stored as given.
            if ((chars[charsNdx] > 96) && (chars[charsNdx] < 123)) {
                chars[charsNdx] -= 32;
            }
        }


        // The duplicate check uses the same matcher that lookups use, so it ignores ASCII case.
        if (matchAttrIdForTag(chars, 0, chars.length) != -1) {
            return;
        }

        // The name length is the bucket index: the new slot is appended at tagCounts[length], and
        // tagCount then moves to the next free slot.
        charsNdx = chars.length;
        tagChars[tagCount] = chars;
        tagIdsByLength[charsNdx][tagCounts[charsNdx]] = tagCount;
        tagIds[tagCount] = idx;
        tagCounts[charsNdx]++;

        tagCount++;
    }

    /**
     * Returns the tag id for len characters of buf starting at ofs, or -1 when len is outside 1 to
     * 10 or no registered name matches. Only the bucket for len is scanned. Example: for "Td",
     * length 2, each input character is folded ('d' 100 becomes 'D' 68) before it is compared with
     * the stored upper-case names.
     */
    public final static int matchAttrIdForTag(char[] buf, int ofs, int len) {
        if ((len < 1) || (len > 10)) {
            return -1;
        }
        char ucChars[] = buf;
        for (int ctr = 0; ctr < tagCounts[len]; ctr++) {
            int matchId = tagIdsByLength[len][ctr];
            boolean ok = true;
            char[] tagChar = tagChars[matchId];
            for (int ctr2 = 0; ctr2 < len; ctr2++) {
                int matchCh = ucChars[ofs + ctr2];
                // Input is folded the same way registerTag folded the stored names, so case is
                // ignored only for ASCII letters.
                if ((matchCh > 96) && (matchCh < 123)) {
                    matchCh -= 32;
                }
                if (matchCh != tagChar[ctr2]) {
                    ok = false;
                    break;
                }
            }
            // The first full match in bucket order wins, which is why the pre-reserved tags,
            // registered first, are found soonest.
            if (ok) {
                return tagIds[matchId];
            }
        }
        return -1;
    }
  }

  /**
   * One namespace: its canonical URI, its id, and the ids already given to custom tag and
   * attribute names in it, keyed by name.
   */
  private static class Namespace {
    String name;
    int id;
    /**
     * Maps a tag name to its Integer id within this namespace; HTML tags never reach it, because
     * getTagId sends them to HTMLTagMatcher.
     */
    Hashtable tagsHash;

    /**
     * Maps attribute names to Integer ids; in the HTML namespace the keys are lower-case names
     * that knownAttrId did not recognise.
     */
    Hashtable attrsHash;

    Namespace(String name, int id) {
      tagsHash = new Hashtable();

      attrsHash = new Hashtable();

      this.name = name;
      this.id = id;
    }
  }

  /**
   * Creates the six built-in namespaces in constant order, so namespaceCount ends at 6 and the
   * first namespace made by getNamespace gets id 6.
   */
  public Names() {
    namespacesByUri = new Hashtable();

    namespaces = new Namespace[16];

    // The empty URI is the global namespace, id 0.
    Namespace ns0 = new Namespace("", NS_GLOBAL);
    namespacesByUri.put(ns0.name, ns0);
    namespaces[namespaceCount++] = ns0;

    Namespace ns1 =
        new Namespace("http://www.w3.org/XML/1998/namespace", NS_XML);
    namespacesByUri.put(ns1.name, ns1);
    namespaces[namespaceCount++] = ns1;

    Namespace ns2 =
        new Namespace("http://www.w3.org/2000/xmlns/", NS_XMLNS);
    namespacesByUri.put(ns2.name, ns2);
    namespaces[namespaceCount++] = ns2;

    Namespace ns3 = new Namespace("http://www.w3.org/TR/REC-html40",
                                  NS_HTML);
    namespacesByUri.put(ns3.name, ns3);
    // Alias URIs are extra keys for the same Namespace, so getNamespace returns 3 for each of
    // them, while getNamespace(3) gives back only the first URI.
    namespacesByUri.put("http://www.w3.org/TR/xhtml1", ns3);
    namespacesByUri.put("http://www.w3.org/1999/xhtml", ns3);
    namespacesByUri.put("http://www.w3.org/Profiles/XHTML-transitional",
                        ns3);
    namespacesByUri.put("http://www/w3/org/TR/xhtml1", ns3);
    namespaces[namespaceCount++] = ns3;
    // Custom tag and attribute ids start right after the predefined ranges, so 96 and 124 are the
    // first ids handed out.
    nextTagId = FIRST_CUSTOM_TAG;
    nextAttrId = FIRST_CUSTOM_ATTR;

    Namespace ns4 =
        new Namespace("http://www.w3.org/1999/XSL/Transform", NS_XSL);
    namespacesByUri.put(ns4.name, ns4);
    namespacesByUri.put("http://www.w3.org/TR/WD-xsl", ns4);
    namespaces[namespaceCount++] = ns4;

    Namespace ns5 = new Namespace("nowhere:nothing", NS_MSIE_PLANET);
    namespacesByUri.put(ns5.name, ns5);
    namespaces[namespaceCount++] = ns5;
  }

  /**
   * Counts the predefined tag ids plus every custom tag id handed out so far, so every tag id from
   * getTagId other than -1 is below this value.
   */
  public int getNumTags() {
    return nextTagId;
  }

  /**
   * Returns the id of uri, creating a namespace with the next dense id when the URI is unknown.
   * Lookups are exact string matches, so URIs that differ in case or by a trailing slash become
   * separate namespaces. Example: the first unknown URI after construction gets id 6 and is stored
   * at namespaces[6].
   */
  public int getNamespace(String uri) {
    Namespace ns = (Namespace) namespacesByUri.get(uri);
    if (ns == null) {
      ns = new Namespace(uri, namespaceCount);
      namespacesByUri.put(uri, ns);

      // When full, the array doubles (16, 32, 64 and so on), and existing namespaces keep their
      // slots.
      if (namespaceCount == namespaces.length) {
        Namespace newNamespaces[] = new Namespace[namespaces.length * 2];
        System.arraycopy(namespaces, 0, newNamespaces, 0, namespaces.length);
        namespaces = newNamespaces;
      }
      namespaces[namespaceCount++] = ns;
    }
    return ns.id;
  }

  /**
   * Copies len characters from ofs into a String and resolves that String as above.
   */
  public int getNamespace(char[] buf, int ofs, int len) {
    return getNamespace(new String(buf, ofs, len));
  }

  /**
   * Returns the canonical URI for an id; for the HTML namespace that is the URI passed to its
   * constructor, never an alias.
   */
  public String getNamespace(int nsId) {
    return namespaces[nsId].name;
  }

  /**
   * HTML tag names are looked up among the predefined tags without regard to case and are never
   * allocated, so an unknown HTML name returns -1. Names in other namespaces are case-sensitive.
   * They get a new id on first sight, and the namespace's tagsHash returns that id on every later
   * call.
   */
  public int getTagId(int namespaceId, String name) {
    if (namespaceId == NS_HTML) {
      char[] chars = name.toCharArray();
      return HTMLTagMatcher.matchAttrIdForTag(chars, 0, chars.length);
    }

    Namespace ns = namespaces[namespaceId];
    Integer id = (Integer) ns.tagsHash.get(name);
    if (id == null) {
      id = new Integer(nextTagId);
      ns.tagsHash.put(name, id);

      // The slot index reaching the array length means both parallel arrays are full, so both
      // double together. Example: the seventeenth custom tag, id 112, has index 16 and grows the
      // arrays from 16 to 32.
      if (nextTagId - FIRST_CUSTOM_TAG == tagNamespaceIds.length) {
        int newTagNamespaceIds[] = new int[tagNamespaceIds.length * 2];

        String newTagNames[] = new String[tagNames.length * 2];
        System.arraycopy(
            tagNamespaceIds, 0, newTagNamespaceIds, 0,
            tagNamespaceIds.length);
        System.arraycopy(tagNames, 0, newTagNames, 0,
                         tagNames.length);
        tagNamespaceIds = newTagNamespaceIds;

        tagNames = newTagNames;
      }
      // Recording the owner and the name lets getTagName and getTagNamespaceId answer for this id.
      tagNamespaceIds[nextTagId - FIRST_CUSTOM_TAG] = ns.id;

      tagNames[nextTagId - FIRST_CUSTOM_TAG] = name;

      nextTagId++;
    }
    return id.intValue();
  }

  /**
   * Works like the String form, but HTML names are matched straight from the buffer without
   * building a String.
   */
  public int getTagId(int namespaceId, char[] buf, int ofs, int len) {
    if (namespaceId == NS_HTML) {
      return HTMLTagMatcher.matchAttrIdForTag(buf, ofs, len);
    }
    return getTagId(namespaceId, new String(buf, ofs, len));
  }

  /**
   * Ids below 96 are named from tagsPre, so an alias such as EMBED reports the name stored for its
   * target id 45. Higher ids return the name exactly as it was first given to getTagId.
   */
  public String getTagName(int tagId) {
    if (tagId < FIRST_CUSTOM_TAG) {
      return tagsPre[tagId];
    } else {
      return tagNames[tagId - FIRST_CUSTOM_TAG];
    }
  }

  /**
   * Every predefined id, aliases included, belongs to the HTML namespace.
   */
  public int getTagNamespaceId(int tagId) {
    if (tagId < FIRST_CUSTOM_TAG) {
      return NS_HTML;
    } else {
      return tagNamespaceIds[tagId - FIRST_CUSTOM_TAG];
    }
  }

  /**
   * Resolves through getNamespace(int), so every predefined id gives the canonical HTML URI.
   */
  public String getTagNamespaceURI(int tagId) {
    if (tagId < FIRST_CUSTOM_TAG) {
      return getNamespace(NS_HTML);
    } else {
      return getNamespace(tagNamespaceIds[tagId - FIRST_CUSTOM_TAG]);
    }
  }

  /**
   * In the HTML namespace the name is lower-cased and checked against the predefined attributes
   * first. Unknown HTML names, and all names in other namespaces, fall through to the namespace's
   * attrsHash and get a custom id on first sight. So "HREF" and "href" both give 46, and an
   * unknown "Foo" and "foo" share one custom id, while other namespaces keep case.
   */
  public int getAttrId(int namespaceId, String name) {
    Namespace ns = namespaces[namespaceId];

    if (namespaceId == NS_HTML) {

      name = CharKit.toLowerCase(name);
      int match = knownAttrId(name);

      // knownAttrId returns 0 for no match, and no predefined attribute has that id.
      if (match != 0) {
        return match;
      }
    }

    // For HTML the lookup key is the lower-cased name, and that lower-cased form is what
    // getAttrName later returns.
    Integer id = (Integer) ns.attrsHash.get(name);
    if (id == null) {
      id = new Integer(nextAttrId);
      ns.attrsHash.put(name, id);

      // Growth works as for tags: the seventeenth custom attribute, id 140, finds index 16 equal
      // to the length and doubles both arrays to 32.
      if (nextAttrId - FIRST_CUSTOM_ATTR == attrNamespaceIds.length) {
        int newAttrNamespaceIds[] = new int[attrNamespaceIds.length * 2];

        String newAttrNames[] = new String[attrNames.length * 2];
        System.arraycopy(
            attrNamespaceIds, 0, newAttrNamespaceIds, 0,
            attrNamespaceIds.length);
        System.arraycopy(attrNames, 0, newAttrNames, 0,
                         attrNames.length);
        attrNamespaceIds = newAttrNamespaceIds;

        attrNames = newAttrNames;
      }
      attrNamespaceIds[nextAttrId - FIRST_CUSTOM_ATTR] = ns.id;

      attrNames[nextAttrId - FIRST_CUSTOM_ATTR] = name;

      nextAttrId++;
    }
    return id.intValue();
  }

  /**
   * Builds a String from the buffer and uses the String form, including the HTML lower-casing.
   */
  public int getAttrId(int namespaceId, char[] buf, int ofs, int len) {
    return getAttrId(namespaceId, new String(buf, ofs, len));
  }

  /**
   * Reverse of knownAttrId for the predefined ids 1 to 123, returning null for any other id. The
   * two must stay in step, so that an id given out for a name maps back to the same string.
   */
  private String attrNameById(int attrId) {
    switch (attrId) {
      case 1:
        return "abbr";

      case 2:
        return "accept-charset";

      case 3:
        return "accept";

      case 4:
        return "accesskey";

      case 5:
        return "action";

      case 6:
        return "align";

      case 7:
        return "alink";

      case 8:
        return "alt";

      case 9:
        return "archive";

      case 10:
        return "axis";

      case 11:
        return "background";

      case 12:
        return "bgcolor";

      case 13:
        return "border";

      case 14:
        return "cellpadding";

      case 15:
        return "cellspacing";

      case 16:
        return "char";

      case 17:
        return "charoff";

      case 18:
        return "charset";

      case 19:
        return "checked";

      case 20:
        return "cite";

      case 21:
        return "class";

      case 22:
        return "classid";

      case 23:
        return "clear";

      case 24:
        return "code";

      case 25:
        return "codebase";

      case 26:
        return "codetype";

      case 27:
        return "color";

      case 28:
        return "cols";

      case 29:
        return "colspan";

      case 30:
        return "compact";

      case 31:
        return "content";

      case 32:
        return "coords";

      case 33:
        return "data";

      case 34:
        return "datetime";

      case 35:
        return "declare";

      case 36:
        return "defer";

      case 37:
        return "dir";

      case 38:
        return "disabled";

      case 39:
        return "enctype";

      case 40:
        return "face";

      case 41:
        return "for";

      case 42:
        return "frame";

      case 43:
        return "frameborder";

      case 44:
        return "headers";

      case 45:
        return "height";

      case 46:
        return "href";

      case 47:
        return "hreflang";

      case 48:
        return "hspace";

      case 49:
        return "http-equiv";

      case 50:
        return "id";

      case 51:
        return "ismap";

      case 52:
        return "label";

      case 53:
        return "lang";

      case 54:
        return "language";

      case 55:
        return "link";

      case 56:
        return "longdesc";

      case 57:
        return "marginheight";

      case 58:
        return "marginwidth";

      case 59:
        return "maxlength";

      case 60:
        return "media";

      case 61:
        return "method";

      case 62:
        return "multiple";

      case 63:
        return "name";

      case 64:
        return "nohref";

      case 65:
        return "noresize";

      case 66:
        return "noshade";

      case 67:
        return "nowrap";

      case 68:
        return "object";

      case 69:
        return "onblur";

      case 70:
        return "onchange";

      case 71:
        return "onclick";

      case 72:
        return "ondblclick";

      case 73:
        return "onfocus";

      case 74:
        return "onkeydown";

      case 75:
        return "onkeypress";

      case 76:
        return "onkeyup";

      case 77:
        return "onload";

      case 78:
        return "onmousedown";

      case 79:
        return "onmousemove";

      case 80:
        return "onmouseout";

      case 81:
        return "onmouseover";

      case 82:
        return "onmouseup";

      case 83:
        return "onreset";

      case 84:
        return "onselect";

      case 85:
        return "onsubmit";

      case 86:
        return "onunload";

      case 87:
        return "profile";

      case 88:
        return "prompt";

      case 89:
        return "readonly";

      case 90:
        return "rel";

      case 91:
        return "rev";

      case 92:
        return "rows";

      case 93:
        return "rowspan";

      case 94:
        return "rules";

      case 95:
        return "scheme";

      case 96:
        return "scope";

      case 97:
        return "scrolling";

      case 98:
        return "selected";

      case 99:
        return "shape";

      case 100:
        return "size";

      case 101:
        return "span";

      case 102:
        return "src";

      case 103:
        return "standby";

      case 104:
        return "start";

      case 105:
        return "style";

      case 106:
        return "summary";

      case 107:
        return "tabindex";

      case 108:
        return "target";

      case 109:
        return "text";

      case 110:
        return "title";

      case 111:
        return "type";

      case 112:
        return "usemap";

      case 113:
        return "valign";

      case 114:
        return "value";

      case 115:
        return "valuetype";

      case 116:
        return "version";

      case 117:
        return "vlink";

      case 118:
        return "vspace";

      case 119:
        return "width";

      case 120:
        return "event";

      case 121:
        return "onhelp";

      case 122:
        return "oncontextmenu";

      case 123:
        return "onresize";
    }
    return null;
  }

  /**
   * The switch answers for predefined ids. An id it does not know is treated as custom and read at
   * attrId minus FIRST_CUSTOM_ATTR, so 124 gives attrNames[0].
   */
  public String getAttrName(int attrId) {
    String result = attrNameById(attrId);
    return result == null ? attrNames[attrId -
                                          FIRST_CUSTOM_ATTR] : result;
  }

  /**
   * Predefined attribute ids report the canonical HTML URI; custom ids report the namespace they
   * were first registered in.
   */
  public String getAttrNamespaceURI(int attrId) {
    if (attrId < FIRST_CUSTOM_ATTR) {
      return namespaces[NS_HTML].name;
    } else {
      return getNamespace(attrNamespaceIds[attrId -
                                           FIRST_CUSTOM_ATTR]);
    }
  }

  /**
   * Uses the same split at FIRST_CUSTOM_ATTR as getAttrNamespaceURI, returning the namespace id
   * instead of the URI.
   */
  public int getAttrNamespaceId(int attrId) {
    if (attrId < FIRST_CUSTOM_ATTR) {
      return NS_HTML;
    } else {
      return attrNamespaceIds[attrId - FIRST_CUSTOM_ATTR];
    }
  }

  /**
   * Returns the names field of the StormData found for storm instead of creating a new instance.
   */
  public static Names getInstance(StormBase storm) {
    return StormData.get(storm).names;
  }

  // Maps a lower-case HTML attribute name to its predefined id, or 0 if unknown.
  // Candidates are picked by length and a few characters, then checked against the full name.
  private static int knownAttrId(String attrName) {
    // Every path ends in a full comparison through confirmed or in checks of every character, so a
    // name that only shares the tested characters with a known one returns 0. The name must
    // already be lower case. Example: "href" has length 4 and 'e' at index 2, so confirmed
    // compares it with "href" and returns 46; "hoek" takes the same branch and returns 0.
    switch (attrName.length()) {
      case 2:
        // Length 2 has the single candidate id, and both characters are tested directly.
        if (attrName.charAt(0) == 'i' && attrName.charAt(1) == 'd') {
          return 50;
        }
        break;

      case 3:
        switch (attrName.charAt(0)) {
          case 'a':
            if (attrName.charAt(2) == 't' && attrName.charAt(1) == 'l') {
              return 8;
            }
            break;

          case 'd':
            if (attrName.charAt(2) == 'r' && attrName.charAt(1) == 'i') {
              return 37;
            }
            break;

          case 'f':
            if (attrName.charAt(2) == 'r' && attrName.charAt(1) == 'o') {
              return 41;
            }
            break;

          case 'r':
            // rel and rev share their first two characters, so the third chooses between them.
            switch (attrName.charAt(2)) {
              case 'l':
                if (attrName.charAt(1) == 'e') {
                  return 90;
                }
                break;

              case 'v':
                if (attrName.charAt(1) == 'e') {
                  return 91;
                }
                break;
            }
            break;

          case 's':
            if (attrName.charAt(2) == 'c' && attrName.charAt(1) == 'r') {
              return 102;
            }
            break;
        }
        break;

      case 4:
        // The third character separates most four-letter candidates. Where it is shared, as 'a' in
        // char and span or 'n' in lang and link, the remaining characters decide.
        switch (attrName.charAt(2)) {
          case 'a':
            switch (attrName.charAt(0)) {
              case 'c':
                if (attrName.charAt(3) == 'r' && attrName.charAt(1) == 'h') {
                  return 16;
                }
                break;

              case 's':
                if (attrName.charAt(3) == 'n' && attrName.charAt(1) == 'p') {
                  return 101;
                }
                break;
            }
            break;

          case 'b':
            return confirmed(attrName, "abbr", 1);

          case 'c':
            return confirmed(attrName, "face", 40);

          case 'd':
            return confirmed(attrName, "code", 24);

          case 'e':
            return confirmed(attrName, "href", 46);

          case 'i':
            return confirmed(attrName, "axis", 10);

          case 'l':
            return confirmed(attrName, "cols", 28);

          case 'm':
            return confirmed(attrName, "name", 63);

          case 'n':
            switch (attrName.charAt(1)) {
              case 'a':
                if (attrName.charAt(0) == 'l' && attrName.charAt(3) == 'g') {
                  return 53;
                }
                break;

              case 'i':
                if (attrName.charAt(0) == 'l' && attrName.charAt(3) == 'k') {
                  return 55;
                }
                break;
            }
            break;

          case 'p':
            return confirmed(attrName, "type", 111);

          case 't':
            switch (attrName.charAt(0)) {
              case 'c':
                if (attrName.charAt(3) == 'e' && attrName.charAt(1) == 'i') {
                  return 20;
                }
                break;

              case 'd':
                if (attrName.charAt(3) == 'a' && attrName.charAt(1) == 'a') {
                  return 33;
                }
                break;
            }
            break;

          case 'w':
            return confirmed(attrName, "rows", 92);

          case 'x':
            return confirmed(attrName, "text", 109);

          case 'z':
            return confirmed(attrName, "size", 100);
        }
        break;

      case 5:
        switch (attrName.charAt(0)) {
          case 'a':
            switch (attrName.charAt(4)) {
              case 'k':
                return confirmed(attrName, "alink", 7);

              case 'n':
                return confirmed(attrName, "align", 6);
            }
            break;

          case 'c':
            switch (attrName.charAt(2)) {
              case 'a':
                return confirmed(attrName, "class", 21);

              case 'e':
                return confirmed(attrName, "clear", 23);

              case 'l':
                return confirmed(attrName, "color", 27);
            }
            break;

          case 'd':
            return confirmed(attrName, "defer", 36);

          case 'e':
            return confirmed(attrName, "event", 120);

          case 'f':
            return confirmed(attrName, "frame", 42);

          case 'i':
            return confirmed(attrName, "ismap", 51);

          case 'l':
            return confirmed(attrName, "label", 52);

          case 'm':
            return confirmed(attrName, "media", 60);

          case 'r':
            return confirmed(attrName, "rules", 94);

          case 's':

            switch (attrName.charAt(1)) {
              case 'c':
                return confirmed(attrName, "scope", 96);

              case 'h':
                return confirmed(attrName, "shape", 99);

              case 't':
                // style and start share "st", so the last character chooses between them, and the
                // two middle characters are tested directly.
                switch (attrName.charAt(4)) {
                  case 'e':
                    if (attrName.charAt(2) == 'y' &&
                        attrName.charAt(3) == 'l') {
                      return 105;
                    }
                    break;

                  case 't':
                    if (attrName.charAt(2) == 'a' &&
                        attrName.charAt(3) == 'r') {
                      return 104;
                    }
                    break;
                }
                break;
            }
            break;

          case 't':
            return confirmed(attrName, "title", 110);

          case 'v':
            switch (attrName.charAt(4)) {
              case 'e':
                return confirmed(attrName, "value", 114);

              case 'k':
                return confirmed(attrName, "vlink", 117);
            }
            break;

          case 'w':
            return confirmed(attrName, "width", 119);
        }
        break;

      case 6:
        switch (attrName.charAt(0)) {
          case 'a':
            switch (attrName.charAt(5)) {
              case 'n':
                return confirmed(attrName, "action", 5);

              case 't':
                return confirmed(attrName, "accept", 3);
            }
            break;

          case 'b':
            return confirmed(attrName, "border", 13);

          case 'c':
            return confirmed(attrName, "coords", 32);

          case 'h':
            switch (attrName.charAt(5)) {
              case 'e':
                return confirmed(attrName, "hspace", 48);

              case 't':
                return confirmed(attrName, "height", 45);
            }
            break;

          case 'm':
            return confirmed(attrName, "method", 61);

          case 'n':
            switch (attrName.charAt(5)) {
              case 'f':
                return confirmed(attrName, "nohref", 64);

              case 'p':
                return confirmed(attrName, "nowrap", 67);
            }
            break;

          case 'o':
            switch (attrName.charAt(5)) {
              case 'd':
                return confirmed(attrName, "onload", 77);

              case 'p':
                return confirmed(attrName, "onhelp", 121);

              case 'r':
                return confirmed(attrName, "onblur", 69);

              case 't':
                return confirmed(attrName, "object", 68);
            }
            break;

          case 'p':
            return confirmed(attrName, "prompt", 88);

          case 's':
            return confirmed(attrName, "scheme", 95);

          case 't':
            return confirmed(attrName, "target", 108);

          case 'u':
            return confirmed(attrName, "usemap", 112);

          case 'v':
            switch (attrName.charAt(5)) {
              case 'e':
                return confirmed(attrName, "vspace", 118);

              case 'n':
                return confirmed(attrName, "valign", 113);
            }
            break;
        }
        break;

      case 7:
        // Seven-letter names branch on the sixth character, and the first or third character
        // splits any candidates that share it.
        switch (attrName.charAt(5)) {
          case 'a':
            switch (attrName.charAt(0)) {
              case 'c':
                return confirmed(attrName, "colspan", 29);

              case 'r':
                return confirmed(attrName, "rowspan", 93);
            }
            break;

          case 'b':
            return confirmed(attrName, "standby", 103);

          case 'c':
            switch (attrName.charAt(0)) {
              case 'c':
                return confirmed(attrName, "compact", 30);

              case 'o':
                return confirmed(attrName, "onclick", 71);
            }
            break;

          case 'd':
            return confirmed(attrName, "noshade", 66);

          case 'e':
            switch (attrName.charAt(2)) {
              case 'a':
                return confirmed(attrName, "charset", 18);

              case 'e':
                return confirmed(attrName, "checked", 19);

              case 'r':
                return confirmed(attrName, "onreset", 83);
            }
            break;

          case 'f':
            return confirmed(attrName, "charoff", 17);

          case 'i':
            return confirmed(attrName, "classid", 22);

          case 'l':
            return confirmed(attrName, "profile", 87);

          case 'n':
            return confirmed(attrName, "content", 31);

          case 'o':
            switch (attrName.charAt(0)) {
              case 'b':
                return confirmed(attrName, "bgcolor", 12);

              case 'v':
                return confirmed(attrName, "version", 116);
            }
            break;

          case 'p':
            return confirmed(attrName, "enctype", 39);

          case 'r':
            switch (attrName.charAt(0)) {
              case 'd':
                return confirmed(attrName, "declare", 35);

              case 'h':
                return confirmed(attrName, "headers", 44);

              case 's':
                return confirmed(attrName, "summary", 106);
            }
            break;

          case 'u':
            switch (attrName.charAt(2)) {
              case 'f':
                return confirmed(attrName, "onfocus", 73);

              case 'k':
                return confirmed(attrName, "onkeyup", 76);
            }
            break;

          case 'v':
            return confirmed(attrName, "archive", 9);
        }
        break;

      case 8:
        // Eight-letter names branch on the third character; a second or fifth character splits the
        // shared cases, such as codebase and codetype.
        switch (attrName.charAt(2)) {
          case 'a':
            return confirmed(attrName, "readonly", 89);

          case 'b':
            return confirmed(attrName, "tabindex", 107);

          case 'c':
            return confirmed(attrName, "onchange", 70);

          case 'd':
            switch (attrName.charAt(4)) {
              case 'b':
                return confirmed(attrName, "codebase", 25);

              case 't':
                return confirmed(attrName, "codetype", 26);
            }
            break;

          case 'e':
            return confirmed(attrName, "hreflang", 47);

          case 'l':
            switch (attrName.charAt(0)) {
              case 'm':
                return confirmed(attrName, "multiple", 62);

              case 's':
                return confirmed(attrName, "selected", 98);
            }
            break;

          case 'n':
            switch (attrName.charAt(1)) {
              case 'a':
                return confirmed(attrName, "language", 54);

              case 'o':
                return confirmed(attrName, "longdesc", 56);
            }
            break;

          case 'r':
            switch (attrName.charAt(1)) {
              case 'o':
                return confirmed(attrName, "noresize", 65);

              case 'n':
                return confirmed(attrName, "onresize", 123);
            }
            break;

          case 's':
            switch (attrName.charAt(3)) {
              case 'a':
                return confirmed(attrName, "disabled", 38);

              case 'e':
                return confirmed(attrName, "onselect", 84);

              case 'u':
                return confirmed(attrName, "onsubmit", 85);
            }
            break;

          case 't':
            return confirmed(attrName, "datetime", 34);

          case 'u':
            return confirmed(attrName, "onunload", 86);
        }
        break;

      case 9:
        switch (attrName.charAt(2)) {
          case 'c':
            return confirmed(attrName, "accesskey", 4);

          case 'k':
            return confirmed(attrName, "onkeydown", 74);

          case 'l':
            return confirmed(attrName, "valuetype", 115);

          case 'm':
            return confirmed(attrName, "onmouseup", 82);

          case 'r':
            return confirmed(attrName, "scrolling", 97);

          case 'x':
            return confirmed(attrName, "maxlength", 59);
        }
        break;

      case 10:
        switch (attrName.charAt(2)) {
          case 'c':
            return confirmed(attrName, "background", 11);

          case 'd':
            return confirmed(attrName, "ondblclick", 72);

          case 'k':
            return confirmed(attrName, "onkeypress", 75);

          case 'm':
            return confirmed(attrName, "onmouseout", 80);

          case 't':
            return confirmed(attrName, "http-equiv", 49);
        }
        break;

      // Eleven-letter names branch on the eighth character; cellpadding and onmousedown both have
      // 'd' there and are told apart by the first.
      case 11:
        switch (attrName.charAt(7)) {
          case 'c':
            return confirmed(attrName, "cellspacing", 15);

          case 'd':
            switch (attrName.charAt(0)) {
              case 'c':
                return confirmed(attrName, "cellpadding", 14);

              case 'o':
                return confirmed(attrName, "onmousedown", 78);
            }
            break;

          case 'i':
            return confirmed(attrName, "marginwidth", 58);

          case 'm':
            return confirmed(attrName, "onmousemove", 79);

          case 'o':
            return confirmed(attrName, "onmouseover", 81);

          case 'r':
            return confirmed(attrName, "frameborder", 43);
        }
        break;

      // Lengths 12 to 14 each have one candidate, so only the full comparison is needed.
      case 12:
        return confirmed(attrName, "marginheight", 57);

      case 13:
        return confirmed(attrName, "oncontextmenu", 122);

      case 14:
        return confirmed(attrName, "accept-charset", 2);
    }

    // Names of length 1 or above 14, and names that leave a branch without a match, are unknown.
    return 0;
  }

  /**
   * Returns attrId when attrName equals expected exactly, else 0. The comparison is
   * case-sensitive, which is why getAttrId lower-cases HTML names first.
   */
  private static int confirmed(String attrName, String expected, int attrId) {
    return expected.equals(attrName) ? attrId : 0;
  }

}

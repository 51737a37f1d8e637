/*
 * Provides a form's controls as both an indexed collection and a named collection, built lazily
 * from a snapshot. record first collects the controls added through the form's late-attachment
 * list, then walks the form's subtree, and finally stores the document's mutation counter. Every
 * accessor rebuilds the snapshot when that counter has changed. The name map holds a single
 * control per name, or a DFlatList once a name repeats.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

//
// implements both collection ('form.elements')
//   and node list (NodeList)
//
final class DFormList extends DynamicList implements NodeList, HTMLCollection {
  private DFormElement form;
  private Vector controls;
  private HashArray namedControls;
  private int mutation = 0; // form mutation when record was made
  protected DFormList(DFormElement form) {
    this.form = form;
  }
  //
  void record() {
    // Fresh containers are filled and only then assigned, so the fields hold either the old
    // snapshot or a complete new one.
    Vector newControls = new Vector(10);
    HashArray newNamedControls = new HashArray(Defs.NO_SYNCHRONIZATION);
    form.recordHackedControls(newNamedControls, newControls);
    collect(form, newNamedControls, newControls);
    newNamedControls.sealObject();
    namedControls = newNamedControls;
    controls = newControls;
    mutation = form.doc.getMutation();
  }
  /**
   * Walks the tree in preorder over first/next child links, starting with the root itself, so
   * controls come out in document order after the late-attached ones.
   */
  private void collect(DNode root,
                       HashArray namedControls, Vector controls) {
    recordFormControl(root, namedControls, controls);
    for (DNode n=root.first; n != null; n=n.next) {
      collect(n, namedControls, controls);
    }
  }
  void recordFormControl(DNode root, HashArray namedControls,
                         Vector controls) {
    if (root instanceof FormTypeElement) {
      FormTypeElement fe = (FormTypeElement) root;
      // 15: button tag
      if (!fe.isFormControl() && root.tagId!=15) {
        return;
      }
      // Only controls whose owning form is this one are kept. The contains check stops a
      // late-attached control that the walk also finds from being listed twice.
      if (fe.getDForm() == form) {
        if (!controls.contains(fe)) {
          controls.addElement(fe);
          recordByName(fe, namedControls);
        }
      }
    }
  }
  private void recordByName(FormTypeElement fe, HashArray namedControls) {
    // 63: name attribute, 50: id attribute
    String nm = fe.getAttribute(63);
    if (nm == null) nm = fe.getAttribute(50);
    if (nm == null) return;
    if (nm.length() == 0) return;
    HashArray.Entry e = namedControls.ensureEntry(nm);
    Object o = e.value;
    // The first control with a name is stored bare; a second converts the entry to a DFlatList of
    // both, and later ones are appended to that list.
    if (o == null) {
      e.value = fe;
    }
    else {
      DFlatList list;
      if (o instanceof DElement) {
        list = new DFlatList();
        list.append((DElement) o);
        e.value = list;
      }
      else list = (DFlatList) o;
      list.append(fe);
    }
  }
  // DOM methods
  public Node item(int index) {
    if (form.doc.getMutation() != mutation) record();
    if (index >= 0 && controls.size() > index) {
      return (Node) controls.elementAt(index);
    }
    else return null;
  }
  // scripting methods
  protected Object script_item(int index, DynEnv env) {
    return item(index);
  }
  public int getLength() {
    if (form.doc.getMutation() != mutation) record();
    return controls.size();
  }
  public Node namedItem(String name) {
    if (form.doc.getMutation() != mutation) record();
    Object o = namedControls.get(name);
    if (o != null && o instanceof DFlatList) {
      o = ((DFlatList) o).item(0);
    }
    return (Node) o;
  }
  protected Object script_namedItem(String name, DynEnv env) {
    if (form.doc.getMutation() != mutation) record();
    return namedControls.get(name); // the control or the list of same-named controls
  }
}

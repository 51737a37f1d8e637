/*
 * An element that holds a separate generated document and forwards transformation requests to it.
 * Scripts reach it through the dynamic dispatchers. XMLDocument reads or replaces the held
 * document, while transformNode and transformNodeToObject call that document's transform methods,
 * with any IOException wrapped by the script environment.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.io.IOException;

import org.w3c.dom.Document;

public class DXmlElement extends DElement {
   /**
    * Null until setGeneratedDocument or a script assignment to XMLDocument sets it; both transform
    * methods need it to be set.
    */
   private DDocument generatedDocument;

   protected DXmlElement(DDocument doc, int tag) {
      super(doc, tag);
   }

   void setGeneratedDocument(DDocument document) {
      generatedDocument = document;
   }

   public Document getGeneratedDocument() {
      return generatedDocument;
   }

   protected String transformNode(Document node)
         throws IOException {
      return generatedDocument.transformNode(node);
   }

   protected void transformNodeToObject(Document node, Document result)
           throws IOException {
       generatedDocument.transformNodeToObject(node, result);
   }

   public Object getDynamicValue(String name, DynEnv env) {
      int id = memberId(name);
      if (id < 0)
         return env.wrapMethod(this, name);
      else if (id > 0)
         return getDynamicValue(id, env);
      return super.getDynamicValue(name, env);
   }

   public int setDynamicValue(String name, Object value, DynEnv env) {
      int id = memberId(name);
      if (id < 0)
         return 2;
      else if (id > 0)
         return setProperty(id, value, env);
      return super.setDynamicValue(name, value, env);
   }

   public Object execDynamicMethod(String name, Object [] args, DynEnv env) {
      int id = memberId(name);
      if (id < 0) {
         try {
            // An IOException from a transform is rethrown as the environment's wrapped exception,
            // because this name-based method declares no checked exception.
            return execDynamicMethod(id, args, env);
         } catch (IOException ioe) {
            throw env.wrapException(ioe);
         }
      }
      return super.execDynamicMethod(name, args, env);
   }

   protected Object getDynamicValue(int id, DynEnv env) {
      switch (id) {
      case ID_XMLDocument: return getGeneratedDocument();
      }
      return null;
   }

   private int setProperty(int id, Object value, DynEnv env) {
      switch (id) {
      // The script value is converted with toNative and then cast, so a value that is not a
      // DDocument fails the cast.
      case ID_XMLDocument: setGeneratedDocument((DDocument)env.toNative(value)); return 1;
      }
      return 2;
   }

   protected Object execDynamicMethod(int id, Object [] args, DynEnv env)
           throws IOException {
      switch (id) {
      // Only transformNode returns a value, the string from the held document;
      // transformNodeToObject writes into its second argument and returns void.
      case -1: return transformNode((Document)env.toNative(args, 0));
      case -2:
         transformNodeToObject(
            (Document)env.toNative(args, 0),
            (Document)env.toNative(args, 1));
         break;
      }
      return env.wrapVoid();
   }

   private static final int
      ID_XMLDocument = 1;

   // Negative ids are methods, positive ids are properties, 0 is unknown
   private static int memberId(String name) {
      // Names are told apart by length alone, then confirmed by comparison; any other name gives 0
      // and falls through to DElement.
      int id = 0;
      String text = null;
      switch (name.length()) {
      case 11: text = "XMLDocument"; id = ID_XMLDocument; break;
      case 13: text = "transformNode"; id = -1; break;
      case 21: text = "transformNodeToObject"; id = -2; break;
      }
      if (text == null || (text != name && !text.equals(name)))
         id = 0;
      return id;
   }
}

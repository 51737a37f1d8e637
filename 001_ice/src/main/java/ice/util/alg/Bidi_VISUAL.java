package ice.util.alg;

/**
 * Visual Hebrew (charsets "visual" and ISO-8859-8): the text is already stored in display order,
 * so the range startPos..endPos is returned as it stands.
 */
class Bidi_VISUAL extends Bidi {

protected Bidi_VISUAL (int id, char[] buf, int startPos, int endPos)
{
   super(id, buf, startPos, endPos);
}

protected StringBuffer getStringBuffer ()
{
   // endPos is exclusive, so endPos-startPos chars are copied without reordering.
   StringBuffer sb = new StringBuffer(endPos-startPos);
   sb.append(buf, startPos, endPos-startPos);
   return sb;
}

}

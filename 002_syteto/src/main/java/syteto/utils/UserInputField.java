package syteto.utils;

import syteto.proxysniffer.ObjectTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A variable of a load test whose value the user enters when starting the test. The generated
 * program keeps each one as a static String field named getMarkedVarName(), holding the object
 * string (writeToObjectString); the GUI reads these fields to ask for the values.
 */
public class UserInputField
{
 /**
  * The prefix plus the variable name gives the generated field's name, e.g.
  * "USER_INPUT_FIELD_userName".
  */
 public static final String MARKED_VAR_NAME_PREFIX = "USER_INPUT_FIELD_";

 private String varName;
 private String varLabelText;
 private String defaultValue;

 public UserInputField(String varName, String varLabelText, String defaultValue)
 {
  this.varName = varName;
  this.varLabelText = varLabelText;
  this.defaultValue = defaultValue;
 }

 public String getVarName()
 {
  return varName;
 }

 public String getVarLabelText()
 {
  return varLabelText;
 }

 public String getDefaultValue()
 {
  return defaultValue;
 }

 /** the name of the static field that holds this input field in a generated program */
 public String getMarkedVarName()
 {
  return MARKED_VAR_NAME_PREFIX + varName;
 }

 /**
  * The field as a string that can stand inside a Java string literal (CGI Base64).
  */
 public String writeToObjectString() throws IOException
 {
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  DataOutputStream out = new DataOutputStream(bytes);
  // The three strings are written in a fixed order that readFromObjectString reads back in the
  // same order.
  ObjectTransfer.writeObjectString(out, varName);
  ObjectTransfer.writeObjectString(out, varLabelText);
  ObjectTransfer.writeObjectString(out, defaultValue);
  // The stream is closed before toByteArray(), so all written data is in the array.
  out.close();
  return Base64Encoder.encodeForCGI(bytes.toByteArray());
 }

 public static UserInputField readFromObjectString(String objectString) throws IOException
 {
  DataInputStream in = new DataInputStream(new ByteArrayInputStream(new Base64Decoder(objectString, true).processBytes()));
  // Java evaluates arguments left to right, so the reads fill name, label and default in stream
  // order.
  return new UserInputField(ObjectTransfer.readObjectString(in), ObjectTransfer.readObjectString(in), ObjectTransfer.readObjectString(in));
 }
}

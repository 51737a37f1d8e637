/*
 * Generates the Java source text of a load test plug-in class from a plug-in definition XML file
 * and returns it as a string through getPluginCode. All generation happens inside the constructor.
 * It loads the template, filters and completes the input and output parameter entries, then calls
 * the private writers in a fixed order. Each writer appends one section of the class to a shared
 * PrintWriter over a StringWriter buffer. The writers share the template, the two filtered
 * parameter arrays and the class name; writeClassStart also normalizes parameter default values in
 * place, and later writers print those normalized values.
 */
package syteto.webadmininterface;

import syteto.generator.StringToJava;
import syteto.xml.LoadTestPluginTemplateXmlData;
import syteto.xml.LoadTestPluginTemplateXmlInputData;
import syteto.xml.LoadTestPluginTemplateXmlOutputData;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Class to generate load test plug-in source code based on
 * plug-in definition XML file.
 */
public class GeneratePluginCode

{

    /**
     * In-memory buffer that collects the generated source; getPluginCode reads it after the
     * constructor has finished.
     */
    private StringWriter sout = null;
    /**
     * Writer that every write method prints to; it wraps sout, so all output ends up in one
     * buffer.
     */
    private PrintWriter out = null;
    /**
     * Loaded plug-in definition; supplies label, description, scopes, exec order,
     * optional-parameter indices and the raw parameter entries.
     */
    LoadTestPluginTemplateXmlData template = null;
    /**
     * Input entries kept by verifyInputData; array position i is parameter number i in the
     * generated setInputParameter and in the generated label array.
     */
    LoadTestPluginTemplateXmlInputData[] inputData = null;
    /**
     * Output entries kept by verifyOutputData; array position i becomes case i of the generated
     * getOutputParameter.
     */
    LoadTestPluginTemplateXmlOutputData[] outputData = null;
    /**
     * Name used in the generated class declaration, in the fallback plug-in name and in the sample
     * main method.
     */
    String pluginClassName = null;

    /**
     * Initializes plug-in source code generator.
     *
     * @param xmlFile        plug-in definition XML file
     * @param className      name for class
     * @throws IOException if input file can't be read
     */
    public GeneratePluginCode(String xmlFile, String className)
            throws IOException
    {

        // Loaded first because every later step reads the template.
        template = LoadTestPluginTemplateXmlData.loadFromXml(xmlFile);
        // Copies the given name; a null className throws a NullPointerException here, before any
        // output is written.
        pluginClassName = new String(className);

        // Initial capacity of 65536 characters; the StringWriter grows beyond that if the
        // generated class is larger.
        sout = new StringWriter(65536);
        out = new PrintWriter(sout);

        // Both filters must run before any writer, since all writers iterate over inputData and
        // outputData and rely on each entry having a non-blank label and local variable name.
        inputData = verifyInputData();
        outputData = verifyOutputData();

        // Must come before writeFixedUserInputFields, writeSetInputParameter and
        // writeGetOutputParameter, because it rewrites blank numeric defaults to "-1" and boolean
        // defaults to "true" or "false", and those writers print the stored defaults.
        writeClassStart();

        // The remaining calls emit the class members in the order they appear in the generated
        // file, so reordering them reorders the output source.
        writePart1Hint();

        writeTypeNameAndDescription();
        writeScopeOrderAndUsage();

        writeInputParameterLabels();
        writeFixedUserInputFields();
        writeAllowOptionalInputParameter();

        writeOutputParameterLabels();
        writeAllowOptionalOutputParameter();

        writeGetLogVector();

        writePart2Hint();

        writeConstruct();

        writeSetInputParameter();
        writeExecute();
        writeGetOutputParameter();

        writeDeconstruct();

        writePart3Hint();

        writeClassEnd();

        // Flushing pushes any text still held by the PrintWriter into sout before the buffer is
        // read.
        out.flush();
        out.close();

        // Closing a StringWriter has no effect on its content, so getPluginCode can still read the
        // buffer afterwards.
        sout.flush();
        sout.close();

    }

    /**
     * Emits the file header, imports, class declaration and one private field per input and per
     * output parameter. Each field is initialized from the entry's default value and followed by a
     * comment with its 1-based number and label. Type codes 1 to 6 select String, int, long,
     * float, double and boolean. As a side effect, blank numeric defaults are stored back as "-1"
     * and boolean defaults as "true" or "false", which later writers print.
     */
    private void writeClassStart()
    {

        out.println("// Some parts of this code have been automatically generated - copyright for generic plug-in procedure reserved by Example Engineering Ltd., Switzerland.");
        out.println("// Copyright for manual written code belongs to <your name>, <your company>, <your country>");

        // Imports the plug-in interfaces and helper types that the generated methods and sample
        // code refer to.
        out.println("import syteto.utils.GenericPluginInterface;");
        out.println("import syteto.utils.LoadtestPluginInterface;");
        out.println("import syteto.utils.LoadtestPluginFixedUserInputField;");
        out.println("import syteto.utils.LogVector;");
        out.println("import syteto.utils.LoadtestPluginContext;");
        out.println("import syteto.utils.PerformanceData;");
        out.println("import syteto.utils.CookieHandler;");
        out.println("import syteto.utils.HttpTestURL;");
        out.println(" ");

        out.println("/**");
        out.println(" * Load test add-on module.");
        out.println(" */");

        // The class name is inserted verbatim, so it must be a valid Java identifier for the
        // generated code to compile.
        out.println("public class " + pluginClassName + " implements LoadtestPluginInterface");
        out.println("{");

        // variable types: 1 = String, 2 = int, 3 = long, 4 = float, 5 = double, 6 = boolean
        for (int i = 0; i < inputData.length; i++)
        {

            // The field type comes from the code the input string is converted to.
            out.print("\tprivate ");

            switch (inputData[i].getConvertTo())
            {

                case 1:

                    out.print("String ");

                    break;

                case 2:

                    out.print("int ");

                    break;

                case 3:

                    out.print("long ");

                    break;

                case 4:

                    out.print("float ");

                    break;

                case 5:

                    out.print("double ");

                    break;

                case 6:

                    out.print("boolean ");

                    break;

            }

            // verifyInputData has already filled in localVar, so it is not blank here.
            out.print(inputData[i].getLocalVar() + " = ");

            String defaultValue = inputData[i].getDefaultValue();

            // hasValue needs at least one non-whitespace character; a default made only of spaces
            // counts as empty.
            boolean hasValue = (inputData[i].getDefaultValue().trim().length() > 0);

            switch (inputData[i].getConvertTo())
            {

                case 1:

                    // String defaults are always quoted, so an empty default produces an empty
                    // string literal rather than a placeholder.
                    out.print("\"" + StringToJava.convert(defaultValue) + "\";");

                    break;

                // Example: type 2 with default "10" emits "= 10;". With a blank default it emits
                // "= -1;", and the entry's default becomes "-1".
                case 2:

                    if (hasValue)

                        out.print("" + defaultValue + ";");

                    else
                    {

                        out.print("-1;");

                        inputData[i].setDefaultValue("-1");

                    }

                    break;

                // Long literals get an "l" suffix, so a default of "5000" becomes "5000l;".
                case 3:

                    if (hasValue)

                        out.print("" + defaultValue + "l;");

                    else
                    {

                        out.print("-1;");

                        inputData[i].setDefaultValue("-1");

                    }

                    break;

                // Float and double defaults get "f" and "d" suffixes. The blank case emits -1.0f
                // or -1.0d but stores the default as the plain string "-1".
                case 4:

                    if (hasValue)

                        out.print("" + defaultValue + "f;");

                    else
                    {

                        out.print("-1.0f;");

                        inputData[i].setDefaultValue("-1");

                    }

                    break;

                case 5:

                    if (hasValue)

                        out.print("" + defaultValue + "d;");

                    else
                    {

                        out.print("-1.0d;");

                        inputData[i].setDefaultValue("-1");

                    }

                    break;

                // Only "1" or "true" in any letter case give true. Any other text, including a
                // blank default, gives false, and the stored default is rewritten to match.
                case 6:

                    if (defaultValue.equalsIgnoreCase("1") || defaultValue.equalsIgnoreCase("true"))
                    {

                        out.print("true;");

                        inputData[i].setDefaultValue("true");

                    }
                    else
                    {

                        out.print("false;");

                        inputData[i].setDefaultValue("false");

                    }

                    break;

            }

            // The label goes into the trailing comment as it is, without passing through
            // StringToJava.convert.
            out.println("\t\t// input parameter #" + (i+1) + " - label \"" + inputData[i].getLabel() + "\"");

        }

        // A blank separator line is written only when at least one input field was written.
        if (inputData.length > 0)

            out.println("\t");

        // Output fields follow the same rules as input fields, but their type comes from the code
        // the value is converted from.
        for (int i = 0; i < outputData.length; i++)
        {

            out.print("\tprivate ");

            switch (outputData[i].getConvertFrom())
            {

                case 1:

                    out.print("String ");

                    break;

                case 2:

                    out.print("int ");

                    break;

                case 3:

                    out.print("long ");

                    break;

                case 4:

                    out.print("float ");

                    break;

                case 5:

                    out.print("double ");

                    break;

                case 6:

                    out.print("boolean ");

                    break;

            }

            out.print(outputData[i].getLocalVar() + " = ");

            String defaultValue = outputData[i].getDefaultValue();

            boolean hasValue = (outputData[i].getDefaultValue().trim().length() > 0);

            switch (outputData[i].getConvertFrom())
            {

                case 1:

                    out.print("\"" + StringToJava.convert(defaultValue) + "\";");

                    break;

                case 2:

                    if (hasValue)

                        out.print("" + defaultValue + ";");

                    else
                    {

                        out.print("-1;");

                        outputData[i].setDefaultValue("-1");

                    }

                    break;

                case 3:

                    if (hasValue)

                        out.print("" + defaultValue + "l;");

                    else
                    {

                        out.print("-1;");

                        outputData[i].setDefaultValue("-1");

                    }

                    break;

                case 4:

                    if (hasValue)

                        out.print("" + defaultValue + "f;");

                    else
                    {

                        out.print("-1.0f;");

                        outputData[i].setDefaultValue("-1");

                    }

                    break;

                case 5:

                    if (hasValue)

                        out.print("" + defaultValue + "d;");

                    else
                    {

                        out.print("-1.0d;");

                        outputData[i].setDefaultValue("-1");

                    }

                    break;

                case 6:

                    if (defaultValue.equalsIgnoreCase("1") || defaultValue.equalsIgnoreCase("true"))
                    {

                        out.print("true;");

                        outputData[i].setDefaultValue("true");

                    }
                    else
                    {

                        out.print("false;");

                        outputData[i].setDefaultValue("false");

                    }

                    break;

            }

            out.println("\t\t// output parameter #" + (i+1) + " - label \"" + outputData[i].getLabel() + "\"");

        }

        if (outputData.length > 0)

            out.println("\t");

        // logVector starts as null. The generated execute() assigns a fresh LogVector on each
        // call, so the generated getLogVector returns null until execute has run.
        out.println("\tprivate LogVector logVector = null;" + "\t\t" + "// internal log vector - use logVector.log(<String>) to write log data");

    }

    /**
     * Emits the banner comment that opens the section describing the plug-in to the load test.
     */
    private void writePart1Hint()
    {

        out.println("\t");
        out.println("\t");
        out.println("\t// ----------------------------------------------------------------------------");
        out.println("\t// PART 1: var handler GUI definition and load test integration");
        out.println("\t//");
        out.println("\t// Note: automatically generated - no manual programming required for this part");
        out.println("\t// ----------------------------------------------------------------------------");

    }

    /**
     * Emits getPluginType, getPluginName and getPluginDescription.
     */
    private void writeTypeNameAndDescription()
    {

        out.println("\t");
        out.println("\t");
        out.println("\tpublic int getPluginType()");
        out.println("\t{");
        out.println("\t\treturn GenericPluginInterface.TYPE_LOADTEST_EXEC;");
        out.println("\t}");
        out.println("\t");
        out.println("\t");
        out.println("\tpublic String getPluginName()");
        out.println("\t{");

        // A label made only of whitespace falls back to the class name; for example, class "Foo"
        // gives the plug-in name "Foo plug-in".
        if (template.getPluginLabel().trim().length() > 0)

            out.println("\t\treturn \"" + StringToJava.convert(template.getPluginLabel().trim()) + "\";");

        else

            out.println("\t\treturn \"" + StringToJava.convert(pluginClassName + " plug-in") + "\";");

        out.println("\t}");
        out.println("\t");
        out.println("\t");
        out.println("\tpublic String getPluginDescription()");
        out.println("\t{");
        // The description is emitted without a blank check, so an empty description yields an
        // empty string literal.
        out.println("\t\treturn \"" + StringToJava.convert(template.getDescription()) + "\";");
        out.println("\t}");

    }

    /**
     * Emits the four methods that tell the load test where and when the plug-in may run, mapping
     * the template's numeric codes to named constants of LoadtestPluginInterface.
     */
    private void writeScopeOrderAndUsage()
    {

        out.println("\t");
        out.println("\t");
        out.println("\tpublic int getAllowedConstructScope()");
        out.println("\t{");

        // scopes: -1 = not fixed, 1 = global, 2 = user, 3 = loop, 5 = URL, 6 = all URLs
        switch (template.getConstructScope())
        {

            case -1:

                out.println("\t\treturn LoadtestPluginInterface.CONSTRUCT_SCOPE_NOT_FIXED;");

                break;

            case 1:

                out.println("\t\treturn LoadtestPluginInterface.CONSTRUCT_SCOPE_GLOBAL;");

                break;

            case 2:

                out.println("\t\treturn LoadtestPluginInterface.CONSTRUCT_SCOPE_USER;");

                break;

            case 3:

                out.println("\t\treturn LoadtestPluginInterface.CONSTRUCT_SCOPE_LOOP;");

                break;

        }

        out.println("\t}");
        out.println("\t");
        out.println("\t");
        out.println("\tpublic int getAllowedExecScope()");
        out.println("\t{");

        // The exec scope accepts the extra codes 5 (URL) and 6 (all URLs), which the construct
        // scope switch does not handle.
        switch (template.getExecScope())
        {

            case -1:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_SCOPE_NOT_FIXED;");

                break;

            case 1:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_SCOPE_GLOBAL;");

                break;

            case 2:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_SCOPE_USER;");

                break;

            case 3:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_SCOPE_LOOP;");

                break;

            case 5:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_SCOPE_URL;");

                break;

            case 6:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_SCOPE_ALL_URLS;");

                break;

        }

        out.println("\t}");
        out.println("\t");
        out.println("\t");
        out.println("\tpublic int getAllowedExecOrder()");
        out.println("\t{");

        // orders: -1 = not fixed, 0 = after, 1 = before
        switch (template.getExecOrder())
        {

            case -1:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_ORDER_NOT_FIXED;");

                break;

            case 1:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_ORDER_BEFORE;");

                break;

            case 0:

                out.println("\t\treturn LoadtestPluginInterface.EXEC_ORDER_AFTER;");

                break;

        }

        out.println("\t}");
        out.println("\t");
        out.println("\t");
        out.println("\tpublic boolean allowMultipleUsage()");
        out.println("\t{");
        // The boolean from the template is concatenated into the source, where it appears as the
        // literal true or false.
        out.println("\t\treturn " + template.doesAllowMultipleUsage() + ";");
        out.println("\t}");

    }

    /**
     * Emits getInputParameterLabels, whose returned array holds the label of input parameter i at
     * index i.
     */
    private void writeInputParameterLabels()
    {

        out.println("\t");
        out.println("\t");
        out.println("\tpublic String[] getInputParameterLabels()");
        out.println("\t{");
        out.println("\t\tString[] labels = new String[" + inputData.length + "];");

        for (int i=0; i<inputData.length; i++)

            out.println("\t\tlabels[" + i + "] = \"" + StringToJava.convert(inputData[i].getLabel()) + "\";");

        out.println("\t\treturn labels;");
        out.println("\t}");

    }

    /**
     * Emits getFixedUserInputFields. The generated method returns null when no input is flagged as
     * a user input field. Otherwise it returns an array as long as the full input list, with null
     * at unflagged positions so that indexes line up with parameter numbers. Example: three inputs
     * with only the second flagged give [null, field, null].
     */
    private void writeFixedUserInputFields()
    {

        int userInputCount = 0;

        for (int i=0; i<inputData.length; i++)

            if (inputData[i].isUserInputField())

                userInputCount++;

        out.println("\t");
        out.println("\t");
        out.println("\tpublic LoadtestPluginFixedUserInputField[] getFixedUserInputFields()");
        out.println("\t{");

        if (userInputCount == 0)

            out.println("\t\treturn null;");

        else
        {

            out.println("\t\tLoadtestPluginFixedUserInputField[] userInputFields = new LoadtestPluginFixedUserInputField[" + inputData.length + "];");

            for (int i=0; i<inputData.length; i++)
            {

                out.print("\t\tuserInputFields[" + i + "] = ");

                // Each flagged field gets its local variable name, the flag true and its default
                // value, which by now is the value normalized in writeClassStart.
                if (!inputData[i].isUserInputField())

                    out.println("null;");

                else

                    out.println("new LoadtestPluginFixedUserInputField(\"" + inputData[i].getLocalVar() + "\", true, \"" + StringToJava.convert(inputData[i].getDefaultValue()) + "\");");

            }

            out.println("\t\treturn userInputFields;");

        }

        out.println("\t}");

    }

    /**
     * Emits allowOptionalInputParameter, which returns the template's zero-based index of the
     * first optional input, or -1 when all inputs are required.
     */
    private void writeAllowOptionalInputParameter()
    {

        out.println("\t");
        out.println("\t");
        out.println("\tpublic int allowOptionalInputParameter()");
        out.println("\t{");
        out.print("\t\treturn " + template.getInputOptional() + ";" + "\t\t");

        // The generated comment shows the index 1-based; for example, a value of 2 produces
        // "starting from parameter #3".
        if (template.getInputOptional() == -1)

            out.println("// all input parameters reqired");

        else
            
            out.println("// optional input parameters starting from parameter #" + (template.getInputOptional()+1));

        out.println("\t}");

    }

    /**
     * Works like writeInputParameterLabels, but for output parameters.
     */
    private void writeOutputParameterLabels()
    {

        out.println("\t");
        out.println("\t");
        out.println("\tpublic String[] getOutputParameterLabels()");
        out.println("\t{");
        out.println("\t\tString[] labels = new String[" + outputData.length + "];");

        for (int i=0; i<outputData.length; i++)

            out.println("\t\tlabels[" + i + "] = \"" + StringToJava.convert(outputData[i].getLabel()) + "\";");

        out.println("\t\treturn labels;");
        out.println("\t}");

    }

    /**
     * Uses the same scheme as allowOptionalInputParameter, but for output parameters.
     */
    private void writeAllowOptionalOutputParameter()
    {

        out.println("\t");
        out.println("\t");
        out.println("\tpublic int allowOptionalOutputParameter()");
        out.println("\t{");
        out.print("\t\treturn " + template.getOutputOptional() + ";" + "\t\t");

        if (template.getOutputOptional() == -1)

            out.println("// all output parameters reqired");

        else
            
            out.println("// optional output parameters starting from parameter #" + (template.getOutputOptional()+1));

        out.println("\t}");

    }

    /**
     * Emits the accessor for the logVector field declared in writeClassStart.
     */
    private void writeGetLogVector()
    {

        out.println("\t");
        out.println("\t");
        out.println("\tpublic LogVector getLogVector()");
        out.println("\t{");
        out.println("\t\treturn logVector;");
        out.println("\t}");

    }

    /**
     * Emits the banner for the section the plug-in author fills in by hand.
     */
    private void writePart2Hint()
    {

        out.println("\t");
        out.println("\t");
        out.println("\t");
        out.println("\t// ----------------------------------------------------------------------------");
        out.println("\t// PART 2: runtime behavior / plug-in functionality");
        out.println("\t//");
        out.println("\t// This part requires manual programming (see sample code section below)");
        out.println("\t// ----------------------------------------------------------------------------");

    }

    /**
     * Emits an empty construct method whose Javadoc says when it is called. Any construct scope
     * other than 1, 2 or 3 leaves scopeText empty, giving "Initialize plug-in ."
     */
    private void writeConstruct()
    {

        String scopeText = "";

        switch (template.getConstructScope())
        {

            case 1:

                scopeText = "at start of load test";

                break;

            case 2:

                scopeText = "at start of user (new instance per user)";

                break;

            case 3:

                scopeText = "at start of loop (new instance per loop)";

                break;

        }

        out.println("\t");
        out.println("\t");
        out.println("\t/**");
        out.println("\t * Initialize plug-in " + scopeText + ".");
        out.println("\t */");
        out.println("\tpublic void construct(Object context)");
        out.println("\t{");
        out.println("\t\t" + "// LoadtestPluginContext pluginContext = (LoadtestPluginContext) context;");
        out.println("\t}");

    }

    /**
     * Emits setInputParameter, with one zero-based case per input that converts the String value
     * to the field's type. The Javadoc lists each parameter with its type, local name, default and
     * label.
     */
    private void writeSetInputParameter()
    {

        out.println("\t");
        out.println("\t");
        out.println("\t/**");
        out.println("\t * Transfer input parameter before execute() is called.");

        if (inputData.length > 0)

            out.println("\t *");

        for (int i=0; i<inputData.length; i++)
        {

            String optionalSuffix = "";

            // Marks parameter i optional when an optional index is set and i is at or past that
            // index; with index 1 and three inputs, parameters #2 and #3 get the suffix.
            if (template.getInputOptional() != -1 && i >= template.getInputOptional())

                optionalSuffix = " / [optional]";

            // The default printed here is the value after writeClassStart's normalization.
            out.println("\t * input parameter #" + (i+1) + ": (" + PopupDirectoryNavigatorCreatePluginWeblet.varTypeToString(inputData[i].getConvertTo()) + ") " + inputData[i].getLocalVar() + " / default value = '" + inputData[i].getDefaultValue() + "' / label \"" + inputData[i].getLabel() + "\"" + optionalSuffix);

        }

        if (inputData.length > 0)
        {

            out.println("\t *");
            out.println("\t * Note: all input parameters are always converted from strings.");
        
        }

        out.println("\t */");

        out.println("\tpublic void setInputParameter(int parameterNumber, Object parameterValue)");
        out.println("\t{");
        out.println("\t\tswitch (parameterNumber)");
        out.println("\t\t{");

        // The generated case labels start at 0, while the Javadoc numbers start at 1.
        for (int i=0; i<inputData.length; i++)
        {

            out.println("\t\t\tcase " + i + ":");
            out.print("\t\t\t\t" + inputData[i].getLocalVar() + " = ");

            switch (inputData[i].getConvertTo())
            {

                case 1:

                    out.println("(String) parameterValue;");

                    break;

                // The generated code casts to String before parsing. A non-String value therefore
                // raises a ClassCastException, and non-numeric text raises a
                // NumberFormatException, inside the plug-in at run time.
                case 2:

                    out.println("Integer.valueOf((String) parameterValue).intValue();");

                    break;

                case 3:

                    out.println("Long.valueOf((String) parameterValue).longValue();");

                    break;

                case 4:

                    out.println("Float.valueOf((String) parameterValue).floatValue();");

                    break;

                case 5:

                    out.println("Double.valueOf((String) parameterValue).doubleValue();");

                    break;

                // Generated boolean parsing uses the same "1"/"true" rule that writeClassStart
                // applies to default values.
                case 6:

                    out.println("(((String) parameterValue).equalsIgnoreCase(\"1\") || ((String) parameterValue).equalsIgnoreCase(\"true\"));");

                    break;

            }

            out.println("\t\t\t\tbreak;");

        }

        // The generated method ignores parameter numbers it does not know.
        out.println("\t\t\tdefault:");
        out.println("\t\t\t\tbreak;");
        out.println("\t\t}");
        out.println("\t}");

    }

    /**
     * Emits execute with sample code that fits the exec scope and order. It always creates a new
     * LogVector, casts the context and reads the loop counters. It then adds context accessors for
     * the scope, an abort sample where it applies, and an internal-error sample.
     */
    private void writeExecute()
    {

        String scopeText = "";

        // scopeText combines scope and order, where order 1 means start/before and 0 means
        // end/after; for example, scope 5 with order 0 gives "after URL call". An order of -1, or
        // a scope outside this switch, leaves the text empty.
        switch (template.getExecScope())
        {

            case 1:

                if (template.getExecOrder() == 1)

                    scopeText = "at start of load test";

                if (template.getExecOrder() == 0)

                    scopeText = "at end of load test";

                break;

            case 2:

                if (template.getExecOrder() == 1)

                    scopeText = "at start of user (per user)";

                if (template.getExecOrder() == 0)

                    scopeText = "at end of user (per user)";

                break;

            case 3:

                if (template.getExecOrder() == 1)

                    scopeText = "at start of loop (per loop)";

                if (template.getExecOrder() == 0)

                    scopeText = "at end of loop (per loop)";

                break;

            case 5:

                if (template.getExecOrder() == 1)

                    scopeText = "before URL call";

                if (template.getExecOrder() == 0)

                    scopeText = "after URL call";

                break;

            case 6:

                if (template.getExecOrder() == 1)

                    scopeText = "before every URL call";

                if (template.getExecOrder() == 0)

                    scopeText = "after every URL call";

                break;

        }

        out.println("\t");
        out.println("\t");
        out.println("\t/**");
        out.println("\t * Execute plug-in " + scopeText + ".");
        out.println("\t *");
        out.println("\t * Intrinsic plug-in implementation.");
        out.println("\t */");
        out.println("\tpublic void execute(Object context)");
        out.println("\t{");
        out.println("\t\tlogVector = new LogVector();");
        out.println("\t\tLoadtestPluginContext pluginContext = (LoadtestPluginContext) context;");
        out.println("\t\t");
        out.println("\t\t" + "// vvv --- sample code --- vvv");
        out.println("\t\t");
        out.println("\t\tPerformanceData performanceData = pluginContext.getPerformanceData();");
        out.println("\t\tlong passedLoops = performanceData.getPassedLoops();");
        out.println("\t\tlong failedLoops = performanceData.getFailedLoops();");
        out.println("\t\t");

        // Scope 1 adds no extra accessors, while scope -1 emits a run-time read of the scope
        // because the template does not fix it.
        switch (template.getExecScope())
        {

            case -1:

                out.println("\t\tint scope = pluginContext.getContextScope();");

                break;

            case 2:

                out.println("\t\tint userNr = pluginContext.getUserNr();");

                break;

            case 3:

                out.println("\t\tint userNr = pluginContext.getUserNr();");
                out.println("\t\tCookieHandler cookieHandler = pluginContext.getCookieHandler();");

                break;

            // Scopes 5 and 6 share the URL sample. The order decides whether the response sample
            // or the request sample is shown, and an order of -1 shows neither.
            case 5:
            case 6:

                out.println("\t\tint userNr = pluginContext.getUserNr();");
                out.println("\t\tCookieHandler cookieHandler = pluginContext.getCookieHandler();");
                out.println("\t\t");
                out.println("\t\tHttpTestURL httpTestURL = pluginContext.getHttpTestURL();");

                if (template.getExecOrder() == 0)
                {

                    out.println("\t\tif (pluginContext.urlPassed())");
                    out.println("\t\t{");
                    out.println("\t\t\t// URL call passed");
                    out.println("\t\t\tif (httpTestURL.isAsciiContent())");
                    out.println("\t\t\t{");
                    out.println("\t\t\t\tString content = httpTestURL.getContentString();");
                    out.println("\t\t\t}");
                    out.println("\t\t}");
                    out.println("\t\telse");
                    out.println("\t\t{");
                    out.println("\t\t\t// URL call failed");
                    out.println("\t\t\tint httpStatus = httpTestURL.getStatus();");
                    out.println("\t\t\tbyte[] responseContent = httpTestURL.getDecompressedContent();");
                    out.println("\t\t}");
                
                }

                if (template.getExecOrder() == 1)
                {

                    out.println("\t\tsyteto.utils.HttpRequestHeader requestHeader = httpTestURL.getRequestHeaderObject();");
                    out.println("\t\tbyte[] requestContent = httpTestURL.getRequestContent();");
                
                }
    
                break;

        }

        // The abort sample is left out for global scope and for an unfixed scope.
        if (template.getExecScope() == 2 ||
            template.getExecScope() == 3 ||
            template.getExecScope() == 5 ||
            template.getExecScope() == 6)
        {

            out.println("\t\t");
            // "if (false)" keeps the sample compiled but inactive until the author replaces the
            // condition.
            out.println("\t\tif (false)" + "\t\t" + "// abort load test ?");
            out.println("\t\t{");
            out.println("\t\t\t" + "logVector.log(\"*** load test aborted by plug-in ***\");");
            out.println("\t\t\t" + "pluginContext.getHttpLoadTest().triggerAbort();");
            out.println("\t\t}");

        }

        out.println("\t\t");
        out.println("\t\tif (false)" + "\t\t" + "// internal error ?");
        out.println("\t\t\t" + "throw new RuntimeException(\"internal error in plug-in occured\");");
        out.println("\t\t");
        out.println("\t\t" + "// ^^^ --- sample code --- ^^^");
        out.println("\t}");

    }

    /**
     * Emits getOutputParameter, with one zero-based case per output. String fields are returned as
     * they are, other types are concatenated onto "" to make a String, and unknown numbers return
     * null.
     */
    private void writeGetOutputParameter()
    {

        out.println("\t");
        out.println("\t");
        out.println("\t/**");
        out.println("\t * Return plug-in output parameter. ");

        if (outputData.length > 0)

            out.println("\t *");

        for (int i=0; i<outputData.length; i++)
        {

            String optionalSuffix = "";

            if (template.getOutputOptional() != -1 && i >= template.getOutputOptional())

                optionalSuffix = " / [optional]";

            out.println("\t * output parameter #" + (i+1) + ": (" + PopupDirectoryNavigatorCreatePluginWeblet.varTypeToString(outputData[i].getConvertFrom()) + ") " + outputData[i].getLocalVar() + " / default value = '" + outputData[i].getDefaultValue() + "' / label \"" + outputData[i].getLabel() + "\"" + optionalSuffix);

        }

        if (outputData.length > 0)
        {

            out.println("\t *");
            out.println("\t * Note: all output parameters are always converted to strings.");
        
        }

        out.println("\t */");

        out.println("\tpublic Object getOutputParameter(int parameterNumber)");
        out.println("\t{");
        out.println("\t\tswitch (parameterNumber)");
        out.println("\t\t{");

        for (int i=0; i<outputData.length; i++)
        {

            out.println("\t\t\tcase " + i + ":");

            if (outputData[i].getConvertFrom() == 1)

                out.println("\t\t\t\treturn " + outputData[i].getLocalVar() + ";");

            else
                
                out.println("\t\t\t\treturn \"\" + " + outputData[i].getLocalVar() + ";" + "\t\t" + "// convert to string");

        }

        out.println("\t\t\tdefault:");
        out.println("\t\t\t\treturn null;");
        out.println("\t\t}");

        out.println("\t}");

    }

    /**
     * Mirrors writeConstruct, naming when deconstruct runs for construct scopes 1 to 3.
     */
    private void writeDeconstruct()
    {

        String scopeText = "";

        switch (template.getConstructScope())
        {

            case 1:

                scopeText = "at end of load test";

                break;

            case 2:

                scopeText = "at end of user";

                break;

            case 3:

                scopeText = "at end of loop";

                break;

        }

        out.println("\t");
        out.println("\t");
        out.println("\t/**");
        out.println("\t * Finalize plug-in " + scopeText + ".");
        out.println("\t */");
        out.println("\tpublic void deconstruct(Object context)");
        out.println("\t{");
        out.println("\t\t" + "// LoadtestPluginContext pluginContext = (LoadtestPluginContext) context;");
        out.println("\t}");

    }

    /**
     * Emits a sample main method inside a block comment, so it does not compile into the class
     * until the author removes the comment markers. It calls the plug-in methods in lifecycle
     * order (construct, setInputParameter, execute, getOutputParameter, deconstruct), using
     * parameter 0 for both input and output.
     */
    private void writePart3Hint()
    {

        out.println("\t");
        out.println("\t");
        out.println("\t");
        out.println("\t// ----------------------------------------------------------------------------");
        out.println("\t// PART 3: stand-alone test utility - optional - used for plug-in development");
        out.println("\t// ----------------------------------------------------------------------------");
        out.println("\t");
        out.println("\t/*");
        out.println("\tpublic static void main(String[] args)");
        out.println("\t{");
        out.println("\t\ttry");
        out.println("\t\t{");
        out.println("\t\t\t" + "// vvv --- sample code --- vvv");
        out.println("\t\t\t");
        out.println("\t\t\t" + pluginClassName + " plugin = new " + pluginClassName + "();");
        out.println("\t\t\t" + "plugin.construct(null);");
        out.println("\t\t\t" + "plugin.setInputParameter(0, args[0]);");
        out.println("\t\t\t" + "plugin.execute(null);");
        out.println("\t\t\t" + "System.out.println(plugin.getOutputParameter(0));");
        out.println("\t\t\t" + "plugin.deconstruct(null);");
        out.println("\t\t\t" + "");
        out.println("\t\t\t" + "// ^^^ --- sample code --- ^^^");
        out.println("\t\t}");
        out.println("\t\tcatch (Exception e)");
        out.println("\t\t{");
        out.println("\t\t\te.printStackTrace();");
        out.println("\t\t}");
        out.println("\t}");
        out.println("\t*/");

    }

    /**
     * Closes the class body opened in writeClassStart.
     */
    private void writeClassEnd()
    {

        out.println(" ");
        out.println(" ");
        out.println("}\t// end of class");

    }

    /**
     * Returns the complete generated source, which is available as soon as construction finishes
     * because all generation happens in the constructor.
     */
    public String getPluginCode()
    {

        return sout.toString();

    }

    /**
     * Builds the list of input entries to generate. It drops entries whose label and local
     * variable are both blank, copies the trimmed local variable into a blank label, and names a
     * blank local variable "input" plus its 1-based position in the XML list. Entries are changed
     * in place through their setters.
     */
    private LoadTestPluginTemplateXmlInputData[] verifyInputData()
    {

        LoadTestPluginTemplateXmlInputData[] inputData = template.getInputData();

        Vector vector = new Vector();

        for (int i=0; i<inputData.length; i++)

            if (!(inputData[i].getLabel().trim().length() == 0 && inputData[i].getLocalVar().trim().length() == 0))
            {

                if (inputData[i].getLabel().trim().length() == 0)

                    inputData[i].setLabel(inputData[i].getLocalVar().trim());

                // Numbering uses the original index i, not the filtered one. Example: with a blank
                // first entry and a second entry labelled "Host" with no variable, the second
                // becomes "input2", yet it sits at index 0 of the result.
                if (inputData[i].getLocalVar().trim().length() == 0)

                    inputData[i].setLocalVar("input" + (i+1));

                vector.addElement(inputData[i]);

            }

        // Copies the kept entries, in their original order, into a typed array. An empty result is
        // a zero-length array, and the writers then emit no fields, labels or switch cases for
        // that side.
        LoadTestPluginTemplateXmlInputData[] datas = new LoadTestPluginTemplateXmlInputData[vector.size()];

        for (int i=0; i<vector.size(); i++)

            datas[i] = (LoadTestPluginTemplateXmlInputData) vector.elementAt(i);

        return datas;

    }

    /**
     * Applies the same filtering and completion as verifyInputData to the outputs, naming blank
     * variables "output" plus their 1-based XML position.
     */
    private LoadTestPluginTemplateXmlOutputData[] verifyOutputData()
    {

        LoadTestPluginTemplateXmlOutputData[] outputData = template.getOutputData();

        Vector vector = new Vector();

        for (int i=0; i<outputData.length; i++)

            if (!(outputData[i].getLabel().trim().length() == 0 && outputData[i].getLocalVar().trim().length() == 0))
            {

                if (outputData[i].getLabel().trim().length() == 0)

                    outputData[i].setLabel(outputData[i].getLocalVar().trim());

                if (outputData[i].getLocalVar().trim().length() == 0)

                    outputData[i].setLocalVar("output" + (i+1));

                vector.addElement(outputData[i]);

            }

        LoadTestPluginTemplateXmlOutputData[] datas = new LoadTestPluginTemplateXmlOutputData[vector.size()];

        for (int i=0; i<vector.size(); i++)

            datas[i] = (LoadTestPluginTemplateXmlOutputData) vector.elementAt(i);

        return datas;

    }

}

/*
 * Checks how JavaSignatureUtils turns JVM descriptors and slash-separated class names into
 * Java-style text.
 */
package com.torneno.plugin.apiscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavaSignatureUtilsTest {

    @Test
    void convertsJvmNamesAndSignaturesToJava() {
        // Each descriptor letter maps to a Java type, each leading [ adds [], and the return type
        // after ) is dropped.
        assertEquals("(int, java.lang.String[][], long)",
                JavaSignatureUtils.getParametersFromSignature("(I[[Ljava/lang/String;J)V"));
        assertEquals("(boolean[][][], java.util.Map.Entry, char)",
                JavaSignatureUtils.getParametersFromSignature("([[[ZLjava/util/Map$Entry;C)I"));
        assertEquals("()", JavaSignatureUtils.getParametersFromSignature("()V"));
        // Null, or text without parentheses, yields ().
        assertEquals("()", JavaSignatureUtils.getParametersFromSignature(null));
        assertEquals("()", JavaSignatureUtils.getParametersFromSignature("IJ"));
        assertEquals("<init>(double, byte[])", JavaSignatureUtils.cleanConstructorSignature("(D[B)V"));
        // Slashes and the $ of a nested class both become dots.
        assertEquals("com.test.Outer.Inner", JavaSignatureUtils.cleanClassName("com/test/Outer$Inner"));
        // A space follows each comma and .<init> goes before the parameters; a name with no
        // parameter list only has its slashes replaced.
        assertEquals("com.test.TestClass.<init>(int, int, java.lang.String)",
                JavaSignatureUtils.cleanConstructorLongName("com.test.TestClass(int,int,java.lang.String)"));
        assertEquals("com.test.TestClass", JavaSignatureUtils.cleanConstructorLongName("com/test/TestClass"));
    }
}

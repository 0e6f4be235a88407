/*
 * Compiles a small class with javassist and parses its bytecode twice with ClassWalker, to show
 * that the skip flag drops only the method the class calls while its own field, its constructor
 * and the referenced class stay reported.
 */
package com.torneno.plugin.apiscanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import org.junit.jupiter.api.Test;

class ClassWalkerTest {

    @Test
    void skipMethodCodeLeavesOutCalledMethodsOnly() throws Exception {
        // true puts the system class path in the pool, so String and Object resolve.
        ClassPool pool = new ClassPool(true);
        CtClass contentService = pool.makeClass("com.appian.api.ContentService");
        contentService.addMethod(CtNewMethod.make("public static String getName(int i, String[][] s) { return null; }",
                contentService));
        CtClass walked = pool.makeClass("com.example.Walked");
        walked.addField(CtField.make("public int count;", walked));
        walked.addConstructor(CtNewConstructor.make("public Walked() { super(); }", walked));
        // The cast types the null argument as String[][], so the call binds to getName(int,
        // String[][]).
        walked.addMethod(CtNewMethod.make(
                "public void run() { com.appian.api.ContentService.getName(1, (String[][]) null); }", walked));
        byte[] bytes = walked.toBytecode();

        // Each call gets its own stream, positioned at the first byte.
        Set<Api> all = ClassWalker.getApisFromByteCodeUsingJavasisst(new ByteArrayInputStream(bytes), false);
        Set<Api> skipped = ClassWalker.getApisFromByteCodeUsingJavasisst(new ByteArrayInputStream(bytes), true);

        Api calledMethod = new Api("com.appian.api.ContentService.getName(int, java.lang.String[][])", false);
        // Constructors appear here as the class name plus a parameter list, without the <init>
        // marker.
        Set<Api> rest = Set.of(new Api("com.example.Walked.count", false), new Api("com.example.Walked()", false),
                new Api("com.appian.api.ContentService", false));
        assertTrue(all.contains(calledMethod) && all.containsAll(rest), all.toString());
        assertTrue(!skipped.contains(calledMethod) && skipped.containsAll(rest), skipped.toString());
    }
}

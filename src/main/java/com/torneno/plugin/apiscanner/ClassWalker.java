package com.torneno.plugin.apiscanner;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;

/**
 * Static helpers that list what one compiled class refers to: its fields, constructors, called
 * methods and referenced classes.
 */
public final class ClassWalker {

    private ClassWalker() {

    }

    /**
     * Gets the apis used in the class file
     *
     * @param is the inputstream of the class to scan
     * @param skipMethodCode if true, the methods and constructors called by the class's code are left out
     * @return a set of clean api signatures representing the apis used in the class
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws CannotCompileException
     */
    public static Set<Api> getApisFromByteCodeUsingJavasisst(InputStream is, boolean skipMethodCode)
            throws IOException, ClassNotFoundException, CannotCompileException {
        // The default pool is shared by every call, so each class read here is added to the same
        // pool.
        ClassPool classPool = ClassPool.getDefault();
        CtClass ctClass = classPool.makeClass(is);

        // A TreeSet sorts the entries and keeps each one once, by compareTo.
        Set<Api> apis = Sets.newTreeSet();
        apis.addAll(getFieldsApiFromClass(ctClass));
        apis.addAll(getConstructorApiFromClass(ctClass));
        if (!skipMethodCode) {
            apis.addAll(getMethodsApiFromClass(ctClass));
        }
        apis.addAll(getReferencedClassesFromClass(ctClass));
        return apis;
    }

    private static Set<Api> getReferencedClassesFromClass(CtClass ctClass) {
        // A null result is treated as no referenced classes.
        Collection<String> referencedClasses = ctClass.getRefClasses();
        if (referencedClasses != null) {
            return referencedClasses.stream().map(clazz -> new Api(clazz, false)).collect(Collectors.toSet());
        } else {
            return Sets.newHashSet();
        }
    }

    private static Set<Api> getConstructorApiFromClass(CtClass ctClass) {
        CtConstructor[] constructors = ctClass.getConstructors();

        Set<Api> constructorApis = Sets.newTreeSet();
        for (CtConstructor constructor : constructors) {
            constructorApis.add(new Api(constructor.getLongName(), false));
        }
        return constructorApis;
    }

    private static Set<Api> getFieldsApiFromClass(CtClass ctClass) {
        String className = ctClass.getName();
        CtField[] fields = ctClass.getFields();

        Set<Api> fieldApis = Sets.newTreeSet();
        for (CtField field : fields) {
            // Each field is named with this class's own name, e.g. com.example.A plus field count
            // gives com.example.A.count.
            fieldApis.add(new Api(className + "." + field.getName() , false));
        }
        return fieldApis;
    }

    private static Set<Api> getMethodsApiFromClass(CtClass ctClass) throws CannotCompileException {
        PluginApiExprEditor exprEditor = new PluginApiExprEditor();
        // Instrumenting runs the editor over every method and constructor body. The editor only
        // records calls and replaces nothing.
        ctClass.instrument(exprEditor);
        return exprEditor.getApis();
    }

}

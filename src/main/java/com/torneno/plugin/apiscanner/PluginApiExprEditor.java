package com.torneno.plugin.apiscanner;

import com.google.common.collect.Sets;

import java.util.Set;

import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ConstructorCall;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;
import javassist.expr.NewExpr;

/**
 * Records every constructor call, method call and new expression met while a class is
 * instrumented. All entries are created as non-deprecated.
 */
public class PluginApiExprEditor extends ExprEditor implements GetApis {

    private Set<Api> apis;

    public PluginApiExprEditor() {
        super();
        // Sorted and free of duplicates, so repeated calls to the same api are stored once.
        this.apis = Sets.newTreeSet();
    }

    @Override
    public void edit(ConstructorCall c) {
        try {
            // Resolving the constructor needs the called class in the ClassPool. When it is
            // missing, the name is built from the call site's class and descriptor instead.
            addApiFromCtConstructor(c.getConstructor());
        } catch (NotFoundException e) {
            //If there is an exception thrown, use the class name + constructor parameters instead of the long name
            apis.add(createCleanApi(c.getClassName() + "." + JavaSignatureUtils.cleanConstructorSignature(c.getSignature()), false));
        }
    }

    @Override
    public void edit(MethodCall m) {
        try {
            //Build the name from the method name and the parameters of its signature
            CtMethod calledMethod = m.getMethod();
            // The parameters come from the resolved method's descriptor. The fallback below uses
            // the call site's descriptor.
            apis.add(createCleanApi(m.getClassName() + "." + calledMethod.getName() + JavaSignatureUtils.getParametersFromSignature(calledMethod.getSignature()), false));
        } catch (NotFoundException e) {
            String fullMethodName = m.getClassName() + "." + m.getMethodName() + JavaSignatureUtils.getParametersFromSignature(m.getSignature());
            apis.add(createCleanApi(fullMethodName, false));
        }

    }

    @Override
    public void edit(NewExpr n) {
        try {
            addApiFromCtConstructor(n.getConstructor());
        } catch (NotFoundException e) {
            //If there is an exception thrown, use the class name + constructor parameters instead of the long name
            apis.add(createCleanApi(n.getClassName() + "." + JavaSignatureUtils.cleanConstructorSignature(n.getSignature()), false));
        }
    }

    private void addApiFromCtConstructor(CtConstructor ctConstructor) {
        // This path goes through cleanConstructorLongName, not cleanClassName.
        apis.add(new Api(JavaSignatureUtils.cleanConstructorLongName(ctConstructor.getLongName()), false));
    }

    private static Api createCleanApi(String method, boolean isDeprecated) {
        return new Api(JavaSignatureUtils.cleanClassName(method), isDeprecated);
    }

    @Override
    public Set<Api> getApis() {
        return apis;
    }
}

/*
 * Creates an instance of a given class with its no-argument constructor and calls its
 * showNewDialog, showExistingDialog and close by reflection. A method is matched only by name and
 * argument count, so the library class needs no compile-time type.
 */
package app.annotate;

import java.lang.reflect.Method;

import ji.io.Log;

/**
 * Calls a security library class loaded by name: an instance is made with its no-argument
 * constructor, and its showNewDialog, showExistingDialog and close methods are called by
 * reflection.
 */
class SecurityLibraryClass {

    private final Object library;
    private final String logName;

    SecurityLibraryClass(Class c, String logName) throws Exception {
        this.library = c.getDeclaredConstructor().newInstance();
        this.logName = logName;
    }

    Object call(String name, Object[] args) throws Exception {
        // getMethods lists public methods, inherited ones included; the first with a matching name
        // and parameter count is invoked. Exceptions the library throws arrive wrapped in
        // InvocationTargetException.
        Method[] methods = library.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                return methods[i].invoke(library, args);
            }
        }
        // A missing method is logged and gives null, which the callers return as their result.
        Log.info(logName, "Security library has no method " + name);
        return null;
    }

    String showNewDialog(String documentId, String annotationId, String requestUrl, boolean show) throws Exception {
        // The boolean is boxed here, and invoke unboxes it for a boolean parameter.
        return (String) call("showNewDialog", new Object[] { documentId, annotationId, requestUrl, Boolean.valueOf(show) });
    }

    String showExistingDialog(String documentId, String annotationId, String requestUrl, String data) throws Exception {
        return (String) call("showExistingDialog", new Object[] { documentId, annotationId, requestUrl, data });
    }

    void close() throws Exception {
        call("close", new Object[0]);
    }
}

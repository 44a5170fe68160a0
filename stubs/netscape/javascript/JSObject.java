/*
 * Stand-in for the browser's LiveConnect, which IcedTea-Web does not have and JDK 17's
 * jdk.jsobject no longer serves getWindow for. It is patched into the module jdk.jsobject in
 * place of the JDK's class; its window prints each script it is given instead of running it.
 */
package netscape.javascript;

import java.applet.Applet;


public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String code) {
        System.out.println("JavaScript: " + code);
        return null;
    }

}

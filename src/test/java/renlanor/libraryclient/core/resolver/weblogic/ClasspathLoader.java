/*
 * Test double: a class loader with no URLs in a weblogic package, whose getClassPath reports two
 * jar paths joined by the platform path separator.
 */
package renlanor.libraryclient.core.resolver.weblogic;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader in a "weblogic" package that answers its class path through a public getClassPath.
 */
public class ClasspathLoader extends URLClassLoader {

	public ClasspathLoader() {
		super(new URL[0]);
	}

	public String getClassPath() {
		return "/opt/a.jar" + File.pathSeparator + "/opt/b.jar";
	}
}

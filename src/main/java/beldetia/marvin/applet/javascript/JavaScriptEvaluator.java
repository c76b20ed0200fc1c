package beldetia.marvin.applet.javascript;

import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * <code>JavaScriptEvaluator</code> is a utility class which provides static
 * methods to execute operations on the current <code>JSObject</code>.
 *
 * It is capable of evaluating JavaScript code on the current <code>JSObject</code>;
 * if no <code>JSObject</code> is present the operation has no result.
 *
 */
public final class JavaScriptEvaluator {
	
	/**
	 * Testing variable which varies the return value of
	 * {@link JavaScriptEvaluator#getEvaluatorObject(Applet)} between reality
	 * and the given testing instance. Init with null, the normal behavior is
	 * kept in this case.
	 */
	private static MJSObject testingInstance;

	private JavaScriptEvaluator() {}

	/**
	 * Tries to execute a JavaScript code on the current <code>JSObject</code>.
	 * The <code>JSObject</code> is acquired via reflection; the returned
	 * boolean guides the caller.
	 *
	 * @param contextRepresentative an <code>Applet</code> from which the method
	 *   can deduce the current <code>JSObject</code> on which the JavaScript
	 *   code is evaluated
	 * @param javaScriptCode the code the execution of which is asked
	 * @return <code>true</code> if the operation was executed, <code>false</code>
	 *   otherwise
	 */
	public static boolean evaluate(Applet contextRepresentative, String javaScriptCode) {
		if (contextRepresentative == null) {
			// Thrown rather than returned as false: without an applet no window can be looked up.
			throw new NullPointerException("JavaScript evaluation can not be done. " +
					"The given Applet is null, reference to the browser can not be gained.");
		}
		try {
			// A missing window yields null here, which is reported as false, not thrown.
			MJSObject o = getEvaluatorObject(contextRepresentative);
			if (o == null) {
				return false;
			} else {
				o.eval(javaScriptCode);
				return true;
			}
		} catch (JSException e) {
			e.printStackTrace();
			return false;
		} catch (RuntimeException e) {
			// no browser window to talk to (JSObject.getWindow is gone since Java 11): say so, go on
			System.err.println("JavaScript not run (" + javaScriptCode + "): " + String.valueOf(e.getMessage()).split("\n")[0]);
			return false;
		}
	}

	/**
	 * @param context a <code>java.applet.Applet</code> on which is known to
	 *   present a <code>JSObject</code>, which can be executed via reflection.
	 * @return the testing instance if set, otherwise the <code>MJSObject</code>
	 * 			which contains the operations for inter communication, or null if
	 * 			no applicable object is found.
	 */
	private static MJSObject getEvaluatorObject(Applet context) {
		// A testing instance wins even when a browser window is present.
		if (testingInstance != null) {
			return testingInstance;
		} else {
			Object o = getBrowserJSObject(context);
			// A null result fails instanceof, so the caller gets null.
			if (o instanceof JSObject) {
				return new JavaScriptObjectComposit((JSObject) o);
			} else {
				return null;
			}
		}
	}

	/**
	 * @param context an <code>Applet</code> on which is known to have a
	 *   <code>JSObject</code>.
	 * @return the object acquired via the reflective invocation of
	 *		<code>JSObject.getWindow(Applet)</code> method or null if
	 *   no <code>JSObject</code> instance was found.
	 */
	private static Object getBrowserJSObject(Applet context) {
		Object o = null;
		try {
			// Looked up reflectively, so a JSObject class without getWindow surfaces as
			// NoSuchMethodException here instead of a NoSuchMethodError at link time.
			Method m = JSObject.class.getMethod("getWindow", Applet.class);
			o = m.invoke(null, context);
		} catch (SecurityException e) {
			/*
			 * We are fine with no JS
			 */
		} catch (IllegalArgumentException e) {
			/*
			 * We are fine with no JS
			 */
		} catch (IllegalAccessException e) {
			/*
			 * We are fine with no JS
			 */
		} catch (InvocationTargetException e) {
			// The browser-side failure is printed and null is returned, so evaluate reports false.
			e.getTargetException().printStackTrace();
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(
					"The static JSObject.getWindow(Applet) method is not available.\n" +
							"It is possible that the jfxrt.jar is before the plugin.jar in the ClassPath, and" +
							"therefore the JSObject in FX is loaded which does not contain this method." +
							"Javascript code evaluation so communication from the Applet to JavaScript will" +
							"not work until this issue is solved.\n" +
							"According to the documentations, in the browser context the ClassPath contains the plugin.jar" +
							"prior to the jfxrt.jar.");
		}
		return o;
	}

	/**
	 * Setter method for testing purposes.
	 * @param testingInstance the instance which returned by
	 * <code>getEvaluatorObject(Applet)</code> if it is set. Can be null, the
	 * 		normal behavior then persists.
	 */
	public static void setTestingInstance(MJSObject testingInstance) {
		// Static, so the instance applies to every applet in the JVM until it is set back to null.
		JavaScriptEvaluator.testingInstance = testingInstance;
	}
}

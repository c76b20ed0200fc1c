/*
 * Wraps either a browser JSObject or another MJSObject behind the MJSObject interface and forwards
 * each call to whichever one it holds. Both public constructors go through the private one, which
 * sets one field and leaves the other null. Every method tests jsObject first and otherwise uses
 * mJsObject. A null given to either public constructor leaves both fields null, and any later call
 * then throws NullPointerException.
 */
package beldetia.marvin.applet.javascript;

import netscape.javascript.JSObject;

/**
 * Composit implementation of {@link MJSObject} which delegates either to a
 * <code>JSObject</code> or to another <code>MJSObject</code>. The
 * constructors allow only one type of object at a time.
 *
 */
public class JavaScriptObjectComposit implements MJSObject {
	/**
	 * Both fields are final, so the chosen target cannot change after construction.
	 */
	private final JSObject               jsObject;
	private final MJSObject              mJsObject;



	private JavaScriptObjectComposit(JSObject jsObject, MJSObject mjsObject) {
		this.jsObject  = jsObject;
		this.mJsObject = mjsObject;
	}

	public JavaScriptObjectComposit(JSObject o) {
		this(o,null);
	}

	public JavaScriptObjectComposit(MJSObject o) {
		this(null,o);
	}

	public Object call(String methodName, Object... arguments) {
		if (jsObject != null) {
			// The varargs array is handed unchanged to JSObject.call, which takes an Object array.
			return jsObject.call(methodName, arguments);
		} else {
			return mJsObject.call(methodName, arguments);
		}
	}

	public Object eval(String javaScriptCall) {
		if (jsObject != null) {
			return jsObject.eval(javaScriptCall);
		} else {
			return mJsObject.eval(javaScriptCall);
		}
	}

	public Object getMember(String name) {
		if (jsObject != null) {
			return jsObject.getMember(name);
		} else {
			return mJsObject.getMember(name);
		}
	}

	public Object getSlot(int index) {
		if (jsObject != null) {
			return jsObject.getSlot(index);
		} else {
			return mJsObject.getSlot(index);
		}
	}

	public void removeMember(String name) {
		if (jsObject != null) {
			jsObject.removeMember(name);
		} else {
			mJsObject.removeMember(name);
		}
	}

	public void setMember(String name, Object value) {
		if (jsObject != null) {
			jsObject.setMember(name, value);
		} else {
			mJsObject.setMember(name, value);
		}

	}

	public void setSlot(int index, Object value) {
		if (jsObject != null) {
			jsObject.setSlot(index, value);
		} else {
			mJsObject.setSlot(index, value);
		}

	}
}

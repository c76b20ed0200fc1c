package beldetia.marvin.applet.javascript;

/**
 * <code>MJSObject</code> is the interface of an adapter which hides
 * the different ways of evaluation of JavaScript calls from the Applet,
 * so the rest of the application can use a common set of operations.
 *
 */
public interface MJSObject {

	/**
	 * Calls a JavaScript method using the given parameters.
	 *
	 *
	 * @param methodName the JavaScript method name to be called
	 * @param arguments the given arguments
	 * @return the result of the JavaScript call
	 */
	public Object call(String methodName, Object... arguments);

	/**
	 * Evaluates the given JavaScript code as String on the current
	 * <code>JSObject</code>
	 *
	 * @param javaScriptCall the code as String which is evaluated
	 * @return the result of the operation
	 */
	public Object eval(String javaScriptCall);

	/**
	 * Retrieves a JavaScript data member
	 *
	 * @param name the name of the member
	 * @return result of the operation
	 */
	public Object getMember(String name);

	/**
	 * Retrieve a data element from a JavaScript data slot
	 *
	 * @param index the id of the slot
	 * @return the element in the given index
	 */
	public Object getSlot(int index);

	/**
	 * Remove a JavaScript data member
	 *
	 * @param name the member name to be removed
	 */
	public void removeMember(String name);

	/**
	 * Sets a JavaScript data member
	 *
	 * @param name the name of the member
	 * @param value the value to be set
	 */
	public void setMember(String name, Object value);

	/**
	 * Set a data element of a JavaScript data slot
	 *
	 * @param index the index in the slot
	 * @param value the value to be set
	 */
	public void setSlot(int index, Object value);

}

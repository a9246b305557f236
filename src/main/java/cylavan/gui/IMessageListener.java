/*
 * Declares one callback that receives a text message.
 */
package cylavan.gui;

public interface IMessageListener {
	void notify(String message);
}

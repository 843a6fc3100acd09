package example.ua;

/**
 * Example plug-in of the UA node: the Customized-DataHandler "text" of Customer.xml,
 * whose static methods the BO's Transforms call.
 */
public class TextHandler {

	public static String upper(String text) {
		return text == null ? null : text.trim().toUpperCase();
	}
}

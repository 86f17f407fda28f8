/*
 * Holds the global switch that AppLog copies to decide whether logging runs.
 */
package app.util;

public class AppConfig {

	public static boolean enabled = true;

}

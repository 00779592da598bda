/*
 * Logging helper that prints any object's toString to standard output.
 */
package zenrelin.java.util;

public class Logger {
    public static void d(Object object){
        System.out.println(object);
    }
}

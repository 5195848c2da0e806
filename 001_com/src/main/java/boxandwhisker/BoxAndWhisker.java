/*
 * Holds a main method whose body is empty, so running it does no work.
 */
package boxandwhisker;

public class BoxAndWhisker {

    public static void main(String[] args) {
    }
}

/*
 * Concrete SyBook that only supplies getT, which returns null.
 */
package tw.com.ralvotra.utility;

public class SyWordBook<T> extends SyBook<T> {
    @Override
    protected T getT() {
        return null;
    }

    public SyWordBook(int encMode) {
        super(encMode);
    }
}

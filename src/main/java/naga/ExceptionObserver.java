/*
 * Callback for reporting thrown exceptions; DEFAULT writes each one to the error log with an empty
 * message.
 */
package naga;

import com.elvara.common.log.Log;

public interface ExceptionObserver {
    void notifyExceptionThrown(Throwable t);

    public static final ExceptionObserver DEFAULT = new ExceptionObserver() {
        @Override
        public void notifyExceptionThrown(Throwable t) {
            Log.e("ExceptionObserver", "", t);
        }
    };
}

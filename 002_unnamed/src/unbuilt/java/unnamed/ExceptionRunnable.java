/*
 * Runnable that ends a failed login with an exception. When run, it calls
 * FacebookProvider.finishWithException on wrapper.val$c.this$0, then passes the stored exception
 * unchanged to wrapper.val$b.onError.
 */
package unnamed;

import com.dalvomex.FacebookProvider;
import com.dalvomex.FacebookProvider$3;

// Reports an exception to the login callback.
class ExceptionRunnable
    implements Runnable
{

    ExceptionRunnable(FacebookProvider$3 wrapper, Exception exception1)
    {
        this.wrapper = wrapper;
        exception = exception1;
    }

    @Override
    public void run()
    {
        FacebookProvider.finishWithException(wrapper.val$c.this$0);
        wrapper.val$b.onError(exception);
    }

    final Exception exception;
    final FacebookProvider$3 wrapper;
}

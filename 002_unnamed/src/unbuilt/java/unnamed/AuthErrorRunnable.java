/*
 * Runnable that ends a failed login with an auth error. When run, it calls
 * FacebookProvider.finishWithAuthError on wrapper.val$c.this$0, then passes a new MLOAuthException
 * holding the stored message to wrapper.val$b.onError.
 */
package unnamed;

import com.dalvomex.FacebookProvider;
import com.dalvomex.FacebookProvider$3;
import com.dalvomex.exception.MLOAuthException;

// Reports an authentication error message to the login callback.
class AuthErrorRunnable
    implements Runnable
{

    AuthErrorRunnable(FacebookProvider$3 wrapper, String s)
    {
        this.wrapper = wrapper;
        message = s;
    }

    @Override
    public void run()
    {
        FacebookProvider.finishWithAuthError(wrapper.val$c.this$0);
        wrapper.val$b.onError(new MLOAuthException(message));
    }

    final String message;
    final FacebookProvider$3 wrapper;
}

package unnamed;

import com.dalvomex.FacebookProvider;
import com.dalvomex.FacebookProvider$3;
import com.dalvomex.DalvoMex;
import com.dalvomex.external.social.common.Platform;

import org.json.JSONObject;

// Stores the Facebook user's name and id on the platform, then reports the result.
class MeRequestCallback
    implements Platform.SignRequestCallback
{

    MeRequestCallback(FacebookProvider$3 _pb)
    {
        wrapper = _pb;
    }

    @Override
    public void done(final JSONObject authInfo, final Exception e)
    {
        // finishMeRequest runs first on both the success path and the error path.
        FacebookProvider.finishMeRequest(wrapper.val$c.this$0);
        if(e == null) {
            // optString returns an empty string rather than null when "name" or "id" is missing,
            // so the platform never receives null here.
            String name = authInfo.optString("name");
            FacebookProvider.accessPlatform(wrapper.val$c.this$0).setName(name);
            String platformId = authInfo.optString("id");
            FacebookProvider.accessPlatform(wrapper.val$c.this$0).setPlatformId(platformId);
            // The platform fields are set before posting, so they are in place when onSuccess
            // runs. Both results run on DalvoMex.callbackHandler, not on the request's thread.
            DalvoMex.callbackHandler.post( new Runnable()
            {
                
                @Override
                public void run()
                {
                    callback.wrapper.val$b.onSuccess();
                }

                final MeRequestCallback callback;
                    
                  {
                      callback = MeRequestCallback.this;
                  }
            }
);
        } else {
            DalvoMex.callbackHandler.post( new Runnable()
            {
                
                @Override
                public void run()
                {
                    callback.wrapper.val$b.onError(exception);
                }

                final Exception exception;
                final MeRequestCallback callback;
                    
                  {
                      callback = MeRequestCallback.this;
                      exception = e;
                  }
            }
);
        }
    }

    final FacebookProvider$3 wrapper;
}

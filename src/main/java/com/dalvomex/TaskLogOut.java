/*
 * Finishes a log-out request: the user's log-out handling runs with true, and then the callback
 * gets a null success.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

import org.json.JSONObject;

class TaskLogOut extends TaskJSONObject{
    private AbstractUser user;
    TaskLogOut(AbstractUser user,MLCallback callback){
        super(callback);
        this.user = user;
    }

    @Override
    protected void handleResponse(JSONObject jsonObject) throws MLException {
        user.handleLogOutResult(true);
        onSuccess(callback,null);
    }
}
